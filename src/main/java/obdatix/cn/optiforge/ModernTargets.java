/*
 * Builds modlauncher transformer targets: each class name maps to a one-element set holding one
 * pre-class target for that name.
 */
package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.Set;

/** {@link ITransformer.Target}-based targeting for modlauncher. */
final class ModernTargets implements TargetFactory {
    @Override public Set<ITransformer.Target> targetsFor(String className) {
        return J8.setOf(ITransformer.Target.targetPreClass(className));
    }
}

/*
 * Supplies the ModLauncher transformer targets for a dot-separated class name.
 */
package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.Set;

public interface TargetFactory {
    Set<ITransformer.Target> targetsFor(String dotName);
}

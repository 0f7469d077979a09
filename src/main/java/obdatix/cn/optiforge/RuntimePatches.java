package obdatix.cn.optiforge;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Bytecode fixes OptiForge applies to Forge classes while they are loaded. */
public final class RuntimePatches {

    /** Class holding the guarded {@code modifyLoot} method. */
    private static final String FORGE_HOOKS = "net.minecraftforge.common.ForgeHooks";

    private RuntimePatches() {}

    public static Set<String> targets(boolean emptyLootGuard) {
        Set<String> targets = new LinkedHashSet<>();
        // The set is empty when the guard is off, so no class is targeted.
        if (emptyLootGuard) targets.add(FORGE_HOOKS);
        return targets;
    }

    /** @return non-null only when bytes were changed. */
    public static ClassNode apply(ClassNode node, boolean emptyLootGuard) {
        // node.name is in internal form with slashes, so it is converted to dots before the
        // comparison.
        if (!emptyLootGuard || !FORGE_HOOKS.equals(node.name.replace('/', '.'))) return null;
        int changed = 0;
        for (MethodNode method : node.methods) {
            // Every modifyLoot overload whose descriptor mentions ObjectArrayList is guarded, not
            // only one.
            if (!method.name.equals("modifyLoot") || !method.desc.contains("ObjectArrayList")) continue;
            // Skip methods that already catch Throwable.
            if (method.tryCatchBlocks.stream()
                    .anyMatch(c -> "java/lang/Throwable".equals(c.type))) continue;

            // Wrap the whole body in a catch-all handler.
            InsnList code = method.instructions;
            LabelNode begin = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            // begin goes before the first original instruction, and end and handler go after the
            // last, so the protected range covers the whole original body.
            code.insert(begin);
            code.add(end);
            code.add(handler);
            // Handler: return local slot 1 unchanged.
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            code.add(new InsnNode(Opcodes.ARETURN));

            method.tryCatchBlocks.add(
                    new TryCatchBlockNode(begin, end, handler, "java/lang/Throwable"));
            // The handler holds the caught exception plus the loaded local.
            method.maxStack = Math.max(method.maxStack, 2);
            changed++;
            System.out.println("[OptiForge] guarded ForgeHooks.modifyLoot against an unloaded loot manager");
        }
        // A null result means nothing changed.
        return changed == 0 ? null : node;
    }
}

package obdatix.cn.optiforge;

import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Neutralise class literals that point into Forge or NeoForge.
 *
 * <p>Every {@code ldc} of an object type under {@code net/minecraftforge/} or
 * {@code net/neoforged/} is replaced with {@code java/lang/Object}, unless the
 * caller exempts it. The class is rewritten only if something was replaced.
 */
public final class OwnRefs {

    private OwnRefs() {}

    /** Apply neutralisation; returns the rewritten array iff it fired, else the original. */
    public static byte[] apply(byte[] targetBytecode, String qualifiedClassName) {
        return apply(targetBytecode, qualifiedClassName, J8.setOf());
    }

    /** As {@link #apply(byte[], String)} but leaving the internal names in
     *  {@code exemptLiterals} untouched. */
    public static byte[] apply(byte[] targetBytecode, String qualifiedClassName, Set<String> exemptLiterals) {
        ClassNode classNode = new ClassNode();
        // Flags of 0 keep the existing frames and debug info, so the writer can emit them
        // unchanged.
        new ClassReader(targetBytecode).accept(classNode, 0);

        int hits = 0;
        for (MethodNode methodNode : classNode.methods) {
            for (AbstractInsnNode abstractInsn : methodNode.instructions.toArray()) {
                if (!(abstractInsn instanceof LdcInsnNode ldc)) continue;
                if (!(ldc.cst instanceof Type t)) continue;
                // Only plain object types; array class literals are left alone.
                if (t.getSort() != Type.OBJECT) continue;
                String internal = t.getInternalName();
                // Only Forge and NeoForge literals are replaced; everything else untouched.
                if (!(internal.startsWith("net/minecraftforge/")
                        || internal.startsWith("net/neoforged/"))) continue;
                if (exemptLiterals.contains(internal)) continue;
                // An ldc of any class literal pushes a java/lang/Class, so stack sizes and frames
                // stay valid. That is why ClassWriter(0) needs no recomputation.
                ldc.cst = Type.getType(Object.class);
                hits++;
            }
        }

        // With no change the caller gets its own array instance back, so an identity check tells
        // whether anything was replaced.
        if (hits == 0) return targetBytecode;
        System.out.println("[OptiForge] neutralised " + hits + " foreign class literal(s) in "
                + qualifiedClassName);

        ClassWriter writer = new ClassWriter(0);
        classNode.accept(writer);
        return writer.toByteArray();
    }
}

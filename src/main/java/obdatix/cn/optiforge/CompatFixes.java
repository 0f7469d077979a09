package obdatix.cn.optiforge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Bytecode fixes for OptiFine call sites whose targets differ on the running Minecraft version.
 */
public final class CompatFixes {

    private static final String RESOURCE_LOCATION = "net/minecraft/resources/ResourceLocation";

    /**
     * The owner is matched by suffix, so any class whose internal name ends in BlockModelPart
     * qualifies.
     */
    private static final String BLOCK_MODEL_PART = "BlockModelPart";
    private static final String AO_WITH_ARGS =
            "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/client/renderer/RenderType;)Z";

    private CompatFixes() {
    }

    /**
     * When set, the nameplate event reflector check in
     * {@code net.minecraft.client.renderer.entity.EntityRenderer} is bypassed
     * (see {@link #bypassNameplateEvent(ClassNode)}).
     */
    static volatile boolean bypassNameplateEvent;

    /**
     * Fixes one class by its dotted {@code className}. Returns the SAME instance when nothing
     * was changed.
     */
    public static byte[] apply(byte[] bytes, String className) {
        // The window handler bypass is off unless asked for.
        return apply(bytes, className, false);
    }

    /**
     * {@code bypassWindowHandler} additionally replaces the
     * {@code ImmediateWindowHandler} reflector call in {@code com.mojang.blaze3d.platform.Window}
     * (see {@link #bypassImmediateWindowHandler}).
     */
    public static byte[] apply(byte[] bytes, String className, boolean bypassWindowHandler) {
        ClassNode cn = new ClassNode();
        // Written back with ClassWriter(0), so each rewrite below must keep the stack no deeper
        // than before and add no branches.
        new ClassReader(bytes).accept(cn, 0);
        int parseFixes = 0;
        int aoFixes = 0;
        int bypassFixes = 0;
        for (MethodNode mn : cn.methods) {
            // A snapshot array, so instructions inserted during the loop are not visited and do
            // not disturb iteration.
            for (AbstractInsnNode ain : mn.instructions.toArray()) {
                if (!(ain instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode min = (MethodInsnNode) ain;
                // ShaderInstance: ResourceLocation.withDefaultNamespace -> ResourceLocation.parse.
                if (min.getOpcode() == Opcodes.INVOKESTATIC
                        && className.equals("net.minecraft.client.renderer.ShaderInstance")
                        && RESOURCE_LOCATION.equals(min.owner)
                        && "withDefaultNamespace".equals(min.name)) {
                    // Only the name changes; the descriptor is kept, so parse must accept the same
                    // String argument.
                    min.name = "parse";
                    // ResourceLocation is a class, so this is never an interface call.
                    min.itf = false;
                    parseFixes++;
                // BlockModelPart: useAmbientOcclusion(BlockState, RenderType) -> useAmbientOcclusion().
                } else if (min.name.equals("useAmbientOcclusion")
                        && AO_WITH_ARGS.equals(min.desc)
                        && min.owner.endsWith(BLOCK_MODEL_PART)) {
                    // Pop the two arguments so only the receiver is left for the no-arg call;
                    // the opcode is kept as it was.
                    mn.instructions.insertBefore(min, new InsnNode(Opcodes.POP));
                    // Two pops because BlockState and RenderType are each a single-slot reference.
                    mn.instructions.insertBefore(min, new InsnNode(Opcodes.POP));
                    min.desc = "()Z";
                    // The interface flag must agree with the kept opcode, or the call would not
                    // link.
                    min.itf = (min.getOpcode() == Opcodes.INVOKEINTERFACE);
                    aoFixes++;
                }
            }
        }
        if (bypassWindowHandler) {
            bypassFixes = bypassImmediateWindowHandler(cn, className);
        }
        if (bypassNameplateEvent && className.equals("net.minecraft.client.renderer.entity.EntityRenderer")) {
            bypassFixes += bypassNameplateEvent(cn);
        }
        // The caller's array is returned, not a copy, so identity tells whether anything changed.
        if (parseFixes == 0 && aoFixes == 0 && bypassFixes == 0) {
            return bytes;
        }
        if (parseFixes > 0) {
            System.out.println("[OptiForge] compat fix in " + className
                    + ": withDefaultNamespace -> parse x" + parseFixes);
        }
        if (bypassFixes > 0) {
            System.out.println("[OptiForge] compat fix in " + className
                    + ": bypassed ImmediateWindowHandler.setupMinecraftWindow (arity changed on 26.x) x"
                    + bypassFixes);
        }
        if (aoFixes > 0) {
            System.out.println("[OptiForge] compat fix in " + className
                    + ": useAmbientOcclusion(state,type) -> () x" + aoFixes);
        }
        // Stack depth never grows: pops come before each pushed constant, and no jumps are added.
        ClassWriter cw = new ClassWriter(0);
        cn.accept(cw);
        return cw.toByteArray();
    }

    /**
     * In {@code com.mojang.blaze3d.platform.Window}, replaces each
     * {@code ReflectorMethod.callLong(Object[])} that follows a read of a
     * {@code Reflector.ImmediateWindowHandler*} field with {@code 0L}; the method and its
     * argument array are popped.
     *
     * @return number of call sites replaced
     */
    private static int bypassImmediateWindowHandler(ClassNode cn, String className) {
        if (!className.equals("com.mojang.blaze3d.platform.Window")) {
            return 0;
        }
        int neutralised = 0;
        for (MethodNode mn : cn.methods) {
            // A field read arms the match; the next matching callLong is replaced and disarms it,
            // so each field read covers at most one call.
            boolean armed = false;
            for (AbstractInsnNode ain : mn.instructions.toArray()) {
                if (ain instanceof FieldInsnNode
                        && ((FieldInsnNode) ain).owner.equals("net/optifine/reflect/Reflector")
                        && ((FieldInsnNode) ain).name.startsWith("ImmediateWindowHandler")) {
                    armed = true;
                } else if (armed && ain instanceof MethodInsnNode
                        && "net/optifine/reflect/ReflectorMethod".equals(((MethodInsnNode) ain).owner)
                        && "callLong".equals(((MethodInsnNode) ain).name)
                        && "([Ljava/lang/Object;)J".equals(((MethodInsnNode) ain).desc)) {
                    // Pops the argument array, then the ReflectorMethod receiver; LCONST_0 leaves
                    // the long result the following code expects, two slots replacing the two
                    // popped.
                    mn.instructions.insertBefore(ain, new InsnNode(Opcodes.POP));
                    mn.instructions.insertBefore(ain, new InsnNode(Opcodes.POP));
                    mn.instructions.set(ain, new InsnNode(Opcodes.LCONST_0));
                    neutralised++;
                    armed = false;
                }
            }
        }
        return neutralised;
    }

    /**
     * Replaces the {@code exists} call that follows a read of a {@code Reflector} field named
     * after {@code fireRenderNameTagEvent} with {@code false}; the field value is popped.
     *
     * @return number of call sites neutralised
     */
    private static int bypassNameplateEvent(ClassNode cn) {
        int neutralised = 0;
        for (MethodNode mn : cn.methods) {
            boolean armed = false;
            for (AbstractInsnNode ain : mn.instructions.toArray()) {
                if (ain instanceof FieldInsnNode
                        && "net/optifine/reflect/Reflector".equals(((FieldInsnNode) ain).owner)
                        && ((FieldInsnNode) ain).name.contains("fireRenderNameTagEvent")) {
                    armed = true;
                } else if (armed && ain instanceof MethodInsnNode
                        && "exists".equals(((MethodInsnNode) ain).name)) {
                    // Pops the Reflector field value that was the receiver; ICONST_0 pushes false
                    // as the boolean result.
                    mn.instructions.insertBefore(ain, new InsnNode(Opcodes.POP));
                    mn.instructions.set(ain, new InsnNode(Opcodes.ICONST_0));
                    neutralised++;
                    armed = false;
                }
            }
        }
        if (neutralised > 0) {
            System.out.println("[OptiForge] bypassed the nameplate event reflector (arity mismatch) x"
                    + neutralised);
        }
        return neutralised;
    }
}

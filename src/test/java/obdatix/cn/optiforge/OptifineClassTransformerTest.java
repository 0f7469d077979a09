/*
 * Unit tests for the transformer that serves pack classes in place of game classes. A pack is made
 * through OptifinePack's private constructor with t.Served as its only class, and the tests check
 * voting by class name, including under the deferVote property. They also check that transform
 * keeps the game class's superclass and interfaces, retargets the pack constructor's super call,
 * and loads and runs the result.
 */
package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

class OptifineClassTransformerTest {
    /**
     * deferVote is a JVM-wide system property, so it is cleared after each test to keep DEFER from
     * leaking into the other.
     */
    @AfterEach
    void clear() {
        System.clearProperty("optiforge.deferVote");
    }

    /** A transformer over a pack that serves t.Served with the given bytes. */
    private static OptifineClassTransformer transformer(byte[] served) throws Exception {
        // The constructor is private and reached by reflection; the pack gets null paths, a map
        // holding only t.Served, an empty second map, three zeros, false and the label test.
        Constructor<OptifinePack> make = OptifinePack.class.getDeclaredConstructor(Path.class, Path.class, Path.class,
                Map.class, Map.class, int.class, int.class, int.class, boolean.class, String.class);
        make.setAccessible(true);
        OptifinePack pack = make.newInstance(null, null, null, Map.of("t.Served", served), Map.of(), 0, 0, 0, false, "test");
        // mcVersion is static, so setting it here applies to every pack and stays set after the
        // test.
        OptifinePack.mcVersion = "1.21";
        return new OptifineClassTransformer(pack, new ModernTargets());
    }

    private static ITransformerVotingContext context(String name) {
        // The context is a lambda returning the name, which also lets a null name be passed.
        return () -> name;
    }

    /** t.Served as the pack prepares it; its constructor also allocates a plain Object, as a lock. */
    private static byte[] prepared() {
        ClassNode cn = Bytecode.node("t/Served", "java/lang/Object");
        // The first super call at index 1 is the one expected to move to the game's superclass;
        // the load below would fail verification if the second call, at index 4 on the new Object,
        // were retargeted too.
        Bytecode.method(cn, ACC_PUBLIC, "<init>", "()V", new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false),
                new TypeInsnNode(NEW, "java/lang/Object"), new InsnNode(DUP),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false), new InsnNode(POP),
                new InsnNode(RETURN));
        Bytecode.method(cn, ACC_PUBLIC, "optifine", "()V", new InsnNode(RETURN));
        return Bytecode.bytes(cn);
    }

    @Test
    void votesForItsOwnClassesOnly() throws Exception {
        OptifineClassTransformer transformer = transformer(prepared());
        assertEquals(java.util.Set.of(ITransformer.Target.targetPreClass("t.Served")), transformer.targets());
        // Served names get YES and others NO, and a null name also gets YES.
        assertEquals(TransformerVoteResult.YES, transformer.castVote(context("t.Served")));
        assertEquals(TransformerVoteResult.NO, transformer.castVote(context("t.Other")));
        assertEquals(TransformerVoteResult.YES, transformer.castVote(context(null)));
        System.setProperty("optiforge.deferVote", "true");
        // With deferVote set, served names get DEFER while others still get NO.
        assertEquals(TransformerVoteResult.DEFER, transformer.castVote(context("t.Served")));
        assertEquals(TransformerVoteResult.NO, transformer.castVote(context("t.Other")));
    }

    @Test
    void servesThePackClassWithTheGameClassMembers() throws Exception {
        // t/Base gives the game class a real superclass for the constructor call to be retargeted
        // to.
        ClassNode base = Bytecode.node("t/Base", "java/lang/Object");
        Bytecode.method(base, ACC_PUBLIC, "<init>", "()V", new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false), new InsnNode(RETURN));
        // The game class adds an interface, a run method and a static field that no code here
        // initialises.
        ClassNode game = Bytecode.node("t/Served", "t/Base", "java/lang/Runnable");
        Bytecode.method(game, ACC_PUBLIC, "run", "()V", new InsnNode(RETURN));
        // The game class fills LIST in its static initialiser, which is never adopted.
        Bytecode.field(game, ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "LIST", "Ljava/util/List;");
        Bytecode.method(game, ACC_PUBLIC | ACC_STATIC, "list", "()Ljava/util/List;",
                new FieldInsnNode(GETSTATIC, "t/Served", "LIST", "Ljava/util/List;"), new InsnNode(ARETURN));
        // The round trip through bytes hands the transformer a node as ClassReader produces it.
        ClassNode input = Bytecode.read(Bytecode.bytes(game));

        OptifineClassTransformer transformer = transformer(prepared());
        ClassNode out = transformer.transform(input, context("t.Served"));
        assertEquals("t/Base", out.superName);
        assertTrue(out.interfaces.contains("java/lang/Runnable"));
        assertEquals("t/Base", ((MethodInsnNode) Bytecode.find(out, "<init>").instructions.get(1)).owner);
        // The one class served so far is counted.
        assertEquals(1, transformer.appliedCount());

        Class<?> served = Bytecode.load(Map.of("t/Served", Bytecode.bytes(out), "t/Base", Bytecode.bytes(base)), "t/Served");
        // list must give an empty list rather than null, and the instance must run as a Runnable.
        assertEquals(List.of(), served.getMethod("list").invoke(null));
        ((Runnable) served.getConstructor().newInstance()).run();
        // getMethod throws NoSuchMethodException when the method is missing, so this call alone
        // shows the pack's own method survived.
        served.getMethod("optifine");

        ClassNode foreign = Bytecode.node("t/Other", "java/lang/Object");
        // A class the pack does not serve comes back as the same node.
        assertSame(foreign, transformer.transform(foreign, context("t.Other")));
    }
}

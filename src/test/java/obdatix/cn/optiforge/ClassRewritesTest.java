/*
 * Unit tests for the byte-level rewrites, each building a tiny class with Bytecode, passing it
 * through one rewriter and reading the output back to check instructions by index. They cover
 * class-literal rewriting, call retargeting, a static-initialiser hook, declared-interface fixes
 * and a guard around a loot method. Several also assert that an input needing no change comes back
 * as the same array, or as null from RuntimePatches.
 */
package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACONST_NULL;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.ATHROW;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.LCONST_0;
import static org.objectweb.asm.Opcodes.LRETURN;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;

import java.util.List;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** The rewrites the pack and the transformer apply to class bytes. */
class ClassRewritesTest {
    /**
     * getOpcode gives -1 for label, line and frame nodes, so an asserted position only holds where
     * the rewrite adds none of these before it.
     */
    private static int opcodeAt(MethodNode m, int index) {
        return m.instructions.get(index).getOpcode();
    }

    @Test
    void ownRefsNeutralisesForgeLiteralsUnlessExempt() {
        ClassNode cn = Bytecode.node("net/optifine/A", "java/lang/Object");
        // Three class literals, each popped: one in a Forge package and not exempt, one exempted
        // through the set passed to apply, and a JDK class; only the first is expected to become
        // Object.
        Bytecode.method(cn, ACC_PUBLIC | ACC_STATIC, "refs", "()V",
                new LdcInsnNode(Type.getObjectType("net/minecraftforge/Gone")), new InsnNode(POP),
                new LdcInsnNode(Type.getObjectType("net/neoforged/Here")), new InsnNode(POP),
                new LdcInsnNode(Type.getObjectType("java/lang/String")), new InsnNode(POP), new InsnNode(RETURN));
        MethodNode out = Bytecode.find(Bytecode.read(OwnRefs.apply(Bytecode.bytes(cn), "net.optifine.A",
                Set.of("net/neoforged/Here"))), "refs");
        // The literals sit at indices 0, 2 and 4 because each LDC is followed by its POP.
        assertEquals(Type.getType(Object.class), ((LdcInsnNode) out.instructions.get(0)).cst);
        assertEquals(Type.getObjectType("net/neoforged/Here"), ((LdcInsnNode) out.instructions.get(2)).cst);
        assertEquals(Type.getObjectType("java/lang/String"), ((LdcInsnNode) out.instructions.get(4)).cst);

        // A class with no methods gives the rewriter nothing to change, and the two-argument
        // overload must return that very array.
        byte[] plain = Bytecode.bytes(Bytecode.node("net/optifine/B", "java/lang/Object"));
        assertSame(plain, OwnRefs.apply(plain, "net.optifine.B"));
    }

    @Test
    void compatFixesRetargetCallsOnTheRunningLine() {
        ClassNode shader = Bytecode.node("net/minecraft/client/renderer/ShaderInstance", "java/lang/Object");
        // id calls withDefaultNamespace on a string literal; the call at index 1 is expected to
        // become parse only in ShaderInstance, which the a.Other case below confirms.
        Bytecode.method(shader, ACC_PUBLIC | ACC_STATIC, "id", "()Ljava/lang/Object;", new LdcInsnNode("x"),
                new MethodInsnNode(INVOKESTATIC, "net/minecraft/resources/ResourceLocation", "withDefaultNamespace",
                        "(Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;", false), new InsnNode(ARETURN));
        // ao pushes a receiver and two nulls and calls the two-argument useAmbientOcclusion; after
        // the fix the original code fills indices 0 to 2, two POPs at 3 and 4 drop the arguments,
        // and index 5 calls the no-argument form.
        Bytecode.method(shader, ACC_PUBLIC | ACC_STATIC, "ao", "(Lnet/minecraft/client/BlockModelPart;)Z",
                new VarInsnNode(ALOAD, 0), new InsnNode(ACONST_NULL), new InsnNode(ACONST_NULL),
                new MethodInsnNode(INVOKEINTERFACE, "net/minecraft/client/BlockModelPart", "useAmbientOcclusion",
                        "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/client/renderer/RenderType;)Z", true),
                new InsnNode(IRETURN));
        byte[] bytes = Bytecode.bytes(shader);
        ClassNode fixed = Bytecode.read(CompatFixes.apply(bytes, "net.minecraft.client.renderer.ShaderInstance"));
        assertEquals("parse", ((MethodInsnNode) Bytecode.find(fixed, "id").instructions.get(1)).name);
        MethodNode ao = Bytecode.find(fixed, "ao");
        assertEquals(POP, opcodeAt(ao, 3));
        assertEquals(POP, opcodeAt(ao, 4));
        assertEquals("()Z", ((MethodInsnNode) ao.instructions.get(5)).desc);
        // The ResourceLocation fix is ShaderInstance's alone.
        ClassNode other = Bytecode.read(CompatFixes.apply(bytes, "a.Other"));
        assertEquals("withDefaultNamespace", ((MethodInsnNode) Bytecode.find(other, "id").instructions.get(1)).name);

        ClassNode window = Bytecode.node("com/mojang/blaze3d/platform/Window", "java/lang/Object");
        // setup reads a static field, passes a null varargs array and returns callLong's result;
        // the fix is expected to put a long zero at index 4.
        Bytecode.method(window, ACC_PUBLIC | ACC_STATIC, "setup", "()J",
                new FieldInsnNode(GETSTATIC, "net/optifine/reflect/Reflector", "ImmediateWindowHandler_setup",
                        "Lnet/optifine/reflect/ReflectorMethod;"), new InsnNode(ACONST_NULL),
                new MethodInsnNode(INVOKEVIRTUAL, "net/optifine/reflect/ReflectorMethod", "callLong", "([Ljava/lang/Object;)J", false),
                new InsnNode(LRETURN));
        byte[] windowBytes = Bytecode.bytes(window);
        // The three-argument apply with its flag false returns the same array, and only with true
        // rewrites setup.
        assertSame(windowBytes, CompatFixes.apply(windowBytes, "com.mojang.blaze3d.platform.Window", false));
        MethodNode setup = Bytecode.find(Bytecode.read(
                CompatFixes.apply(windowBytes, "com.mojang.blaze3d.platform.Window", true)), "setup");
        assertEquals(LCONST_0, opcodeAt(setup, 4));
    }

    @Test
    void moduleReadsInstallerIsInjectedOnceAndRuns() throws Exception {
        ClassNode cn = Bytecode.node("net/minecraft/CrashReport", "java/lang/Object");
        // An empty static initialiser gives the injector its target; a different class name, and
        // the same name without <clinit>, are returned unchanged.
        Bytecode.method(cn, ACC_STATIC, "<clinit>", "()V", new InsnNode(RETURN));
        byte[] bytes = Bytecode.bytes(cn);
        assertSame(bytes, ModuleReadsInjector.apply(bytes, "net.minecraft.Other"));
        byte[] injected = ModuleReadsInjector.apply(bytes, "net.minecraft.CrashReport");
        // Applying again to bytes that already carry the installer returns them as they are, so it
        // is not injected twice.
        assertSame(injected, ModuleReadsInjector.apply(injected, "net.minecraft.CrashReport"));
        // The installer call is placed as the first instruction of <clinit>, ahead of the original
        // RETURN.
        MethodInsnNode first = (MethodInsnNode) Bytecode.find(Bytecode.read(injected), "<clinit>").instructions.get(0);
        assertEquals("optiforge$installModuleReads", first.name);
        // Loaded as written: the injected methods carry their own stack map frames.
        String out = Samples.out(() -> Bytecode.load(Map.of("net/minecraft/CrashReport", injected), "net/minecraft/CrashReport"));
        // Loading initialises the class, which runs <clinit> and with it the installer, whose
        // message must appear in the output Samples.out returns.
        assertTrue(out.contains("[OptiForge] injected module-read installer running"), out);

        byte[] noInit = Bytecode.bytes(Bytecode.node("net/minecraft/CrashReport", "java/lang/Object"));
        assertSame(noInit, ModuleReadsInjector.apply(noInit, "net.minecraft.CrashReport"));
    }

    @Test
    void interfacesAreDeclaredForSuperCallsAndDroppedWhenAbsent() {
        // The class declares two Forge-package interfaces and Runnable, while run makes an
        // interface super call to a/Extra, which it does not declare.
        ClassNode cn = Bytecode.node("a/Impl", "java/lang/Object", "net/minecraftforge/Gone", "net/minecraftforge/Here", "java/lang/Runnable");
        Bytecode.method(cn, ACC_PUBLIC, "run", "()V", new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKESPECIAL, "a/Extra", "run", "()V", true), new InsnNode(RETURN));
        // With a/Other in the set nothing is added; with an empty set a/Extra is returned and also
        // appended to cn.interfaces, so fix both mutates the node and reports what it added.
        assertEquals(List.of(), SuperInterfaceFixer.fix(cn, Set.of("a/Other")));
        assertEquals(List.of("a/Extra"), SuperInterfaceFixer.fix(cn, Set.of()));
        assertTrue(cn.interfaces.contains("a/Extra"));

        // With an empty set strip removes nothing; with Here listed only Gone goes, reported in
        // dotted form, while the list keeps internal names in their original order with a/Extra
        // last.
        assertEquals(List.of(), ForgeInterfaces.strip(cn, Set.of()));
        assertEquals(List.of("net.minecraftforge.Gone"), ForgeInterfaces.strip(cn, Set.of("net/minecraftforge/Here")));
        assertEquals(List.of("net/minecraftforge/Here", "java/lang/Runnable", "a/Extra"), cn.interfaces);
    }

    @Test
    void modifyLootIsGuardedOnlyWhenAsked() throws Exception {
        ClassNode hooks = Bytecode.node("net/minecraftforge/common/ForgeHooks", "java/lang/Object");
        // modifyLoot always throws IllegalStateException, so getting the input list back after
        // guarding shows the guard takes over when the body fails.
        Bytecode.method(hooks, ACC_PUBLIC | ACC_STATIC, "modifyLoot",
                "(Ljava/lang/String;Lit/unimi/dsi/fastutil/objects/ObjectArrayList;Ljava/lang/Object;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;",
                new TypeInsnNode(org.objectweb.asm.Opcodes.NEW, "java/lang/IllegalStateException"), new InsnNode(org.objectweb.asm.Opcodes.DUP),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false), new InsnNode(ATHROW));
        // The flag gates the patch: with false there are no targets and apply returns null, with
        // true ForgeHooks is the one target.
        assertTrue(RuntimePatches.targets(false).isEmpty());
        assertEquals(Set.of("net.minecraftforge.common.ForgeHooks"), RuntimePatches.targets(true));
        assertNull(RuntimePatches.apply(hooks, false));
        ClassNode guarded = RuntimePatches.apply(hooks, true);
        assertNotNull(guarded);
        // A second apply on the guarded node returns null, so the guard is not stacked.
        assertNull(RuntimePatches.apply(guarded, true));

        ObjectArrayList<String> loot = ObjectArrayList.of("minecraft:apple");
        // The guarded class is loaded fresh and invoked reflectively with a one-element list, and
        // the same list instance must come back.
        Object returned = Bytecode.load(Map.of(hooks.name, Bytecode.bytes(guarded)), hooks.name)
                .getMethod("modifyLoot", String.class, ObjectArrayList.class, Object.class).invoke(null, "id", loot, null);
        assertSame(loot, returned);
    }
}

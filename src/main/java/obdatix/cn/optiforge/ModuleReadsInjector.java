package obdatix.cn.optiforge;

import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Injects a static installer into {@code net.minecraft.CrashReport} and calls it first thing in
 * that class's {@code <clinit>}. The installer makes the class's own module read every module of
 * its layer and of up to three parent layers. See {@link ModuleReads} for the reflective route.
 */
public final class ModuleReadsInjector {
    private static final String INSTALL = "optiforge$installModuleReads";
    private static final String IN_LAYER = "optiforge$addReadsInLayer";
    private static final String[] MODULES = {
        "net.minecraftforge.eventbus", "net.minecraftforge.forge", "net.minecraftforge.fmlcore",
        "net.minecraftforge.fmlloader", "net.minecraftforge.coremod",
        "net.neoforged.bus", "net.neoforged.neoforge"
    };

    private ModuleReadsInjector() {}

    public static byte[] apply(byte[] classBytes, String className) {
        // Only CrashReport is patched; bytes that already carry the installer are returned unchanged.
        if (!className.equals("net.minecraft.CrashReport")) { return classBytes; }
        ClassNode cn = new ClassNode();
        // ClassWriter(0) below computes neither maxs nor frames, so the injected methods set
        // maxLocals, maxStack and their stack map frames themselves.
        new ClassReader(classBytes).accept(cn, 0);
        // This check keeps a second pass from adding duplicate methods.
        for (MethodNode m : cn.methods) { if (m.name.equals(INSTALL)) { return classBytes; } }
        // Locate <clinit> first; if the class has none, do nothing.
        MethodNode clinit = null;
        for (MethodNode m : cn.methods) { if (m.name.equals("<clinit>")) { clinit = m; break; } }
        if (clinit == null) { return classBytes; }

        // Both methods are private static members of CrashReport, so the installer runs with
        // CrashReport's module as caller.
        cn.methods.add(buildInstaller(cn.name));
        cn.methods.add(buildLayerHelper(cn.name));
        // insert places the call before all existing static initialisation. A no-argument void
        // call pushes nothing, so clinit's maxStack needs no change.
        clinit.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, cn.name, INSTALL, "()V", false));
        System.out.println("[OptiForge] injected module-read installer into " + cn.name);

        ClassWriter w = new ClassWriter(0);
        cn.accept(w);
        return w.toByteArray();
    }

    /** Build the installer: the class's module gains read edges over its layer and up to three parents. */
    private static MethodNode buildInstaller(String cls) {
        MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
            INSTALL, "()V", null, null);
        InsnList ins = m.instructions;

        //   try {
        //     System.out.println("[OptiForge] injected module-read installer running");
        //     Module game = <cls>.class.getModule();
        //     ModuleLayer layer = game.getLayer();
        //     int li = 0;
        //     while (layer != null && li < 4) {
        //       optiforge$addReadsInLayer(layer, game);
        //       List<ModuleLayer> p = layer.parents();
        //       layer = p.isEmpty() ? null : p.get(0);
        //       li++;
        //     }
        //   } catch (Throwable ignored) {
        //   }
        int TARGET = 1, LAYER = 2, INDEX = 3, PARENTS = 4;
        LabelNode tryStart = new LabelNode(), tryEnd = new LabelNode(), handler = new LabelNode();
        LabelNode loop = new LabelNode(), noParent = new LabelNode(), advance = new LabelNode();
        LabelNode done = new LabelNode();

        m.tryCatchBlocks.add(new TryCatchBlockNode(tryStart, tryEnd, handler, "java/lang/Throwable"));

        ins.add(tryStart);
        // System.out.println("[OptiForge] injected module-read installer running")
        ins.add(new FieldInsnNode(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;"));
        ins.add(new LdcInsnNode("[OptiForge] injected module-read installer running"));
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false));
        // Module game = <cls>.class.getModule()
        ins.add(new LdcInsnNode(Type.getObjectType(cls)));
        // Module.addReads only succeeds when called from code in that same module. That is why the
        // edges are added from inside CrashReport rather than from this class.
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getModule", "()Ljava/lang/Module;", false));
        ins.add(new VarInsnNode(Opcodes.ASTORE, TARGET));
        // ModuleLayer layer = game.getLayer(); int li = 0
        ins.add(new VarInsnNode(Opcodes.ALOAD, TARGET));
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Module", "getLayer", "()Ljava/lang/ModuleLayer;", false));
        ins.add(new VarInsnNode(Opcodes.ASTORE, LAYER));
        ins.add(new InsnNode(Opcodes.ICONST_0));
        ins.add(new VarInsnNode(Opcodes.ISTORE, INDEX));
        // loop: while (layer != null && li < 4)
        ins.add(loop);
        ins.add(frame(new Object[] {Opcodes.TOP, "java/lang/Module", "java/lang/ModuleLayer", Opcodes.INTEGER}));
        ins.add(new VarInsnNode(Opcodes.ALOAD, LAYER));
        // The walk ends when the chain runs out of layers or after four layers, the class's own
        // layer plus three parents.
        ins.add(new JumpInsnNode(Opcodes.IFNULL, done));
        ins.add(new VarInsnNode(Opcodes.ILOAD, INDEX));
        ins.add(new InsnNode(Opcodes.ICONST_4));
        ins.add(new JumpInsnNode(Opcodes.IF_ICMPGE, done));
        ins.add(new VarInsnNode(Opcodes.ALOAD, LAYER));
        ins.add(new VarInsnNode(Opcodes.ALOAD, TARGET));
        ins.add(new MethodInsnNode(Opcodes.INVOKESTATIC, cls, IN_LAYER, "(Ljava/lang/ModuleLayer;Ljava/lang/Module;)V", false));
        // List<ModuleLayer> p = layer.parents()
        ins.add(new VarInsnNode(Opcodes.ALOAD, LAYER));
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/ModuleLayer", "parents", "()Ljava/util/List;", false));
        ins.add(new VarInsnNode(Opcodes.ASTORE, PARENTS));
        ins.add(new VarInsnNode(Opcodes.ALOAD, PARENTS));
        ins.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "isEmpty", "()Z", true));
        // IFNE branches when isEmpty returned true. Only the first parent of each layer is
        // followed.
        ins.add(new JumpInsnNode(Opcodes.IFNE, noParent));
        ins.add(new VarInsnNode(Opcodes.ALOAD, PARENTS));
        ins.add(new InsnNode(Opcodes.ICONST_0));
        ins.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;", true));
        ins.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/ModuleLayer"));
        ins.add(new VarInsnNode(Opcodes.ASTORE, LAYER));
        ins.add(new JumpInsnNode(Opcodes.GOTO, advance));
        ins.add(noParent);
        ins.add(frame(new Object[] {Opcodes.TOP, "java/lang/Module", "java/lang/ModuleLayer", Opcodes.INTEGER, "java/util/List"}));
        ins.add(new InsnNode(Opcodes.ACONST_NULL));
        ins.add(new VarInsnNode(Opcodes.ASTORE, LAYER));
        // advance: li++ and repeat
        ins.add(advance);
        ins.add(frame(new Object[] {Opcodes.TOP, "java/lang/Module", "java/lang/ModuleLayer", Opcodes.INTEGER, "java/util/List"}));
        ins.add(new IincInsnNode(INDEX, 1));
        ins.add(new JumpInsnNode(Opcodes.GOTO, loop));
        ins.add(tryEnd);
        ins.add(frame(new Object[0]));
        ins.add(new JumpInsnNode(Opcodes.GOTO, done));

        // handler: any Throwable aborts the walk silently rather than failing <clinit>.
        ins.add(handler);
        ins.add(frame(new Object[0], "java/lang/Throwable"));
        // The handler is entered with the Throwable on the stack, and POP discards it.
        ins.add(new InsnNode(Opcodes.POP));
        ins.add(done);
        ins.add(frame(new Object[0]));
        ins.add(new InsnNode(Opcodes.RETURN));

        // maxLocals: target(1), layer(2), li(3), parents(4); slot 0 is unused
        m.maxLocals = 5;
        // The deepest point holds two values (layer and game, or parents and index). This value
        // must not drop below that, since it is not recomputed.
        m.maxStack = 4;
        return m;
    }

    /** Build the per-layer helper: add a Read edge from game to each module in {@code layer}. */
    private static MethodNode buildLayerHelper(String cls) {
        MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
            IN_LAYER, "(Ljava/lang/ModuleLayer;Ljava/lang/Module;)V", null, null);
        InsnList ins = m.instructions;
        // try { for (Module x : layer.modules()) { game.addReads(x); } } catch (Throwable t) {}
        // Locals: 0=layer, 1=game, 2=iterator.
        // The tryCatch keeps addReads best-effort: a refused edge must not fail the class initializer.
        LabelNode tryStart = new LabelNode(), tryEnd = new LabelNode(), handler = new LabelNode();
        LabelNode loop = new LabelNode(), done = new LabelNode();
        m.tryCatchBlocks.add(new TryCatchBlockNode(tryStart, tryEnd, handler, "java/lang/Throwable"));

        ins.add(tryStart);
        ins.add(new VarInsnNode(Opcodes.ALOAD, 0));
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/ModuleLayer", "modules", "()Ljava/util/Set;", false));
        ins.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Set", "iterator", "()Ljava/util/Iterator;", true));
        ins.add(new VarInsnNode(Opcodes.ASTORE, 2));
        ins.add(loop);
        ins.add(frame(new Object[] {"java/lang/ModuleLayer", "java/lang/Module", "java/util/Iterator"}));
        ins.add(new VarInsnNode(Opcodes.ALOAD, 2));
        ins.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z", true));
        // IFEQ branches when hasNext returned false.
        ins.add(new JumpInsnNode(Opcodes.IFEQ, done));
        ins.add(new VarInsnNode(Opcodes.ALOAD, 1));
        ins.add(new VarInsnNode(Opcodes.ALOAD, 2));
        ins.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;", true));
        ins.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Module"));
        // addReads returns the module it was called on, so POP discards that result.
        ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Module", "addReads", "(Ljava/lang/Module;)Ljava/lang/Module;", false));
        ins.add(new InsnNode(Opcodes.POP));
        ins.add(new JumpInsnNode(Opcodes.GOTO, loop));
        ins.add(tryEnd);
        ins.add(frame(new Object[0]));
        ins.add(new JumpInsnNode(Opcodes.GOTO, done));
        ins.add(handler);
        ins.add(frame(new Object[0], "java/lang/Throwable"));
        // A Throwable ends only this layer's loop. The installer then moves on to the next layer.
        ins.add(new InsnNode(Opcodes.POP));
        ins.add(done);
        ins.add(frame(new Object[0]));
        ins.add(new InsnNode(Opcodes.RETURN));
        m.maxLocals = 3;
        // The deepest point is game plus the iterator, and then game plus the next module, which
        // is two values.
        m.maxStack = 3;
        return m;
    }

    /**
     * A full stack map frame at the next instruction: the locals, then the stack. Jump targets
     * and the code after an unconditional jump need one; the empty locals of the handler and
     * the exit hold at every point that reaches them.
     */
    private static FrameNode frame(Object[] locals, Object... stack) {
        return new FrameNode(Opcodes.F_NEW, locals.length, locals, stack.length, stack);
    }
}

package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Substitutes OptiFine's patched bytes for a game class at modlauncher's
 * transformer stage, and applies the runtime patches to their target classes.
 *
 * <p>modlauncher invokes this with the already-parsed {@link ClassNode}; returning
 * a different node replaces the class for everything after this stage.</p>
 */
public final class OptifineClassTransformer implements ITransformer<ClassNode> {
    private final OptifinePack pack;
    private final Set<Target> targets;
    private int applied;
    private final boolean modern;
    private final Set<String> runtimePatched;

    public OptifineClassTransformer(OptifinePack pack, TargetFactory targetFactory) {
        this.pack = pack;
        // Fixed at construction from OptifinePack.mcVersion. A null version gives false.
        this.modern = OptifinePack.mcVersion != null && OptifinePack.mcVersion.startsWith("26.");
        this.runtimePatched = RuntimePatches.targets(modern);
        // Insertion order is kept, and a class that is both in the pack and runtime-patched yields
        // its targets only once.
        Set<Target> all = new LinkedHashSet<>();
        for (String name : pack.patchedClasses.keySet()) {
            all.addAll(targetFactory.targetsFor(name));
        }
        for (String name : runtimePatched) {
            all.addAll(targetFactory.targetsFor(name));
        }
        // Built once; targets() returns this same set on every call.
        this.targets = J8.setCopyOf(all);
    }

    @Override
    public ClassNode transform(ClassNode inputClass, ITransformerVotingContext context) {
        if (inputClass == null || inputClass.name == null) {
            return inputClass;
        }
        // Pack and runtime-patch keys use dotted names, e.g. net/minecraft/client/Minecraft
        // becomes net.minecraft.client.Minecraft.
        String dotName = inputClass.name.replace('/', '.');
        boolean optifine = pack.patched(dotName) != null;
        boolean runtime = runtimePatched.contains(dotName);
        if (!optifine && !runtime) {
            return inputClass;
        }
        // Module reads are ensured only for classes this transformer actually changes.
        Bootstrap.ensureModuleReads();
        // Runtime patches take priority: they return a node when they applied to
        // this class, else null.
        ClassNode runtimeResult = RuntimePatches.apply(inputClass, modern);
        if (runtimeResult != null) {
            return runtimeResult;
        }
        // Runtime-only targets have no pack bytes, so this second lookup can be null even though
        // the class was voted for.
        byte[] patched = pack.patched(dotName);
        if (patched == null) {
            return inputClass;  // target-only (runtime patches could not apply here)
        }
        ClassNode out = new ClassNode();
        // With flags 0 the debug info and frames of the prepared bytes are kept. From here on the
        // game node is used only as a source of members.
        new ClassReader(patched).accept(out, 0);
        // Diagnostic only, gated on the optiforge.debugClass property: print what the
        // pack prepared for this class. No file I/O, only stdout.
        debugServed(dotName, patched, out);
        // Diagnostic only, gated on optiforge.mergeLog: list the members of the game
        // class that the prepared class lacks.
        reportAdditions(inputClass, out, dotName);
        // Carry the game class's missing members (and, where the prepared class
        // only extends Object, its superclass) over into the prepared class.
        mergeInPlaceAdditions(inputClass, out);
        // Counts pack-served classes only; results from runtime patches are not counted.
        applied++;
        return out;
    }

    /**
     * Adopts members present in {@code incoming} (the game class) into
     * {@code target} (the prepared OptiFine node): adds missing interfaces, and adds
     * any method absent by {@code name+desc} (except constructors and static
     * initialisers) and any field absent by {@code name+desc}. When the game class
     * has a different superclass and the prepared class extends
     * {@code java/lang/Object}, the game class's superclass is adopted and the
     * {@code Object.<init>} calls are rewired to it.
     */
    private static void mergeInPlaceAdditions(ClassNode incoming, ClassNode target) {
        if (incoming == null) {
            return;
        }
        // The superclass is adopted only when the prepared class extends Object; a prepared class
        // with its own superclass keeps it.
        if (incoming.superName != null
                && !incoming.superName.equals(target.superName)
                && "java/lang/Object".equals(target.superName)) {
            System.out.println("[OptiForge] adopting superclass " + incoming.superName
                    + " for " + target.name);
            target.superName = incoming.superName;
            // This must happen together with the swap. A constructor that still calls
            // Object.<init> when the direct superclass is something else fails verification.
            rewireSuperCall(target, incoming.superName);
        }
        if (target.interfaces == null) {
            target.interfaces = new ArrayList<>();
        }
        for (String i : incoming.interfaces) {
            if (!target.interfaces.contains(i)) {
                target.interfaces.add(i);
            }
        }
        // Keys combine name and descriptor so overloads stay distinct, e.g. "tick()V" and
        // "tick(Z)V". On a clash the prepared class's method wins.
        Set<String> methodKeys = new HashSet<>();
        for (MethodNode m : target.methods) {
            methodKeys.add(m.name + m.desc);
        }
        // The superclasses still differ here only when the prepared class kept a
        // superclass of its own; methods of the game class that invoke constructors
        // or methods of other classes are then not adopted.
        boolean superSwapped = incoming.superName != null
                && !incoming.superName.equals(target.superName);
        List<MethodNode> adoptedMethods = new ArrayList<>();
        for (MethodNode m : incoming.methods) {
            // Constructors and static initialisers are never adopted, so adopted fields get no
            // initialiser code; guardAdoptedFieldReads covers static reads of them.
            if (m.name.equals("<clinit>") || m.name.equals("<init>")) {
                continue;
            }
            if (superSwapped && hasSuperCall(m, incoming.name)) {
                continue;
            }
            if (methodKeys.add(m.name + m.desc)) {
                // The game class's MethodNode object itself is moved, not copied.
                // guardAdoptedFieldReads later edits these same objects.
                target.methods.add(m);
                adoptedMethods.add(m);
            }
        }
        Set<String> fieldKeys = new HashSet<>();
        for (FieldNode fnode : target.fields) {
            fieldKeys.add(fnode.name + fnode.desc);
        }
        List<FieldNode> adoptedFields = new ArrayList<>();
        for (FieldNode fnode : incoming.fields) {
            if (fieldKeys.add(fnode.name + fnode.desc)) {
                target.fields.add(fnode);
                adoptedFields.add(fnode);
            }
        }
        // Only reads inside adopted methods are guarded; the prepared class's own methods are left
        // untouched.
        guardAdoptedFieldReads(target, adoptedFields, adoptedMethods);
    }

    /**
     * Adopted static fields are not initialised by the prepared class's static
     * initialiser. For every adopted field whose type {@link #defaultFactory} can
     * build, the final flag is removed and each {@code GETSTATIC} of it in an
     * adopted method is preceded by a null check that stores a default value when
     * the field is still null. The inserted code is stack-neutral.
     */
    private static void guardAdoptedFieldReads(
            ClassNode target,
            List<FieldNode> adoptedFields,
            List<MethodNode> adoptedMethods) {
        if (adoptedFields.isEmpty() || adoptedMethods.isEmpty()) {
            return;
        }
        Set<String> guarded = new HashSet<>();
        for (FieldNode f : adoptedFields) {
            if (defaultFactory(f.desc) == null) {
                continue; // unknown type - do not touch its access or reads
            }
            // The final flag is cleared because a PUTSTATIC to a final static field outside
            // <clinit> is rejected by the JVM.
            f.access &= ~Opcodes.ACC_FINAL;
            guarded.add(f.name + f.desc);
        }
        if (guarded.isEmpty()) {
            return;
        }
        int patched = 0;
        for (MethodNode m : adoptedMethods) {
            // The array is a snapshot, so inserting before an instruction does not disturb the
            // iteration.
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                if (!(insn instanceof FieldInsnNode)) {
                    continue;
                }
                FieldInsnNode fi = (FieldInsnNode) insn;
                // Only GETSTATIC reads whose name and descriptor match a guarded field are
                // handled. The inserted code always reads and writes the field on target.
                if (fi.getOpcode() != Opcodes.GETSTATIC
                        || !guarded.contains(fi.name + fi.desc)) {
                    continue;
                }
                // Stack effect: GETSTATIC pushes 1, IFNONNULL pops 1, the default pushes 1 and
                // PUTSTATIC pops 1, so the net effect is 0 before the original read.
                InsnList prefix = new InsnList();
                LabelNode skip = new LabelNode();
                prefix.add(new FieldInsnNode(
                        Opcodes.GETSTATIC, target.name, fi.name, fi.desc));
                // Non-null -> already initialised, read as usual.
                prefix.add(new JumpInsnNode(
                        Opcodes.IFNONNULL, skip));
                // A fresh list is built for each site because an ASM instruction node can belong
                // to only one list.
                prefix.add(defaultFactory(fi.desc));
                prefix.add(new FieldInsnNode(
                        Opcodes.PUTSTATIC, target.name, fi.name, fi.desc));
                // The skip label lands directly before the original GETSTATIC, so both paths end
                // by reading the field as before.
                prefix.add(skip);
                m.instructions.insertBefore(insn, prefix);
                patched++;
            }
        }
        if (patched > 0) {
            System.out.println("[OptiForge] guarded " + patched
                    + " read(s) of adopted field(s) in " + target.name);
        }
    }

    /**
     * Instructions that push a default value for a field of type {@code desc}:
     *   array desc "[..."                    -> a 0-length array of the element type
     *   Map / HashMap                        -> a fresh HashMap
     *   List / Collection / Iterable         -> a fresh ArrayList
     * Anything else returns null.
     */
    private static InsnList defaultFactory(String desc) {
        InsnList out = new InsnList();
        // For example, "[I" gives ICONST_0 then NEWARRAY T_INT, "[Ljava/lang/String;" gives
        // ANEWARRAY java/lang/String, and "[[I" gives ANEWARRAY "[I".
        if (desc.startsWith("[")) {
            String elem = desc.substring(1);
            out.add(new InsnNode(Opcodes.ICONST_0));
            int sort = Type.getType(elem).getSort();
            if (sort == Type.OBJECT || sort == Type.ARRAY) {
                out.add(new TypeInsnNode(Opcodes.ANEWARRAY,
                        elem.startsWith("[") ? elem : elem.substring(1, elem.length() - 1)));
            } else {
                out.add(new IntInsnNode(Opcodes.NEWARRAY,
                        primitiveArrayType(elem.charAt(0))));
            }
            return out;
        }
        if (desc.equals("Ljava/util/Map;") || desc.equals("Ljava/util/HashMap;")) {
            // NEW, DUP and then the constructor call leave exactly one initialised reference on
            // the stack.
            out.add(new TypeInsnNode(Opcodes.NEW, "java/util/HashMap"));
            out.add(new InsnNode(Opcodes.DUP));
            out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                    "java/util/HashMap", "<init>", "()V", false));
            return out;
        }
        // empty mutable list for the collection interface types, so adopted code may add to it
        if (desc.equals("Ljava/util/List;") || desc.equals("Ljava/util/Collection;")
                || desc.equals("Ljava/lang/Iterable;")) {
            out.add(new TypeInsnNode(Opcodes.NEW, "java/util/ArrayList"));
            out.add(new InsnNode(Opcodes.DUP));
            out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                    "java/util/ArrayList", "<init>", "()V", false));
            return out;
        }
        // A null result means the field is neither made non-final nor guarded.
        return null;
    }

    /**
     * 'I' and any unlisted character fall through to T_INT.
     */
    private static int primitiveArrayType(char t) {
        switch (t) {
            case 'Z': return Opcodes.T_BOOLEAN;
            case 'B': return Opcodes.T_BYTE;
            case 'C': return Opcodes.T_CHAR;
            case 'S': return Opcodes.T_SHORT;
            case 'F': return Opcodes.T_FLOAT;
            case 'J': return Opcodes.T_LONG;
            case 'D': return Opcodes.T_DOUBLE;
            default: return Opcodes.T_INT;
        }
    }

    private static void carryOverInitialisers(ClassNode incoming, ClassNode target,
            List<FieldNode> adoptedFields) {
        MethodNode inClinit = null;
        MethodNode outClinit = null;
        for (MethodNode m : incoming.methods) {
            if (m.name.equals("<clinit>")) { inClinit = m; }
        }
        for (MethodNode m : target.methods) {
            if (m.name.equals("<clinit>")) { outClinit = m; }
        }
        if (inClinit == null) {
            return;
        }
        if (outClinit == null) {
            outClinit = new MethodNode(
                    Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            outClinit.instructions.add(new InsnNode(Opcodes.RETURN));
            target.methods.add(outClinit);
        }
        // For each adopted field, gather the instruction run up to (and including)
        // its store in the incoming <clinit>, from the last line/label boundary.
        Set<String> adopted = new HashSet<>();
        for (FieldNode f : adoptedFields) {
            adopted.add(f.name + f.desc);
        }
        List<AbstractInsnNode> lifted = new ArrayList<>();
        AbstractInsnNode boundary = null;
        for (AbstractInsnNode insn = inClinit.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof LineNumberNode
                    || insn instanceof LabelNode
                    || insn instanceof FrameNode) {
                boundary = insn;
            }
            if (insn instanceof FieldInsnNode) {
                FieldInsnNode fi = (FieldInsnNode) insn;
                if (fi.getOpcode() == Opcodes.PUTSTATIC
                        && adopted.contains(fi.name + fi.desc) && boundary != null) {
                    for (AbstractInsnNode k = boundary; k != null && k != insn.getNext(); k = k.getNext()) {
                        lifted.add(k);
                    }
                    adopted.remove(fi.name + fi.desc);
                }
            }
        }
        if (lifted.isEmpty()) {
            return;
        }
        AbstractInsnNode ret = outClinit.instructions.getLast();
        if (ret == null) {
            ret = new InsnNode(Opcodes.RETURN);
            outClinit.instructions.add(ret);
        }
        for (AbstractInsnNode insn : lifted) {
            outClinit.instructions.insertBefore(ret, insn);
        }
        System.out.println("[OptiForge] carried over " + lifted.size()
                + " initialiser instruction(s) for " + adoptedFields.size()
                + " adopted field(s) in " + target.name);
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Classes that are neither in the pack nor runtime-patched get NO; all others,
        // and any class whose name cannot be read from the context, get YES, or DEFER
        // when -Doptiforge.deferVote is set.
        String dotName = contextClassName(context);
        // A context whose class name cannot be read still gets the default vote rather than NO.
        if (dotName == null) {
            return defaultVote();
        }
        if (pack.patched(dotName) == null && !runtimePatched.contains(dotName)) {
            // Not ours -> another transformer may handle it.
            return TransformerVoteResult.NO;
        }
        return defaultVote();
    }

    private static TransformerVoteResult defaultVote() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean("optiforge.deferVote")
                ? TransformerVoteResult.DEFER
                : TransformerVoteResult.YES;
    }

    /**
     * These two fields implement a resolve-once lookup. The flag is set even when the lookup
     * fails, so the method is looked up at most once.
     */
    private static volatile Method CONTEXT_CLASS_NAME;
    private static volatile boolean CONTEXT_CLASS_NAME_RESOLVED;

    /**
     * Reads the class name from the voting context through a reflectively resolved
     * {@code getClassName()}, looked up once since not every modlauncher version
     * has it. Returns null when the accessor is missing or fails, so the vote stays
     * broad.
     */
    private static String contextClassName(ITransformerVotingContext context) {
        if (context == null) return null;
        if (!CONTEXT_CLASS_NAME_RESOLVED) {
            synchronized (OptifineClassTransformer.class) {
                if (!CONTEXT_CLASS_NAME_RESOLVED) {
                    try {
                        CONTEXT_CLASS_NAME = ITransformerVotingContext.class
                                .getMethod("getClassName");
                    } catch (Throwable ignored) {
                        CONTEXT_CLASS_NAME = null;
                    }
                    // Set after CONTEXT_CLASS_NAME, so any thread that sees the volatile flag as
                    // true also sees the resolved method or null.
                    CONTEXT_CLASS_NAME_RESOLVED = true;
                }
            }
        }
        Method m = CONTEXT_CLASS_NAME;
        if (m == null) return null;
        try {
            Object r = m.invoke(context);
            // A result that is not a String is treated as unknown.
            return r instanceof String ? (String) r : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public Set<Target> targets() {
        return targets;
    }

    @Override
    public String[] labels() {
        return new String[]{"optiforge", "optifine-payload", "srg-remap"};
    }

    /** How many classes were served from the pack (diagnostics). */
    public int appliedCount() {
        return applied;
    }

    /**
     * Diagnostic-only: when {@code -Doptiforge.debugClass=<fully.qualified.Class>}
     * is set, print the fields and the instance fields each constructor writes for
     * the class the pack prepared, before {@link #mergeInPlaceAdditions} runs.
     */
    private static void debugServed(String dotName, byte[] preparedBytes, ClassNode servedNode) {
        String wanted = System.getProperty("optiforge.debugClass", "");
        // The property must equal the dotted class name exactly.
        if (wanted.isEmpty() || !wanted.equals(dotName)) {
            return;
        }
        StringBuilder sb = new StringBuilder("[OptiForge] debug ").append(dotName)
                .append(" prepared=").append(preparedBytes.length).append("B fields=");
        for (FieldNode f : servedNode.fields) {
            sb.append(f.name).append(':').append(f.desc).append(' ');
        }
        sb.append("| ctors=");
        for (MethodNode m : servedNode.methods) {
            if (!m.name.equals("<init>")) {
                continue;
            }
            sb.append(m.desc).append(" writes[");
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof FieldInsnNode) {
                    FieldInsnNode fi = (FieldInsnNode) insn;
                    if (fi.getOpcode() == Opcodes.PUTFIELD) {
                        sb.append(fi.name).append(' ');
                    }
                }
            }
            sb.append("] ");
        }
        System.out.println(sb);
    }

    /**
     * The class bytes the pack prepared.
     */
    public Map<String, byte[]> prepared() {
        // Returns the pack's own map, not a copy.
        return pack.patchedClasses;
    }

    /**
     * Diagnostic-only: report interfaces and methods present in {@code incoming}
     * (the game class) but absent from {@code target} (the prepared class). Fires
     * only when {@code -Doptiforge.mergeLog} is set.
     */
    private static void reportAdditions(ClassNode incoming, ClassNode target, String dotName) {
        if (incoming == null || !Boolean.getBoolean("optiforge.mergeLog")) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String i : incoming.interfaces) {
            if (!target.interfaces.contains(i)) {
                sb.append("interface ").append(i).append(' ');
            }
        }
        Set<String> tm = new HashSet<>();
        for (MethodNode m : target.methods) {
            tm.add(m.name + m.desc);
        }
        for (MethodNode m : incoming.methods) {
            // Unlike the merge, this check includes constructors and static initialisers, so it
            // can list methods that mergeInPlaceAdditions never adopts.
            if (tm.add(m.name + m.desc)) {
                sb.append("method ").append(m.name).append(' ');
            }
        }
        if (sb.length() > 0) {
            System.out.println("[OptiForge] incoming additions for " + dotName + ": " + sb);
        }
    }

    /**
     * True when {@code method} contains an {@code INVOKESPECIAL} whose owner is not
     * {@code ownerInternalName}, i.e. a call to a constructor or method of another
     * class.
     */
    private static boolean hasSuperCall(MethodNode method, String ownerInternalName) {
        // Any INVOKESPECIAL to a different owner counts, which includes super.method() calls as
        // well as superclass constructor calls.
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode mi = (MethodInsnNode) insn;
                if (mi.getOpcode() == Opcodes.INVOKESPECIAL
                        && !mi.owner.equals(ownerInternalName)) {
                    return true; // INVOKESPECIAL on another class
                }
            }
        }
        return false;
    }

    /**
     * Retargets every {@code Object.<init>} call in the constructors of a node whose
     * superclass was just swapped to {@code newSuper}, except those that initialise a
     * {@code new Object()} the constructor allocates:
     * <ul>
     *   <li>when the new superclass ends in {@code ForgeLayerInstance} and the
     *       constructor's first parameter is a {@code Minecraft}, the call becomes
     *       {@code super(Minecraft)} with that parameter passed on;</li>
     *   <li>otherwise it becomes the no-arg {@code super()}.</li>
     * </ul>
     */
    private static void rewireSuperCall(ClassNode node, String newSuper) {
        // The suffix is matched against the internal name.
        boolean minecraftSuper = newSuper.endsWith("ForgeLayerInstance");
        for (MethodNode m : node.methods) {
            if (!m.name.equals("<init>")) {
                continue;
            }
            // Whether the constructor's first parameter (local 1) is a Minecraft.
            boolean hasOuter = m.desc.startsWith("(Lnet/minecraft/client/Minecraft;");
            // Plain objects the constructor allocates (new Object(), e.g. a lock) whose own
            // Object.<init> call is still to come; those calls are not the super call.
            int allocations = 0;
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() == Opcodes.NEW
                        && "java/lang/Object".equals(((TypeInsnNode) insn).desc)) {
                    allocations++;
                }
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode mi = (MethodInsnNode) insn;
                    if (mi.getOpcode() == Opcodes.INVOKESPECIAL
                            && mi.owner.equals("java/lang/Object") && mi.name.equals("<init>")) {
                        if (allocations > 0) {
                            allocations--;
                            continue;
                        }
                        // Every other Object.<init> call in each constructor is rewritten, not
                        // just the first.
                        mi.owner = newSuper;
                        if (minecraftSuper && hasOuter) {
                            // super(mc): load the Minecraft argument (local 1).
                            mi.desc = "(Lnet/minecraft/client/Minecraft;)V";
                            // The stack held [this]; after this load it holds [this, mc], matching
                            // the new descriptor.
                            m.instructions.insertBefore(mi,
                                    new VarInsnNode(Opcodes.ALOAD, 1));
                        } else {
                            // super(): no-arg constructor of the new superclass.
                            mi.desc = "()V";
                        }
                    }
                }
            }
        }
    }

}

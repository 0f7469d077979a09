/*
 * Builds minimal classes as ASM trees for the tests, turns them into bytes and back, and loads
 * byte maps in a throwaway class loader. Callers start a node, add fields and methods from raw
 * instruction lists, then call bytes, which computes frames and maxs so the handwritten code
 * verifies. read and find let assertions inspect rewritten output by instruction index, and load
 * defines classes from a map keyed by internal name.
 */
package obdatix.cn.optiforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** Small classes built in the tests, and a loader that runs them. */
final class Bytecode {
    private Bytecode() {
    }

    /**
     * Starts a public Java 17 class; the interface list is a mutable copy of the fixed-size
     * Arrays.asList view, so rewrites under test can add or drop entries.
     */
    static ClassNode node(String name, String superName, String... interfaces) {
        ClassNode cn = new ClassNode();
        cn.version = Opcodes.V17;
        cn.access = Opcodes.ACC_PUBLIC;
        cn.name = name;
        cn.superName = superName;
        cn.interfaces = new ArrayList<>(Arrays.asList(interfaces));
        return cn;
    }

    /**
     * Appends the instructions in the given order, with no labels, locals or try blocks; frame and
     * max computation is left to bytes.
     */
    static MethodNode method(ClassNode cn, int access, String name, String desc, AbstractInsnNode... code) {
        MethodNode m = new MethodNode(access, name, desc, null, null);
        for (AbstractInsnNode insn : code) {
            m.instructions.add(insn);
        }
        cn.methods.add(m);
        return m;
    }

    static void field(ClassNode cn, int access, String name, String desc) {
        cn.fields.add(new FieldNode(access, name, desc, null, null));
    }

    /** Class bytes with maxs and frames computed. */
    static byte[] bytes(ClassNode cn) {
        // getCommonSuperClass answers Object for every pair, so frame computation never tries to
        // load the in-memory classes it names, and merges of distinct types widen to Object.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                return "java/lang/Object";
            }
        };
        cn.accept(writer);
        return writer.toByteArray();
    }

    static ClassNode read(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        return cn;
    }

    static MethodNode find(ClassNode cn, String name) {
        // Matches on name alone, ignoring the descriptor, and throws NoSuchElementException when
        // no method matches.
        return cn.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }

    /** A fresh loader over the classes (internal names), loading the named one. */
    static Class<?> load(Map<String, byte[]> classes, String name) throws ClassNotFoundException {
        // Delegates to the test class loader first, so findClass only sees names that loader
        // cannot supply; each call makes a new loader, so a class name can be defined again in
        // another test.
        ClassLoader loader = new ClassLoader(Bytecode.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String dotted) throws ClassNotFoundException {
                byte[] b = classes.get(dotted.replace('.', '/'));
                if (b == null) {
                    throw new ClassNotFoundException(dotted);
                }
                return defineClass(dotted, b, 0, b.length);
            }
        };
        // Passing true initialises the class, so any static initialiser in the bytes runs here.
        return Class.forName(name.replace('/', '.'), true, loader);
    }
}

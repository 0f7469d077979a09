/*
 * Tests reading access-transformer grants from a Forge universal jar written under a temporary
 * game directory and applying them to a small class. load writes the config at the library path
 * for 1.21 and Forge 51.0.33 and reads it back with those running versions. target builds a
 * package-private class with private, public and package-private fields and a private final
 * method, and access reads back one member's flags.
 */
package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.RETURN;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;

class ForgeAccessTransformersTest {
    @TempDir
    Path dir;

    /**
     * Each call rewrites the same jar path, so the config written last is the one read.
     */
    private ForgeAccessTransformers load(String cfg, boolean widenOnly, StringBuilder log) throws Exception {
        Samples.writeZip(dir.resolve("libraries/net/minecraftforge/forge/1.21-51.0.33/forge-1.21-51.0.33-universal.jar"),
                Map.of("META-INF/accesstransformer.cfg", Samples.utf8(cfg)));
        return ForgeAccessTransformers.load(null, dir, widenOnly, "1.21", "51.0.33", log);
    }

    private static byte[] target() {
        ClassNode cn = Bytecode.node("a/B", "java/lang/Object");
        // Access 0 makes the class package-private, so the class-level grant can be seen widening
        // it.
        cn.access = 0;
        Bytecode.field(cn, ACC_PRIVATE, "secret", "I");
        Bytecode.field(cn, ACC_PUBLIC, "open", "I");
        Bytecode.field(cn, 0, "near", "I");
        Bytecode.method(cn, ACC_PRIVATE | ACC_FINAL, "run", "()V", new InsnNode(RETURN));
        return Bytecode.bytes(cn);
    }

    private static int access(ClassNode cn, String member) {
        // Fields are searched first; a name with no field falls back to methods, and find throws
        // if neither exists.
        return cn.fields.stream().filter(f -> f.name.equals(member)).map(f -> f.access).findFirst()
                .orElseGet(() -> Bytecode.find(cn, member).access);
    }

    @Test
    void grantsWidenMembersAndClasses() throws Exception {
        StringBuilder log = new StringBuilder();
        // The bogus modifier line is not counted, leaving three grants from one file; the grant
        // naming f_99_ is expected to make the field secret public.
        ForgeAccessTransformers at = load("# Forge's grants\n"
                + "public a.B f_99_ # secret field\n"
                + "protected-f a.B run()V\n"
                + "public a.B\n"
                + "bogus a.B open\n", false, log);
        assertTrue(log.toString().contains("3 grant(s) from 1 config file(s) of the running line (1.21-51.0.33)"), log::toString);
        ClassNode out = Bytecode.read(at.transform(target(), "a.B"));
        assertEquals(ACC_PUBLIC, out.access & ACC_PUBLIC);
        assertEquals(ACC_PUBLIC, access(out, "secret"));
        // protected-f must leave run exactly protected, so private is replaced and final cleared,
        // since access compares the whole flag set.
        assertEquals(ACC_PROTECTED, access(out, "run"));
        byte[] other = target();
        // Bytes for a class that no grant names come back as the same array.
        assertSame(other, at.transform(other, "a.C"));
    }

    @Test
    void widenOnlyNeverNarrows() throws Exception {
        String cfg = "private a.B open\n";
        // The same private grant narrows open to private with widenOnly false and leaves it public
        // with widenOnly true.
        assertEquals(ACC_PRIVATE, access(Bytecode.read(load(cfg, false, new StringBuilder()).transform(target(), "a.B")), "open"));
        assertEquals(ACC_PUBLIC, access(Bytecode.read(load(cfg, true, new StringBuilder()).transform(target(), "a.B")), "open"));
        // An fdefault grant on a public member, and a private wildcard over a package-private one.
        ClassNode out = Bytecode.read(load("fdefault a.B open\nprivate a.B *\n", true, new StringBuilder()).transform(target(), "a.B"));
        assertEquals(ACC_PUBLIC, access(out, "open"));
        // near keeps its package-private access, 0, under the private wildcard in widen-only mode.
        assertEquals(0, access(out, "near"));
    }
}

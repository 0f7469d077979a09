package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.RETURN;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

class SrgRemapTest {
    @TempDir
    Path dir;

    /** m_1_ calls m_3_; f_2_ is a field; foo()V duplicates m_1_'s official name. */
    private static byte[] sample(boolean withDuplicate) {
        ClassNode cn = Bytecode.node("a/Sample", "java/lang/Object");
        Bytecode.method(cn, ACC_PUBLIC | ACC_STATIC, "m_1_", "()V",
                new MethodInsnNode(INVOKESTATIC, "a/Sample", "m_3_", "()V", false), new InsnNode(RETURN));
        Bytecode.method(cn, ACC_PUBLIC | ACC_STATIC, "m_3_", "()V", new InsnNode(RETURN));
        if (withDuplicate) {
            Bytecode.method(cn, ACC_PUBLIC | ACC_STATIC, "foo", "()V", new InsnNode(RETURN));
        }
        Bytecode.field(cn, ACC_PUBLIC, "f_2_", "I");
        return Bytecode.bytes(cn);
    }

    private static Set<String> members(byte[] bytes) {
        ClassNode cn = Bytecode.read(bytes);
        Set<String> names = cn.methods.stream().map(m -> m.name).collect(Collectors.toSet());
        cn.fields.forEach(f -> names.add(f.name));
        return names;
    }

    private SrgRemap table() throws Exception {
        Path tsv = dir.resolve("table.tsv");
        Files.write(tsv, List.of("# srg\tofficial", "m_1_\tfoo", "noTab", "\tnoSrg", "f_2_\tcount"));
        return SrgRemap.load(tsv);
    }

    @Test
    void tableSkipsCommentsAndLinesWithoutAName() throws Exception {
        SrgRemap remap = table();
        assertEquals(2, remap.size());
        assertEquals("foo", remap.officialName("m_1_"));
        assertNull(remap.officialName("noTab"));

        SrgRemap renumber = SrgRemap.loadRenumber(new ByteArrayInputStream(
                Samples.utf8("old\tnew\nm_1_\tm_9_\textra\nm_4_\t\n")));
        assertEquals(1, renumber.size());
        assertEquals("m_9_", renumber.officialName("m_1_"));
    }

    @Test
    void remapRenamesMappedTokensAndCountsTheRest() throws Exception {
        SrgRemap remap = table();
        SrgRemap.Result result = remap.remap(sample(false));
        assertEquals(2, result.renamed);
        assertEquals(1, result.unmapped);
        assertEquals(Set.of("foo", "m_3_", "count"), members(result.bytes));

        SrgRemap.Result exempt = remap.remap(sample(false), Set.of("m_1_"));
        assertEquals(Set.of("m_1_", "m_3_", "count"), members(exempt.bytes));

        byte[] notAClass = {1, 2, 3};
        assertSame(notAClass, remap.remap(notAClass).bytes);
    }

    @Test
    void collisionsAreFoundAndFixedBeforeRenaming() throws Exception {
        SrgRemap remap = table();
        byte[] clashing = sample(true);
        assertEquals(Set.of("m_1_"), remap.blockedTokens(clashing));
        byte[] fixed = CollisionFixer.fix(clashing, remap);
        assertEquals(Set.of("m_1_", "m_3_", "f_2_"), members(fixed));
        assertTrue(remap.blockedTokens(fixed).isEmpty());

        byte[] clean = sample(false);
        assertSame(clean, CollisionFixer.fix(clean, remap));
        assertSame(clashing, CollisionFixer.fix(clashing, null));
    }
}

package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;

/** The command-line tools and public calls on a sample game. */
class ToolsTest {
    @TempDir
    Path dir;
    Path optifine;
    Path vanilla;

    @BeforeEach
    void sample() throws Exception {
        optifine = Samples.game(dir, "1.21", true);
        vanilla = Samples.vanilla(dir, "1.21");
    }

    @Test
    void diagnoseReportsTheJarAndSkipsOthers() throws Exception {
        Path report = dir.resolve("reports/diagnose.txt");
        String out = Samples.out(() -> Diagnose.main(new String[] {"--jar", optifine.toString(), "--jar", vanilla.toString(),
                "--mc", "1.21", "--forge", Samples.FORGE, "--out", report.toString()}));
        Samples.assertHas(out, "payload     : patch/srg=2  patch/notch=0  patch/flat=0  patch/assets=1",
                "own classes : srg/=1", "plan        : UNKNOWN", "1.21.jar (not an OptiFine build)");
        Samples.assertHas(Files.readString(report), "OptiFine_1.21_HD_U_J1.jar");
        assertThrows(IllegalArgumentException.class, () -> Diagnose.main(new String[0]));
    }

    @Test
    void diagnoseCountsATargetNamedAsClassAndLaterAsStringAsHardOnly() throws Exception {
        ClassNode hard = Bytecode.node("net/optifine/A", "java/lang/Object");
        Bytecode.method(hard, ACC_PUBLIC | ACC_STATIC, "a", "()V",
                new LdcInsnNode(Type.getObjectType("net/minecraftforge/X")), new InsnNode(POP), new InsnNode(RETURN));
        ClassNode probe = Bytecode.node("net/optifine/B", "java/lang/Object");
        Bytecode.method(probe, ACC_PUBLIC | ACC_STATIC, "b", "()V",
                new LdcInsnNode("net/minecraftforge/X"), new InsnNode(POP), new InsnNode(RETURN));
        Map<String, byte[]> entries = Samples.contents(optifine);
        entries.put("srg/net/optifine/A.class", Bytecode.bytes(hard));
        entries.put("srg/net/optifine/B.class", Bytecode.bytes(probe));
        Path jar = dir.resolve("OptiFine_refs.jar");
        Samples.writeZip(jar, entries);
        Samples.assertHas(Samples.out(() -> Diagnose.main(new String[] {"--jar", jar.toString(), "--out", dir.resolve("r.txt").toString()})),
                "hard Class constants: 1, string probes: 0");
    }

    @Test
    void diagnoseRunReadsAModsFolder() throws Exception {
        Files.copy(optifine, dir.resolve("mods").resolve(optifine.getFileName()));
        Path report = dir.resolve("optiforge/diagnose.txt");
        String text = Diagnose.run(RuntimeInfo.offline("1.21", Samples.FORGE, dir), dir.resolve("mods"), report);
        Samples.assertHas(text, "[OptiFine jars in mods] (1)", "patch/srg=2");
        Samples.assertHas(Files.readString(report), "patch/srg=2");
    }

    @Test
    void patchApplyMatchesEveryClassAndRemapsOne() throws Exception {
        Samples.assertHas(Samples.out(() -> PatchApply.main(new String[] {"--optifine", optifine.toString(), "--base", vanilla.toString(), "--all"})),
                "RESULT   : 2 match, 0 md5-mismatch, 0 failed, of 2");
        Path map = dir.resolve("srg-to-official.tsv");
        Files.writeString(map, "m_127521_\tforThrowable\n");
        Path out = dir.resolve("CrashReport.class");
        Samples.assertHas(Samples.out(() -> PatchApply.main(new String[] {"--optifine", optifine.toString(), "--base", vanilla.toString(),
                        "--class", "net/minecraft/CrashReport", "--out", out.toString(), "--map", map.toString()})),
                "(MATCH)", "renamed 1");
        assertTrue(new String(Files.readAllBytes(out), java.nio.charset.StandardCharsets.ISO_8859_1).contains("forThrowable"));
        Samples.assertHas(Samples.out(() -> PatchApply.main(new String[] {"--optifine", optifine.toString(), "--base", vanilla.toString(), "--namespace"})),
                "-> SRG namespace");
        // MCP member names carry a suffix after their number.
        ClassNode mcp = Bytecode.node("a/Mcp", "java/lang/Object");
        Bytecode.field(mcp, ACC_PUBLIC, "field_71439_g", "I");
        Bytecode.method(mcp, ACC_PUBLIC, "func_71410_x", "()V", new InsnNode(RETURN));
        assertEquals(2, OptifinePatcher.memberTokens(Bytecode.bytes(mcp))[1]);
        assertThrows(IllegalArgumentException.class, () -> PatchApply.main(new String[] {"--optifine", optifine.toString()}));
    }

    @Test
    void patchApplyCountsAnMd5Mismatch() throws Exception {
        Map<String, byte[]> entries = Samples.contents(optifine);
        entries.put("patch/srg/net/minecraft/CrashReport.class.md5", Samples.utf8("00000000000000000000000000000000"));
        Path tampered = dir.resolve("OptiFine_tampered.jar");
        Samples.writeZip(tampered, entries);
        Samples.assertHas(Samples.out(() -> PatchApply.main(new String[] {"--optifine", tampered.toString(), "--base", vanilla.toString(), "--all"})),
                "MD5 MISMATCH net/minecraft/CrashReport", "RESULT   : 1 match, 1 md5-mismatch, 0 failed, of 2");
    }

    @Test
    void packBuildPreparesThePackOffline() throws Exception {
        Path map = dir.resolve("srg-to-official.tsv");
        Files.writeString(map, "m_127521_\tforThrowable\n");
        String out = Samples.out(() -> PackBuild.main(new String[] {"--optifine", optifine.toString(), "--base", vanilla.toString(),
                "--gamedir", dir.toString(), "--mapping", map.toString()}));
        Samples.assertHas(out, "access transformers re-applied to 1 class(es): net.minecraft.client.Minecraft",
                "classpath index: ", "net.minecraft.CrashReport : ", "forThrowable=present, m_127521_=absent",
                "net.minecraft.client.Minecraft : ", "RESULT   : OK (official payload, remap applied)");
        assertTrue(Files.isRegularFile(dir.resolve("mods/OptiForge-" + Diagnose.VERSION + "-classes.jar")));
        // Without the table the payload is not remapped: the cached remapped pack is not reused.
        Samples.assertHas(Samples.out(() -> PackBuild.main(new String[] {"--optifine", optifine.toString(), "--base", vanilla.toString(),
                "--gamedir", dir.toString()})), "forThrowable=MISSING, m_127521_=PRESENT");
        assertThrows(IllegalArgumentException.class, () -> PackBuild.main(new String[] {"--base", vanilla.toString()}));
    }
}

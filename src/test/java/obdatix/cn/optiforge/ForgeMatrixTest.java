/*
 * Tests the compatibility table read from CSV, its dotted-version comparison, and the four plan
 * verdicts built from a table row, offline runtime versions and a sample pack jar. lookup ties a
 * jar's file name to its row, and PatchPlan.of turns the row's Forge fields into a kind, a verdict
 * line and report lines.
 */
package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeMatrixTest {
    @TempDir
    Path dir;

    @Test
    void parsesTheCsvAndLooksUpByFileName() throws Exception {
        Path csv = dir.resolve("matrix.csv");
        // The comment, header, blank and two-field lines are skipped, leaving two rows, and the
        // quoted forge field keeps its comma.
        Files.writeString(csv, "# optifine.net rows\n"
                + "mcversion,filename,type,patch,forge,forgeok,forgeversion\n"
                + "1.21,OptiFine_1.21_HD_U_J1.jar,HD_U,J1,\"Forge 51.0.33, tested\",true,51.0.33\n"
                + "\n"
                + "1.21,OptiFine_1.21_HD_U_J2.jar,HD_U,J2,Forge N/A,false,\n"
                + "too,short\n");
        ForgeMatrix matrix = ForgeMatrix.loadFile(csv);
        assertEquals(2, matrix.size());
        // Lookup ignores case and also finds the row for a name carrying a preview_ prefix.
        ForgeMatrix.Row row = matrix.lookup("optifine_1.21_hd_u_j1.jar");
        assertEquals("Forge 51.0.33, tested", row.forgeRaw);
        assertEquals(row, matrix.lookup("preview_OptiFine_1.21_HD_U_J1.jar"));
        assertTrue(matrix.lookup("OptiFine_1.21_HD_U_J2.jar").describe().contains("NOT Forge-compatible"));
        // An unknown name gives null rather than throwing.
        assertNull(matrix.lookup("other.jar"));
        assertEquals(0, ForgeMatrix.empty().size());
    }

    @Test
    void comparesDottedVersions() {
        // Missing parts count as equal, so 1.6 matches 1.6.0; 2-pre1 ranks above 1.9, while x.1
        // against 1 and null against 1 both give 0.
        assertEquals(0, ForgeMatrix.compareVersions("1.6", "1.6.0"));
        assertTrue(ForgeMatrix.compareVersions("1.6.1", "1.6.5") < 0);
        assertTrue(ForgeMatrix.compareVersions("2-pre1", "1.9") > 0);
        assertEquals(0, ForgeMatrix.compareVersions("x.1", "1"));
        assertEquals(0, ForgeMatrix.compareVersions(null, "1"));
    }

    @Test
    void planGivesTheFourVerdicts() throws Exception {
        Path csv = dir.resolve("matrix.csv");
        // J1 names the running Forge 51.0.33, J2 is marked incompatible, J3 names the older
        // 51.0.1, and J4 is marked ok with no version.
        Files.writeString(csv, "1.21,J1.jar,HD_U,J1,Forge 51.0.33,true,51.0.33\n"
                + "1.21,J2.jar,HD_U,J2,Forge N/A,false,\n"
                + "1.21,J3.jar,HD_U,J3,Forge 51.0.1,true,51.0.1\n"
                + "1.21,J4.jar,HD_U,J4,Forge,true,\n");
        ForgeMatrix matrix = ForgeMatrix.loadFile(csv);
        Path jarFile = dir.resolve("J1.jar");
        // The jar holds an empty patch.cfg, one class under srg/ and one xdelta patch in the Forge
        // common package, which the OK plan lists as a target without the srg/ prefix or the
        // .class.xdelta suffix.
        Samples.writeZip(jarFile, Map.of("patch.cfg", Samples.utf8(""), "srg/net/optifine/A.class", new byte[1],
                "patch/srg/net/minecraftforge/common/X.class.xdelta", new byte[1]));
        OptifineJar jar = OptifineJar.read(jarFile);
        RuntimeInfo info = RuntimeInfo.offline("1.21", "51.0.33", null);

        PatchPlan ok = PatchPlan.of(info, matrix.lookup("J1.jar"), jar);
        assertEquals(PatchPlan.Kind.OK, ok.kind);
        assertTrue(ok.verdict().startsWith("OK"));
        assertTrue(String.join("\n", ok.lines).contains("Forge targets: net/minecraftforge/common/X"));
        assertEquals(PatchPlan.Kind.DECLARED_INCOMPATIBLE, PatchPlan.of(info, matrix.lookup("J2.jar"), jar).kind);
        PatchPlan mismatch = PatchPlan.of(info, matrix.lookup("J3.jar"), jar);
        assertEquals(PatchPlan.Kind.FORGE_MISMATCH, mismatch.kind);
        // Running 51.0.33 against the row's 51.0.1 is reported on the first line as newer.
        assertTrue(mismatch.lines.get(0).contains("running is newer"));
        assertEquals(PatchPlan.Kind.UNKNOWN, PatchPlan.of(info, matrix.lookup("J4.jar"), jar).kind);
        // A null row, as lookup gives for an unknown jar, yields an UNKNOWN verdict.
        assertTrue(PatchPlan.of(info, null, jar).verdict().startsWith("UNKNOWN"));
    }
}

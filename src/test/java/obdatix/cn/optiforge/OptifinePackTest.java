package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptifinePackTest {
    @TempDir
    Path dir;

    @Test
    void packFormatFollowsTheLine() {
        assertEquals(15, OptifinePack.packFormat(null));
        assertEquals(4, OptifinePack.packFormat("1.14.4"));
        assertEquals(6, OptifinePack.packFormat("1.16.5"));
        assertEquals(18, OptifinePack.packFormat("1.20.2"));
        assertEquals(34, OptifinePack.packFormat("1.21.1"));
        assertEquals(75, OptifinePack.packFormat("1.21.11"));
        assertEquals(80, OptifinePack.packFormat("26.1"));
        assertEquals(15, OptifinePack.packFormat("1.19"));
    }

    @Test
    void moduleDescriptorReadsAsAModule() {
        java.lang.module.ModuleDescriptor module = java.lang.module.ModuleDescriptor.read(
                java.nio.ByteBuffer.wrap(OptifinePack.moduleDescriptor()));
        assertEquals("optiforge", module.name());
        assertTrue(module.isOpen());
    }

    @Test
    void noMappingTableShipsSoNoneIsPicked() {
        StringBuilder log = new StringBuilder();
        assertNull(OptifinePack.pickMapping("26.1", log));
        assertNull(OptifinePack.pickMapping("1.21", log));
        assertNull(OptifinePack.pickMapping(null, log));
        assertEquals("mapping table: not applicable (26.1 is unobfuscated)\n"
                + "mapping table: none available for 1.21\n"
                + "mapping table: none available for <unknown>\n", log.toString());
    }

    @Test
    void optifineJarIsFoundInOptiforgeOnly() throws Exception {
        StringBuilder log = new StringBuilder();
        Samples.writeZip(dir.resolve("optiforge/other.jar"), Map.of("a.txt", new byte[0]));
        Samples.writeZip(dir.resolve("mods/OptiFine_copy.jar"), Map.of("a.txt", new byte[0]));
        assertNull(OptifinePack.findOptifineJar(dir, dir.resolve("missing.jar").toString(), log));
        assertTrue(log.toString().contains("optiforge.optifine points at"), log::toString);
        assertTrue(log.toString().contains("ignoring other.jar (not an OptiFine jar)"), log::toString);
        assertTrue(log.toString().contains("WARNING: OptiFine_copy.jar is in mods/"), log::toString);

        Samples.writeZip(dir.resolve("optiforge/renamed.jar"), Map.of("srg/net/optifine/Config.class", new byte[0]));
        assertEquals(dir.resolve("optiforge/renamed.jar"), OptifinePack.findOptifineJar(dir, null, new StringBuilder()));
    }

    @Test
    void noBaseJarIsTakenWithoutAConfirmingClass() throws Exception {
        Path optifine = Samples.game(dir, "1.21", true);
        Path clientJar = Samples.forgeClientJar(dir, "1.21");
        Files.delete(Samples.vanilla(dir, "1.21"));
        StringBuilder log = new StringBuilder();
        assertNull(OptifinePack.findBaseJar(RuntimeInfo.offline("1.21", Samples.FORGE, dir), dir, optifine, null, log));
        assertTrue(log.toString().contains("base jar candidate rejected: " + clientJar), log::toString);
        assertTrue(log.toString().contains("could not find the vanilla client jar"), log::toString);
    }
}

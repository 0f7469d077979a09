package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RuntimeInfoTest {
    private final String command = System.getProperty("sun.java.command");

    @AfterEach
    void restore() {
        if (command != null) {
            System.setProperty("sun.java.command", command);
        }
        System.clearProperty("optiforge.mc");
        System.clearProperty("optiforge.forge");
    }

    private static RuntimeInfo launchedWith(String commandLine) {
        System.setProperty("sun.java.command", commandLine);
        return RuntimeInfo.fromLaunchArguments(Paths.get("fallback"));
    }

    @Test
    void argumentsParseInBothForms() {
        Map<String, String> args = RuntimeInfo.parseLaunchArguments("Main --gameDir /g --a=b=c --fml.mcVersion 1.21 --last");
        assertEquals("/g", args.get("gameDir"));
        assertEquals("b=c", args.get("a"));
        assertEquals("1.21", args.get("fml.mcVersion"));
        assertFalse(args.containsKey("last"));
        assertTrue(RuntimeInfo.parseLaunchArguments(null).isEmpty());
    }

    @Test
    void versionsComeFromFmlArgumentsThenTheVersionId() {
        RuntimeInfo fml = launchedWith("Main --fml.mcVersion 1.21 --fml.forgeVersion 51.0.33 --gameDir /games/a");
        assertEquals("1.21", fml.mcVersion);
        assertEquals(Paths.get("/games/a"), fml.gameDir);
        assertNull(fml.problem);

        RuntimeInfo forge = launchedWith("Main --version 1.20.1-forge-47.2.0");
        assertEquals("1.20.1", forge.mcVersion);
        assertEquals("47.2.0", forge.forgeVersion);
        assertEquals(Paths.get("fallback"), forge.gameDir);

        RuntimeInfo neo = launchedWith("Main --version neoforge-21.1.77");
        assertEquals("1.21.1", neo.mcVersion);
        assertEquals("21.1.77", neo.forgeVersion);

        // With the Forge version already given, the NeoForge id fills nothing.
        RuntimeInfo partial = launchedWith("Main --fml.forgeVersion 5 --version neoforge-21.1.77");
        assertEquals("", partial.mcVersion);
        assertNotNull(partial.problem);
    }

    @Test
    void propertiesOverrideAndClearTheProblem() {
        assertNotNull(launchedWith("Main").problem);
        System.setProperty("optiforge.mc", " 1.20 ");
        System.setProperty("optiforge.forge", "47");
        RuntimeInfo info = launchedWith("Main --fml.mcVersion 1.21");
        assertEquals("1.20", info.mcVersion);
        assertNull(info.problem);
        assertEquals("mc1.20-forge47", info.shortId());
    }
}

/*
 * Tests how a game version maps to an era number, the OptiForge artifact expected for it and the
 * Java release it needs, and that check writes a warning for each mismatch while returning whether
 * it found any.
 */
package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JarGuideTest {
    @Test
    void eraArtifactAndJavaFollowTheLine() {
        // The era is the minor number for 1.x versions and the major for the 26.1 scheme;
        // unparsable or null input gives 0.
        assertEquals(7, JarGuide.mcEra("1.7.10"));
        assertEquals(21, JarGuide.mcEra("1.21.4"));
        assertEquals(26, JarGuide.mcEra("26.1"));
        assertEquals(0, JarGuide.mcEra("abc"));
        assertEquals(0, JarGuide.mcEra(null));

        assertTrue(JarGuide.expectedArtifact("1.7.10").contains("legacy17"));
        assertTrue(JarGuide.expectedArtifact("1.12.2").contains("-legacy.jar"));
        assertTrue(JarGuide.expectedArtifact("1.16.5").contains("oldml"));
        assertTrue(JarGuide.expectedArtifact("1.20.1").startsWith("OptiForge-<ver>.jar"));
        // An unparsable version falls back to the default artifact name.
        assertTrue(JarGuide.expectedArtifact("abc").startsWith("OptiForge-<ver>.jar"));

        assertEquals("25", JarGuide.expectedJava("26.1"));
        assertEquals("21", JarGuide.expectedJava("1.21"));
        assertEquals("17", JarGuide.expectedJava("1.20.4"));
        assertEquals("8", JarGuide.expectedJava("1.16.5"));
    }

    @Test
    void checkWarnsOfEachMismatch() {
        StringBuilder out = new StringBuilder();
        // This jar is stamped for 1.21 and runs on Java 17.
        assertFalse(JarGuide.check(out, "jdk17", "1.21", 17));
        // A matching game line and Java release returns false and writes nothing.
        assertEquals("", out.toString());

        // A 1.16.5 game trips the game-line warning and names the oldml artifact that line
        // expects.
        assertTrue(JarGuide.check(out, "jdk17", "1.16.5", 17));
        assertTrue(out.toString().contains("built for Minecraft 1.21 but the game is 1.16.5"), out::toString);
        assertTrue(out.toString().contains("expects OptiForge-<ver>-oldml.jar"), out::toString);

        // The buffer is cleared so the next check's text is judged on its own.
        out.setLength(0);
        // A null game version still warns about Java, comparing the jar's target of 8 with the
        // runtime's own major release.
        assertTrue(JarGuide.check(out, "oldml", null, 8));
        assertTrue(out.toString().contains("targets Java 8 and the runtime is Java " + JarGuide.javaMajor()), out::toString);
    }
}

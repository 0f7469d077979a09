package obdatix.cn.optiforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ARETURN;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;

/** The service as the host runs it: the stand-in launcher on a sample game. */
class LaunchTest {
    @TempDir
    Path dir;

    @Test
    void withOptifinePatchesServesAndCaches() throws Exception {
        // game returns the pack jar's path, which is rewritten below with one more class before
        // the launch.
        Path optifine = Samples.game(dir, "1.21", true);
        // An own class naming a class of the installed Forge by its literal, which stays as it is.
        ClassNode own = Bytecode.node("net/optifine/ForgeProbe", "java/lang/Object");
        Bytecode.method(own, ACC_PUBLIC | ACC_STATIC, "hooks", "()Ljava/lang/Class;",
                new LdcInsnNode(Type.getObjectType("net/minecraftforge/common/ForgeHooks")), new InsnNode(ARETURN));
        // contents reads the jar into a map, the probe class is added under srg/, and writeZip
        // writes the whole jar again.
        Map<String, byte[]> entries = Samples.contents(optifine);
        entries.put("srg/net/optifine/ForgeProbe.class", Bytecode.bytes(own));
        Samples.writeZip(optifine, entries);
        String out = Samples.launch(dir, "1.21", null);
        // The expected lines cover the game class transform, the class locator and hook, the
        // injected module-read installer, the access transformers re-applied, and the loot failure
        // that the 26.1 test contrasts with.
        Samples.assertHas(out, "[Launcher] transformed net.minecraft.client.Minecraft (optiforge)",
                "[OptiForge] class locator hit: net.optifine.Config",
                "[OptiFine] Config.hook: net/minecraft/client/Minecraft.runTick",
                "[OptiForge] injected module-read installer running",
                "[OptiForge] module reads:",
                "[Game] resource assets/minecraft/optifine/renderer.properties -> jar:",
                "access transformers re-applied to 1 class(es): net.minecraft.client.Minecraft",
                "[Game] loot failed: java.lang.NullPointerException",
                "[Launcher] constructing @Mod optiforge.generated.GeneratedMod");
        Samples.assertHas(Files.readString(dir.resolve("optiforge/diagnose.txt")), "base jar: 1.21.jar", "module reads:");
        // The staged jar's name carries Diagnose.VERSION, so it follows the build's version.
        List<String> staged = Samples.entries(dir.resolve("mods/OptiForge-" + Diagnose.VERSION + "-classes.jar"));
        assertTrue(staged.containsAll(List.of("META-INF/mods.toml", "optiforge_icon.png", "pack.mcmeta",
                "net/optifine/Config.class", "assets/minecraft/optifine/renderer.properties",
                "assets/minecraft/optifine/ctm/default/glass.png", "optiforge/generated/Notice.class")), staged::toString);

        // No neutralised report appears on either run.
        assertFalse(out.contains("neutralised"), out);

        // The second launch over the same directory must hit the pack cache and still reach the
        // hook.
        String again = Samples.launch(dir, "1.21", null);
        Samples.assertHas(again, "pack cache hit", "[OptiFine] Config.hook");
        assertFalse(again.contains("neutralised"), again);
    }

    @Test
    void withoutOptifineTheNoticeReplacesTheTitleScreen() throws Exception {
        Samples.game(dir, "1.21", false);
        String out = Samples.launch(dir, "1.21", null);
        // Without the pack the title screen is followed by a confirmation screen, and the output
        // names the game's optiforge directory, which diagnose.txt also points to.
        Samples.assertHas(out, "NOT ACTIVE", "[Game] screen: TitleScreen", "[Game] screen: ConfirmScreen", dir.resolve("optiforge").toString());
        Samples.assertHas(Files.readString(dir.resolve("optiforge/diagnose.txt")), "put it in <game>/optiforge/");
        // The generated mod class is staged even when there is no pack.
        assertTrue(Samples.entries(dir.resolve("mods/OptiForge-" + Diagnose.VERSION + "-classes.jar"))
                .contains("optiforge/generated/GeneratedMod.class"));
    }

    @Test
    void onA26LineLootIsGuardedAndTheJarLineIsWarned() throws Exception {
        Samples.game(dir, "26.1", true);
        String out = Samples.launch(dir, "26.1", null);
        // On 26.1 the loot call returns its list instead of failing as on 1.21, and the jar's 1.21
        // stamp is warned about.
        Samples.assertHas(out, "[Game] loot: [minecraft:apple]", "built for Minecraft 1.21 but the game is 26.1");
    }

    @Test
    void deferredVoteLeavesTheClassAlone() throws Exception {
        Samples.game(dir, "1.21", true);
        // With deferVote set the transformer votes DEFER on the game class, so it is not patched
        // and its hook never prints.
        String out = Samples.launch(dir, "1.21", null, "-Doptiforge.deferVote=true");
        Samples.assertHas(out, "voted DEFER on net.minecraft.client.Minecraft");
        assertFalse(out.contains("[OptiFine] Config.hook"), out);
    }

    @Test
    void skippedClassesAreNotServedAndADebugClassIsPrinted() throws Exception {
        Samples.game(dir, "1.21", true);
        // skipClasses is given an internal name and reported in dotted form, while debugClass
        // takes a dotted name.
        String out = Samples.launch(dir, "1.21", null, "-Doptiforge.skipClasses=net/minecraft/CrashReport",
                "-Doptiforge.debugClass=net.minecraft.client.Minecraft");
        Samples.assertHas(out, "skipped (per -Doptiforge.skipClasses): net.minecraft.CrashReport",
                "[OptiForge] debug net.minecraft.client.Minecraft prepared=",
                "Config.hook: net/minecraft/client/Minecraft.runTick");
        // The skipped class is not served, so its hook line never appears.
        assertFalse(out.contains("Config.hook: net/minecraft/CrashReport"), out);
    }

    @Test
    void optifinesOwnServiceIsWarnedAbout() throws Exception {
        Samples.game(dir, "1.21", true);
        Path services = dir.resolve("other-service/META-INF/services");
        Files.createDirectories(services);
        // A service file naming OptifineOwnService is placed in a directory passed as launch's
        // third argument, so the launch must warn that this service is loaded too.
        Files.writeString(services.resolve("cpw.mods.modlauncher.api.ITransformationService"),
                OptifineOwnService.class.getName() + "\n");
        String out = Samples.launch(dir, "1.21", dir.resolve("other-service").toString());
        Samples.assertHas(out, "WARNING: OptiFine's own transformation service is also loaded");
    }

    @Test
    void aForgeClientJarListedFirstIsRejectedForTheVanillaJar() throws Exception {
        Samples.game(dir, "1.21", true);
        // A Forge client jar is created, and diagnose.txt must show it rejected as a base jar and
        // 1.21.jar confirmed by the CrashReport class.
        Path clientJar = Samples.forgeClientJar(dir, "1.21");
        Samples.launch(dir, "1.21", null);
        Samples.assertHas(Files.readString(dir.resolve("optiforge/diagnose.txt")),
                "base jar candidate rejected: " + clientJar,
                "base jar: 1.21.jar (confirmed by net/minecraft/CrashReport)");
    }
}

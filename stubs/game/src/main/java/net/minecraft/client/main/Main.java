// Stand-in for the Minecraft client's launch target: starts the client, runs one tick, builds a
// crash report, asks Forge for loot, shows the title screen, runs the tasks handed to the client
// each frame and stops after a few seconds.
// Built into the sample's vanilla jar.
package net.minecraft.client.main;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.common.ForgeHooks;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("[Game] client starting");
        Minecraft minecraft = new Minecraft();
        minecraft.runTick();
        String report = CrashReport.m_127521_(new IllegalStateException("sample"), "Sample report").m_127526_();
        System.out.println("[Game] crash report: " + report.replace('\n', '|'));
        String resource = "assets/minecraft/optifine/renderer.properties";
        System.out.println("[Game] resource " + resource + " -> " + Main.class.getClassLoader().getResource(resource));
        try {
            ObjectArrayList<String> loot = ForgeHooks.modifyLoot("minecraft:chests/sample",
                    ObjectArrayList.of("minecraft:apple"), null);
            System.out.println("[Game] loot: " + loot);
        } catch (RuntimeException e) {
            System.out.println("[Game] loot failed: " + e);
        }
        Screen title = new TitleScreen();
        minecraft.setScreen(title);
        for (int i = 0; i < 30 && minecraft.getScreen() == title; i++) {
            Thread.sleep(100L);
            minecraft.runTasks();
        }
        System.out.println("[Game] client stopping");
    }
}

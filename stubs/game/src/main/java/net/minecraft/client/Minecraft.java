// Stand-in for the Minecraft client singleton: the instance, its current screen and one tick.
// Built into the sample's vanilla jar.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;
    private Screen screen;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        System.out.println("[Game] screen: " + screen.describe());
    }

    public void runTick() {
        System.out.println("[Game] tick");
    }
}

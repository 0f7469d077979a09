// Stand-in for the Minecraft client's screen base class. Built into the sample's vanilla jar.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** The screen as the sample game prints it: its kind and its text. */
    public String describe() {
        return getClass().getSimpleName() + " \"" + title.getString() + "\"";
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** Host side: the tooltip text. */
    public Component message() {
        return message;
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.key = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Host side: a press of that key, counted on every mapping bound to it. */
    public static void click(int keyCode) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.type == InputConstants.Type.KEYSYM && mapping.key == keyCode) {
                    mapping.clickCount++;
                }
            }
        }
    }

    public boolean matches(int keyCode, int scanCode) {
        // Vanilla tests the scan code only when keyCode is unknown, otherwise keyCode on KEYSYM
        // mappings; this stub chooses by the mapping's type.
        return type == InputConstants.Type.KEYSYM ? key == keyCode : key == scanCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}

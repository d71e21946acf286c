// Stand-in for Mojang Blaze3D written for the TRS mod; not the real code.
package com.mojang.blaze3d.platform;

import java.util.Locale;

/** GLFW key codes as compile-time constants. */
public class InputConstants {
    /**
     * This stub declares only the keys the host uses, while Minecraft's class has a constant for
     * every GLFW key.
     */
    public static final int KEY_SPACE = 32;
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_A = 65;
    public static final int KEY_E = 69;
    public static final int KEY_G = 71;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_NUMPAD1 = 321;
    public static final int KEY_NUMPAD2 = 322;
    public static final int KEY_NUMPAD3 = 323;
    public static final int KEY_NUMPAD4 = 324;

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    /**
     * Host side: key code for a typed name: a letter or digit ("G", "1"), "NUMPAD1".."NUMPAD9", or one of
     * ESCAPE/ESC, ENTER/RETURN, SPACE, TAB, BACKSPACE, DELETE, LEFT, RIGHT, UP, DOWN, HOME, END.
     * Returns -1 for an unknown name.
     */
    public static int keyCode(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.length() == 1 && (Character.isLetter(key.charAt(0)) || Character.isDigit(key.charAt(0)))) {
            return key.charAt(0);
        }
        if (key.matches("NUMPAD[0-9]")) {
            return 320 + (key.charAt(6) - '0');
        }
        return switch (key) {
            case "ESCAPE", "ESC" -> KEY_ESCAPE;
            case "ENTER", "RETURN" -> KEY_RETURN;
            case "SPACE" -> KEY_SPACE;
            case "TAB" -> KEY_TAB;
            case "BACKSPACE" -> KEY_BACKSPACE;
            case "DELETE" -> KEY_DELETE;
            case "LEFT" -> KEY_LEFT;
            case "RIGHT" -> KEY_RIGHT;
            case "UP" -> KEY_UP;
            case "DOWN" -> KEY_DOWN;
            case "HOME" -> KEY_HOME;
            case "END" -> KEY_END;
            default -> -1;
        };
    }
}

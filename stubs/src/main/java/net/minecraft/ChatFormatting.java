// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft;

/** Text formatting codes; styling is not shown by the stand-in host. */
public enum ChatFormatting {
    GRAY('7');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public char getChar() {
        return code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}

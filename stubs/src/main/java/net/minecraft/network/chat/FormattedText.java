// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.network.chat;

/** Text that can be shown; getString() is its plain text. */
public interface FormattedText {
    String getString();
}

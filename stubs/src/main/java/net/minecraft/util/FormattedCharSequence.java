// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.util;

/** A line of text laid out for drawing; the stand-in keeps just its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** Host helper: the plain text of this sequence. */
    String getText();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}

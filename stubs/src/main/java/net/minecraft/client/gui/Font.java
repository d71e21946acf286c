// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 px wide, lines are 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getText());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word too long is cut). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() <= maxChars) {
                    line.append(' ').append(word);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                while (word.length() > maxChars) {
                    lines.add(FormattedCharSequence.forward(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }
}

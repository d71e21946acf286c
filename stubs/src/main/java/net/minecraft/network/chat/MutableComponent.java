// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * A literal or translatable text. getString() translates through Language at call time and fills
 * %s/%d/%1$s arguments (Components become their text); a format error leaves the translated text raw.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent ofTranslation(String key, Object[] args) {
        return new MutableComponent(null, key, args.clone());
    }

    /** Styling is not shown by the stand-in host, so the text stays as it is. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        if (key == null) {
            return literal;
        }
        String format = Language.getInstance().getOrDefault(key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            return String.format(Locale.ROOT, format, values);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}

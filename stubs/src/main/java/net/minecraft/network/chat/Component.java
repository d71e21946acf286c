// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.network.chat;

/** Chat/UI text: a literal string or a translation key with arguments (see MutableComponent). */
public interface Component extends FormattedText {
    @Override
    String getString();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslation(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslation(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}

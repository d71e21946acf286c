// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry entry (Reference) or a bare value (Direct). */
public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** The holder a registry keeps for one of its entries. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return owner.isInTag(tag, value);
        }

        @Override
        public String toString() {
            return "Reference{" + key.location() + "}";
        }
    }
}

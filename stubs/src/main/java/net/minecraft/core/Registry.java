// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Read side of a registry; MappedRegistry is the writable implementation. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry, or null (a DefaultedRegistry returns its default instead). */
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Holder<T> wrapAsHolder(T value);

    /** Empty for a tag that was never bound. */
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
}

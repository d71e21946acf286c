// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** MappedRegistry whose unknown ids map to the default entry and unknown values to the default id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(ResourceLocation defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}

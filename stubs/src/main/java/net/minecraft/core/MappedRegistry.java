// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry filled by the host: register(id, value) and bindTag/bindTagIds. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new LinkedHashMap<>();
    private final Map<TagKey<T>, List<ResourceLocation>> tagIds = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * No freeze check: the game's registry rejects register once frozen, while this one takes
     * entries at any time.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    /** Binds a tag to the given entries (replaces an earlier binding). */
    public void bindTag(TagKey<T> tag, List<T> values) {
        tags.put(tag, List.copyOf(values));
    }

    /** Binds a tag to entry ids, looked up when the tag is read (ids not registered are skipped). */
    public void bindTagIds(TagKey<T> tag, List<ResourceLocation> ids) {
        tagIds.put(tag, List.copyOf(ids));
    }

    private List<T> tagValues(TagKey<T> tag) {
        List<T> values = tags.get(tag);
        if (values != null) {
            return values;
        }
        List<ResourceLocation> ids = tagIds.get(tag);
        if (ids == null) {
            return null;
        }
        List<T> resolved = new ArrayList<>();
        for (ResourceLocation id : ids) {
            Holder.Reference<T> holder = byId.get(id);
            if (holder != null) {
                resolved.add(holder.value());
            }
        }
        return resolved;
    }

    boolean isInTag(TagKey<T> tag, T value) {
        List<T> values = tagValues(tag);
        if (values == null) {
            return false;
        }
        for (T entry : values) {
            if (entry == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<T> values = tagValues(tag);
        if (values == null) {
            return Optional.empty();
        }
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : values) {
            holders.add(wrapAsHolder(value));
        }
        return Optional.of(new HolderSet.Named<>(tag, holders));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * An item, a count and the stack's data components. Components are kept by id ("minecraft:custom_name"):
 * custom_name as a Component, any other component as the JSON it was read from.
 */
public final class ItemStack {
    private static final String CUSTOM_NAME_ID = "minecraft:custom_name";

    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    /** {"id": "...", "count": n, "components": {...}} over JSON (JsonOps or RegistryOps over it). */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            // The game's codec works over any DynamicOps, NBT included; this one gives an error
            // for anything not over JSON.
            if (!isJson(ops)) {
                return DataResult.error(() -> "ItemStack codec supports JSON only");
            }
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty ItemStack not allowed");
            }
            return DataResult.success((T) stack.toJson());
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!isJson(ops) || !(input instanceof JsonElement json) || !json.isJsonObject()) {
                return DataResult.error(() -> "Not a JSON object: " + input);
            }
            try {
                return DataResult.success(fromJson(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    /** A list of non-empty stacks: the count, then each stack as its saved CompoundTag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public List<ItemStack> decode(RegistryFriendlyByteBuf buf) {
            int size = VarInt.read(buf);
            List<ItemStack> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(parseOptional(null, ByteBufCodecs.COMPOUND_TAG.decode(buf)));
            }
            return list;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, List<ItemStack> list) {
            // The game's list codec accepts empty stacks and writes each as count, item id and
            // component patch; this one throws on an empty stack and writes saved tags.
            VarInt.write(buf, list.size());
            for (ItemStack stack : list) {
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) stack.save(null));
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<String, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // A max_stack_size component set on the stack is ignored here; the game reads the limit
        // from the stack's own components.
        return getItem().getDefaultMaxStackSize();
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        Item self = getItem();
        return BuiltInRegistries.ITEM.getTag(tag).map(set -> {
            for (Holder<Item> holder : set) {
                if (holder.value() == self) {
                    return true;
                }
            }
            return false;
        }).orElse(false);
    }

    /** NeoForge: asks the item (fishing rods can cast). */
    public boolean canPerformAction(ItemAbility ability) {
        return !isEmpty() && item.canPerformAction(this, ability);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // For a component read from data, other than custom_name, this gives the stored
        // JsonElement, not a typed value as in the game.
        return (T) components.get(componentId(type));
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        String id = componentId(type);
        return (T) (value == null ? components.remove(id) : components.put(id, value));
    }

    /** The custom name if one is set, else the item's translated name. */
    public Component getHoverName() {
        Object name = components.get(CUSTOM_NAME_ID);
        return name instanceof Component component ? component : getItem().getName(this);
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(new LinkedHashMap<>(components));
    }

    public void applyComponents(DataComponentPatch patch) {
        components.putAll(patch.entries());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Components are compared as JSON, with a name as its plain text, so names that differ
        // only in style count as the same; the game compares the typed components.
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || componentsJson(a).equals(componentsJson(b)));
    }

    /** Saves a non-empty stack as {id, count, components}; components are kept as JSON text. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        JsonObject json = componentsJson(this);
        if (json.size() > 0) {
            CompoundTag saved = new CompoundTag();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                saved.put(entry.getKey(), StringTag.valueOf(entry.getValue().toString()));
            }
            tag.put("components", saved);
        }
        return tag;
    }

    /** An empty CompoundTag for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    /** EMPTY for an empty tag, an unknown item or bad data. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return EMPTY;
        }
        try {
            JsonObject json = new JsonObject();
            json.addProperty("id", tag.getString("id"));
            json.addProperty("count", tag.contains("count", Tag.TAG_INT) ? tag.getInt("count") : 1);
            if (tag.contains("components", Tag.TAG_COMPOUND)) {
                CompoundTag saved = tag.getCompound("components");
                JsonObject components = new JsonObject();
                for (String key : saved.getAllKeys()) {
                    components.add(key, JsonParser.parseString(saved.getString(key)));
                }
                json.add("components", components);
            }
            return fromJson(json);
        } catch (RuntimeException e) {
            return EMPTY;
        }
    }

    private JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
        json.addProperty("count", count);
        JsonObject components = componentsJson(this);
        if (components.size() > 0) {
            json.add("components", components);
        }
        return json;
    }

    private static ItemStack fromJson(JsonObject json) {
        ResourceLocation id = ResourceLocation.parse(json.get("id").getAsString());
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            throw new IllegalArgumentException("Unknown or empty item: " + id);
        }
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        if (count < 1 || count > 99) {
            throw new IllegalArgumentException("Count out of range [1-99]: " + count);
        }
        ItemStack stack = new ItemStack(item, count);
        if (json.has("components")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("components").entrySet()) {
                String key = ResourceLocation.parse(entry.getKey()).toString();
                JsonElement value = entry.getValue();
                if (key.equals(CUSTOM_NAME_ID)) {
                    // A JSON string becomes the literal name; an object or array is not read as a
                    // text component as in the game, and its JSON text itself becomes the name.
                    stack.components.put(key, Component.literal(value.isJsonPrimitive() ? value.getAsString() : value.toString()));
                } else {
                    // Any id is kept with its JSON as given; the game rejects an unknown component
                    // type or a value its codec cannot read.
                    stack.components.put(key, value.deepCopy());
                }
            }
        }
        return stack;
    }

    private static JsonObject componentsJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> entry : stack.components.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Component component) {
                json.add(entry.getKey(), new JsonPrimitive(component.getString()));
            } else if (value instanceof JsonElement element) {
                json.add(entry.getKey(), element.deepCopy());
            } else {
                json.add(entry.getKey(), new JsonPrimitive(String.valueOf(value)));
            }
        }
        return json;
    }

    /** A component type's registry id, e.g. "minecraft:custom_name". */
    private static String componentId(DataComponentType<?> type) {
        return type.toString();
    }

    private static boolean isJson(DynamicOps<?> ops) {
        DynamicOps<?> base = ops instanceof RegistryOps<?> registryOps ? registryOps.delegate() : ops;
        return base instanceof JsonOps;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

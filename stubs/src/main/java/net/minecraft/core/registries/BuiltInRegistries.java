// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The game's static registries. Each is a MappedRegistry (ITEM a DefaultedMappedRegistry whose default
 * is minecraft:air); the vanilla entries are registered by Items, MobEffects, SoundEvents and DataComponents.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these five registries exist here, so byKey returns null for the game's other
     * registries, such as blocks or entity types.
     */
    public static final DefaultedRegistry<Item> ITEM =
            add(new DefaultedMappedRegistry<>(ResourceLocation.withDefaultNamespace("air"), Registries.ITEM));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));

    static {
        ((MappedRegistry<Item>) ITEM).bindTagIds(ItemTags.FISHES, List.of(
                ResourceLocation.withDefaultNamespace("cod"),
                ResourceLocation.withDefaultNamespace("salmon"),
                ResourceLocation.withDefaultNamespace("pufferfish"),
                ResourceLocation.withDefaultNamespace("tropical_fish")));
        // In the game item tags come from data packs when the server loads; here minecraft:fishes
        // is bound in code above.
        DataComponents.bootstrap();
        Items.bootstrap();
        MobEffects.bootstrap();
        SoundEvents.bootstrap();
    }

    private BuiltInRegistries() {
    }

    private static <T, R extends Registry<T>> R add(R registry) {
        BY_KEY.put(registry.key(), registry);
        return registry;
    }

    /** Host lookup for DeferredRegister.create(ResourceKey, modid): the registry with that key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        return BY_KEY.get(key);
    }
}

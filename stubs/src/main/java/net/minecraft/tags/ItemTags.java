// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /** Bound in BuiltInRegistries to cod, salmon, pufferfish and tropical_fish. */
    public static final TagKey<Item> FISHES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("fishes"));

    private ItemTags() {
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Statistics are not counted in the stand-in; awarding one is a no-op. */
public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final ResourceLocation FISH_CAUGHT = ResourceLocation.fromNamespaceAndPath("minecraft", "fish_caught");

    private Stats() {
    }
}

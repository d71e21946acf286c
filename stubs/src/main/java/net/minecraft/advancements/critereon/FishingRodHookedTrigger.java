// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.advancements.critereon;

import java.util.Collection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

/** Advancement trigger: a no-op here. */
public class FishingRodHookedTrigger {
    public void trigger(ServerPlayer player, ItemStack rod, FishingHook hook, Collection<ItemStack> items) {
    }
}

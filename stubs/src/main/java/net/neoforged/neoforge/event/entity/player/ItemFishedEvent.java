// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before the catch is handed out; when canceled the host gives nothing. */
public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final NonNullList<ItemStack> drops = NonNullList.create();
    private final FishingHook hook;

    public ItemFishedEvent(Player player, List<ItemStack> stacks, FishingHook hook) {
        super(player);
        this.drops.addAll(stacks);
        this.hook = hook;
    }

    public NonNullList<ItemStack> getDrops() {
        return drops;
    }

    public FishingHook getHookEntity() {
        return hook;
    }
}

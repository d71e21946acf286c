// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    /** Right click with the item; by default nothing happens. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** "item.<namespace>.<path>" from the item's registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        // Slashes in the path stay as they are here; the game turns them into dots, so
        // "minecraft:a/b" gives "item.minecraft.a.b".
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** NeoForge: whether a stack of this item can do the given action (fishing rods cast). */
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return false;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}

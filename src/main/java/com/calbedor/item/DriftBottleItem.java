/*
 * Arming a River God call happens only on the server: the client just reports success, while the
 * server asks RiverGodManager.armBottleCall for a question id. A negative id refuses the use. Any
 * other id costs one bottle from a stack of up to 16, is counted in the item-used statistic, and
 * becomes the omen text shown through RiverGodDialogue.bottleOmenKey. That returned id is the only
 * link between arming the call and the message the player sees.
 */
package com.calbedor.item;

import com.calbedor.rivergod.RiverGodDialogue;
import com.calbedor.rivergod.RiverGodManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A bottle that calls the River God. Right-clicking arms a River God call
 * for the player and shows the omen for the chosen question. Outside
 * creative mode the bottle is consumed and an empty glass bottle is
 * handed back (or dropped if the inventory is full).
 */
public final class DriftBottleItem extends Item {
    public DriftBottleItem() {
        super(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.translatable("tooltip.trs.drift_bottle").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client answers at once and never touches the manager, so the client is not the place
        // to keep call state.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            int questionId = RiverGodManager.armBottleCall(serverPlayer);
            // A negative id is how armBottleCall signals that it did not arm a call. The bottle is
            // kept, the use fails, and the refusal appears above the hotbar because the flag is
            // true.
            if (questionId < 0) {
                serverPlayer.displayClientMessage(
                        Component.translatable("message.trs.river_god.bottle_already_armed"),
                        true
                );
                return InteractionResultHolder.fail(stack);
            }
            // instabuild is the creative-mode ability flag, so creative players keep the bottle
            // and get no glass bottle back.
            if (!serverPlayer.getAbilities().instabuild) {
                stack.shrink(1);
                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                // Inventory.add returns false when the glass bottle cannot fit, and the bottle is
                // then dropped at the player's feet instead of being lost.
                if (!serverPlayer.getInventory().add(bottle)) {
                    serverPlayer.drop(bottle, false);
                }
            }
            serverPlayer.awardStat(Stats.ITEM_USED.get(this));
            serverPlayer.displayClientMessage(
                    Component.translatable(
                            "message.trs.river_god.bottle_armed",
                            Component.translatable(RiverGodDialogue.bottleOmenKey(questionId))
                    ),
                    true
            );
            // On the server, sidedSuccess with false gives CONSUME, which matches the success the
            // client already reported.
            return InteractionResultHolder.sidedSuccess(stack, false);
        }
        // Reached only when a server-side player is not a ServerPlayer; the use passes so other
        // handling can run.
        return InteractionResultHolder.pass(stack);
    }
}

/*
 * Defines a voucher item whose type and level are fixed when it is constructed; only the SPIN type
 * reacts to hover text or right clicks, and the other types pass every use. A server-side right
 * click asks NetworkHandler.redeemLegacySpinVoucher how many spins it converted. The stack is
 * reduced by one only when that count is positive, and an overlay message reports the outcome
 * either way.
 */
package com.calbedor.item;

import com.calbedor.network.NetworkHandler;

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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Observe, redeem and legacy spin vouchers.
 *
 * Only spin vouchers react to right clicks: one legacy voucher is converted
 * through the network handler, and the item stack is left unchanged when
 * nothing could be added.
 */
public class TidalVoucherItem extends Item {

    public enum VoucherType {
        OBSERVE,
        REDEEM,
        SPIN
    }

    private final VoucherType voucherType;
    /**
     * Voucher tier given at construction; inside use the name level refers to the world parameter
     * instead, so this field would have to be read as this.level there.
     */
    private final int level;

    public TidalVoucherItem(VoucherType voucherType, int level) {
        super(new Item.Properties());
        this.voucherType = voucherType;
        this.level = level;
    }

    public VoucherType getVoucherType() {
        return voucherType;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag advanced) {
        if (voucherType == VoucherType.SPIN) {
            tooltip.add(Component.translatable("tooltip.trs.spin_voucher.legacy")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (voucherType != VoucherType.SPIN) {
            return InteractionResultHolder.pass(stack);
        }

        // The client only reports success so the use is acknowledged locally; the conversion and
        // the stack change happen on the server alone.
        if (level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.pass(stack);
        }

        int redeemed = NetworkHandler.redeemLegacySpinVoucher(serverPlayer);
        if (redeemed <= 0) {
            // Failed conversions deliberately leave the legacy item untouched.
            serverPlayer.displayClientMessage(
                    Component.translatable("message.trs.spin_voucher.full"), true);
            return InteractionResultHolder.fail(stack);
        }

        // Players with instabuild, as in creative mode, keep the voucher; every other player loses
        // exactly one from the held stack.
        if (!serverPlayer.getAbilities().instabuild) {
            stack.shrink(1);
        }
        serverPlayer.awardStat(Stats.ITEM_USED.get(this));
        serverPlayer.displayClientMessage(
                Component.translatable("message.trs.spin_voucher.converted", redeemed), true);

        return InteractionResultHolder.sidedSuccess(stack, false);
    }
}

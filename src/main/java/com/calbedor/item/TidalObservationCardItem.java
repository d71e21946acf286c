package com.calbedor.item;

import com.calbedor.data.PlayerTidalData;
import com.calbedor.data.TidalManager;
import com.calbedor.network.CloseScreenPayload;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tide observation card.
 *
 * A normal right click sends an interaction request to the server.
 *
 * Shift + right click attempts a forced tide refresh, but only if manual refresh
 * is enabled for the player. After a successful refresh the player data is saved,
 * an open screen is closed and the player is notified.
 */
public class TidalObservationCardItem extends Item {

    public TidalObservationCardItem() {
        super(new Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level.isClientSide) {
            if (!player.isShiftKeyDown()) {
                PacketDistributor.sendToServer(
                        new InteractCardPayload(0, 0, 0));
            }
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.sidedSuccess(stack, false);
        }

        PlayerTidalData data = NetworkHandler.getOrCreateData(serverPlayer);

        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.sidedSuccess(stack, false);
        }

        if (!data.manualRefreshEnabled) {
            return InteractionResultHolder.fail(stack);
        }

        // Manual refresh is enabled; try the forced refresh.
        if (TidalManager.forceRefresh(serverPlayer, data)) {
            NetworkHandler.savePlayerData(serverPlayer, data);
            // Close the open screen so the player reopens it with the refreshed cards.
            PacketDistributor.sendToPlayer(
                    serverPlayer, new CloseScreenPayload());
            NetworkHandler.sendForcedRefreshMessage(serverPlayer);
        }

        return InteractionResultHolder.sidedSuccess(stack, false);
    }
}

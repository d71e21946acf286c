/*
 * Gives a player one tidal observation card at most once, recording the grant as a flag in the
 * player's persistent data so later calls return false.
 */
package com.calbedor.data;

import com.calbedor.config.TrsSetConfig;
import com.calbedor.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class StarterCardManager {
    public static final String PERSISTENT_KEY = "trs_received_starter_card";

    private StarterCardManager() {
    }

    public static boolean ensureStarterCard(ServerPlayer player) {
        if (!TrsSetConfig.grantStarterCardOnFirstJoin()) {
            return false;
        }
        var data = player.getPersistentData();
        if (data.getBoolean(PERSISTENT_KEY)) {
            return false;
        }
        // A card already held counts as the grant, so the flag is set without adding another.
        if (PlayerInventoryAccess.hasObservationCard(player)) {
            data.putBoolean(PERSISTENT_KEY, true);
            return false;
        }

        ItemStack starterCard = ModItems.TIDAL_OBSERVATION_CARD.get().getDefaultInstance();
        boolean added = player.getInventory().add(starterCard);
        // With a full inventory the card drops at the player's position, and it still counts as
        // granted.
        if (!added) {
            player.spawnAtLocation(starterCard);
        }
        data.putBoolean(PERSISTENT_KEY, true);
        return true;
    }
}

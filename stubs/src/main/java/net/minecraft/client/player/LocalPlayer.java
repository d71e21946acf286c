// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The client-side player. Client and server run in one process, so it shares the server player's
 * inventory and abilities (what the game keeps in sync over the network) and knows its ServerPlayer.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(new ClientLevel(serverPlayer.level()), serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        this.inventory = serverPlayer.getInventory();
        this.abilities = serverPlayer.getAbilities();
        this.containerMenu = serverPlayer.inventoryMenu;
    }

    /** Host side: the server player this client player stands for. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }
}

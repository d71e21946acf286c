// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/** The server: one level (the overworld), the player list and the loot tables. */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this);
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return Level.OVERWORLD.equals(key) ? overworld : null;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    /** Host: one server tick. */
    public void tick() {
        overworld.tick();
    }
}

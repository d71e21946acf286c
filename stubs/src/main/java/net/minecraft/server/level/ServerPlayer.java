// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Game mode and permission level are plain fields set by the host here. setGameMode changes
 * abilities, but unlike Minecraft, spectator mode does not switch flying on.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    /** Prints "[chat] text". */
    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output instead of sending a message packet to a client.
        System.out.println("[chat] " + message.getString());
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Host setter: 4 for an operator, 0 for a plain player. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    /** Creative gives instabuild and flight; survival takes them away. */
    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        boolean creative = gameMode == GameType.CREATIVE;
        abilities.instabuild = creative;
        abilities.mayfly = creative || gameMode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
        abilities.mayBuild = gameMode == GameType.SURVIVAL || creative;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, permissionLevel, getGameProfile().getName());
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}

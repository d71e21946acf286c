// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the entity (may be null), the server, a permission level and a display name. */
public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel, String textName) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public String getTextName() {
        return textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    /** Prints [feedback] <text>; the single player also gets it when it broadcasts to ops. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("[feedback] " + message.get().getString());
    }

    /** Prints [error] <text>. */
    public void sendFailure(Component message) {
        System.out.println("[error] " + message.getString());
    }
}

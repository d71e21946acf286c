// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Host setter. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Host: one server tick moves both clocks on. */
    public void tick() {
        dayTime++;
        gameTime++;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}

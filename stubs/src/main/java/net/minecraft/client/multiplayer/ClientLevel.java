// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

/** The client's view of a server level: same clock, client side. */
public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    @Override
    public long getDayTime() {
        return serverLevel.getDayTime();
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public int getMoonPhase() {
        return serverLevel.getMoonPhase();
    }

    @Override
    public RegistryAccess registryAccess() {
        return serverLevel.registryAccess();
    }
}

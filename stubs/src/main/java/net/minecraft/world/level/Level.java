// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A level is only a clock, a random source and a side here: no blocks, no entities. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected long dayTime;
    protected long gameTime;

    public Level(boolean clientSide) {
        this.isClientSide = clientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public long getDayTime() {
        return dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Moon phase 0-7, one phase per 24000-tick day. */
    public int getMoonPhase() {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }
}

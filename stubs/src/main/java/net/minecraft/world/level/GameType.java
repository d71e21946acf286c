// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}

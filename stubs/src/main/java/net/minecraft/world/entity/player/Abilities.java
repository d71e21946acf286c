// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    /** Creative mode: no costs, blocks break at once. */
    public boolean instabuild;
    public boolean mayBuild = true;
}

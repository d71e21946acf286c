// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}

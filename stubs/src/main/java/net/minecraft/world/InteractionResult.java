// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}

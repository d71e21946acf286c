// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
}

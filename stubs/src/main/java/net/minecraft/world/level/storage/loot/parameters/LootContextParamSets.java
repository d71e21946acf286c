// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet();

    private LootContextParamSets() {
    }
}

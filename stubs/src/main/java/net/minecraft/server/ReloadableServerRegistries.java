// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** Holds the loot tables; only the fishing table has entries in the stand-in. */
    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return BuiltInLootTables.FISHING.equals(key) ? LootTable.FISHING_STAND_IN : LootTable.EMPTY;
        }
    }
}

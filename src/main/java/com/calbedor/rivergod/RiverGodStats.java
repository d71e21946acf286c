/*
 * Keeps per-player river-god counters as longs inside one compound tag stored under a fixed key in
 * the player's persistent data. increment reads a counter, adds one and writes the compound back,
 * snapshot reads all fourteen counters into a record, and copyFrom moves the whole compound from
 * one player object to another.
 */
package com.calbedor.rivergod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RiverGodStats {
    public static final String ENCOUNTERS = "encounters";
    public static final String NATURAL = "natural";
    public static final String BOTTLE = "bottle";
    public static final String FORCED = "forced";
    public static final String BOTTLES_CAUGHT = "bottles_caught";
    public static final String BOTTLES_USED = "bottles_used";
    public static final String SAFE = "safe";
    public static final String SATISFIED = "satisfied";
    public static final String REJECTED = "rejected";
    public static final String BLESSING = "blessing";
    public static final String BOUNTY = "bounty";
    public static final String GIFT = "gift";
    public static final String MISFORTUNE = "misfortune";
    public static final String CONFISCATED = "confiscated";

    /**
     * All counters sit under this one key, so renaming it hides any counts already saved.
     */
    private static final String DATA_KEY = "trs_river_god_stats";

    private RiverGodStats() {
    }

    public static void increment(ServerPlayer player, String key) {
        CompoundTag root = player.getPersistentData();
        // getCompound yields an empty compound when the key is absent, so a first increment reads
        // 0 and stores 1.
        CompoundTag stats = root.getCompound(DATA_KEY);
        stats.putLong(key, stats.getLong(key) + 1L);
        // Writing the compound back is what attaches a newly created empty compound to the player
        // data.
        root.put(DATA_KEY, stats);
    }

    public static Snapshot snapshot(ServerPlayer player) {
        // Counters that were never incremented read as 0.
        CompoundTag stats = player.getPersistentData().getCompound(DATA_KEY);
        return new Snapshot(
                stats.getLong(ENCOUNTERS),
                stats.getLong(NATURAL),
                stats.getLong(BOTTLE),
                stats.getLong(FORCED),
                stats.getLong(BOTTLES_CAUGHT),
                stats.getLong(BOTTLES_USED),
                stats.getLong(SAFE),
                stats.getLong(SATISFIED),
                stats.getLong(REJECTED),
                stats.getLong(BLESSING),
                stats.getLong(BOUNTY),
                stats.getLong(GIFT),
                stats.getLong(MISFORTUNE),
                stats.getLong(CONFISCATED));
    }

    public static void copyFrom(Player original, ServerPlayer player) {
        CompoundTag source = original.getPersistentData();
        // When the source has no stats, the target's data is left untouched.
        if (source.contains(DATA_KEY)) {
            // copy() keeps the two players from sharing one mutable tag.
            player.getPersistentData().put(DATA_KEY, source.getCompound(DATA_KEY).copy());
        }
    }

    /**
     * Fields follow the argument order in snapshot, so a new counter needs a constant, an argument
     * and a field in matching positions.
     */
    public record Snapshot(
            long encounters,
            long natural,
            long bottle,
            long forced,
            long bottlesCaught,
            long bottlesUsed,
            long safe,
            long satisfied,
            long rejected,
            long blessing,
            long bounty,
            long gift,
            long misfortune,
            long confiscated) {
    }
}

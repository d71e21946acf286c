/*
 * Keeps per-player tallies of four card actions in memory and appends each action as a
 * comma-separated row to observations.csv in the folder given to init. init rebuilds the tallies
 * by replaying the rows already in that file, so counts carry over between runs. Each record*
 * method goes through record, which bumps the tally and then appends a row, writing the header
 * first if the file is absent. The counts map and the file path are static state guarded by the
 * class lock; count takes no lock itself, and its two callers, init and record, both hold it.
 * Before init has set the path, record still counts but writes nothing.
 */
package com.calbedor.data;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Per-player action counts and the observation-record file (observations.csv in the config folder). */
public final class TidalAnalytics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String HEADER = "time,player_uuid,player_name,action,card,level,item,count,price,hand";
    /**
     * Position in this list is the slot in each player's int[]; Stats reads slots 0 to 3 by
     * position, so reordering the list relabels the counts.
     */
    private static final List<String> ACTIONS = List.of("observe", "redeem", "abandon", "spin");
    /**
     * Each array has ACTIONS.size() slots and is created on a player's first counted action.
     */
    private static final Map<UUID, int[]> counts = new HashMap<>();
    private static Path observationsFile;

    public static final class Stats {
        public final String playerName;
        public final int observe;
        public final int redeem;
        public final int abandon;
        public final int spin;

        private Stats(String playerName, int[] counts) {
            this.playerName = playerName;
            this.observe = counts[0];
            this.redeem = counts[1];
            this.abandon = counts[2];
            this.spin = counts[3];
        }
    }

    private TidalAnalytics() {
    }

    public static synchronized void init(Path configDir) {
        observationsFile = configDir.resolve("observations.csv");
        // Cleared so that a second init replays the file from scratch instead of adding onto
        // earlier counts; with no file, every player reads as zeros.
        counts.clear();
        if (!Files.exists(observationsFile)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(observationsFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an abandon row ending in ",," still
                // splits into ten parts; only column 1 (UUID) and column 3 (action) are used.
                String[] parts = line.split(",", -1);
                if (parts.length < 4 || HEADER.equals(line)) {
                    continue;
                }

                try {
                    // A malformed UUID throws IllegalArgumentException and that row is skipped; a
                    // row whose action is not in ACTIONS is ignored by count.
                    count(UUID.fromString(parts[1]), parts[3]);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            // Rows read before the failure stay counted, so the tallies can be partial.
            LOGGER.warn("Failed to read {}", observationsFile, e);
        }
    }

    public static void recordObserve(ServerPlayer player, int cardIndex, int level, ItemStack item, int count, int price) {
        record(player, "observe", cardIndex, level, item, count, Integer.toString(price), "");
    }

    public static void recordRedeem(ServerPlayer player, int cardIndex, int level, ItemStack reward, int count, int price) {
        record(player, "redeem", cardIndex, level, reward, count, Integer.toString(price), "");
    }

    public static void recordAbandon(ServerPlayer player, int cardIndex, int level, ItemStack compensation, int count) {
        record(player, "abandon", cardIndex, level, compensation, count, "", "");
    }

    public static void recordSpin(ServerPlayer player, int cardIndex, int level, ItemStack reward, int count, int hand) {
        record(player, "spin", cardIndex, level, reward, count, "", Integer.toString(hand));
    }

    public static synchronized Stats getStats(ServerPlayer player) {
        // The default array is not put into the map, so asking for an unseen player's stats adds
        // no entry.
        int[] playerCounts = counts.getOrDefault(player.getUUID(), new int[ACTIONS.size()]);
        return new Stats(player.getGameProfile().getName(), playerCounts);
    }

    public static synchronized Path observationsPath() {
        return observationsFile;
    }

    private static synchronized void record(ServerPlayer player, String action, int cardIndex, int level, ItemStack stack,
                                            int count, String price, String hand) {
        // Counting comes before the file check, so tallies stay correct in memory even when
        // nothing can be written.
        count(player.getUUID(), action);
        if (observationsFile == null) {
            return;
        }

        // An empty stack leaves the item column blank rather than naming air.
        String itemId = stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Commas and line breaks in the name become "_" (a name "a,b" is written as "a_b"),
        // keeping ten columns and one row per line, which the split in init relies on.
        String line = String.join(",", Instant.now().toString(), player.getUUID().toString(),
                player.getGameProfile().getName().replaceAll("[,\\r\\n]", "_"), action, Integer.toString(cardIndex),
                Integer.toString(level), itemId, Integer.toString(count), price, hand) + System.lineSeparator();
        try {
            // The header is written only when the file is missing, including when it is deleted
            // while the server runs.
            if (!Files.exists(observationsFile)) {
                Files.createDirectories(observationsFile.getParent());
                Files.writeString(observationsFile, HEADER + System.lineSeparator(), StandardCharsets.UTF_8);
            }
            Files.writeString(observationsFile, line, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The count was already incremented, so the in-memory tally can exceed the rows in the
            // file until the next init.
            LOGGER.warn("Failed to append to {}", observationsFile, e);
        }
    }

    private static void count(UUID player, String action) {
        int index = ACTIONS.indexOf(action);
        if (index >= 0) {
            counts.computeIfAbsent(player, key -> new int[ACTIONS.size()])[index]++;
        }
    }
}

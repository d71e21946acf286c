/*
 * Stores one player's tidal state: a refresh-day index, counters and use charges, a resizable
 * array of at least 12 CardData entries, and a newest-first list of recent results capped at 100.
 * toTag writes everything, including CardCount. fromTag reads CardCount first to size the card
 * array before loading each Card<i> compound, so cards beyond the default 12 survive a round trip.
 * Missing keys fall back to the field defaults or to the tag getters' zeros, and the counters read
 * back are clamped to be non-negative.
 */
package com.calbedor.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class PlayerTidalData {
    public static final int HISTORY_REDEEM = 0;
    public static final int HISTORY_ABANDON = 1;
    public static final int HISTORY_SPIN = 2;

    /**
     * Long.MIN_VALUE is the value kept when neither refresh-day key is present in a loaded tag.
     */
    public long lastRefreshDayIndex = Long.MIN_VALUE;
    public boolean manualRefreshEnabled = false;
    public int tideValue = 0;
    public int preserveUses = 0;
    public int freeObserveUses = 0;
    public int observeDiscountUses = 0;
    public int observeDiscountPercent = 0;
    public int bonusPreserveUses = 0;
    public long passiveObserveOnlineSeconds = 0;
    public int passiveObservedThisCycle = 0;
    public boolean activeThisCycle = false;
    /**
     * Public and replaceable: ensureCardCount swaps in a new array, so a reference to the old
     * array stops reflecting later resizes.
     */
    public CardData[] cards = new CardData[12];
    private final List<RecentResult> recentResults = new ArrayList<>();

    /**
     * Every slot gets its own CardData, so the array holds no null after construction.
     */
    public PlayerTidalData() {
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new CardData();
        }
    }

    public void toTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("LastRefreshDay", lastRefreshDayIndex);
        tag.putBoolean("ManualRefreshEnabled", manualRefreshEnabled);
        tag.putInt("TideValue", tideValue);
        tag.putInt("PreserveUses", preserveUses);
        tag.putInt("FreeObserveUses", freeObserveUses);
        tag.putInt("ObserveDiscountUses", observeDiscountUses);
        tag.putInt("ObserveDiscountPercent", observeDiscountPercent);
        tag.putInt("BonusPreserveUses", bonusPreserveUses);
        tag.putLong("PassiveObserveSeconds", passiveObserveOnlineSeconds);
        tag.putInt("PassiveObservedThisCycle", passiveObservedThisCycle);
        tag.putBoolean("ActiveThisCycle", activeThisCycle);
        tag.putInt("CardCount", cards.length);
        for (int i = 0; i < cards.length; i++) {
            CompoundTag cardTag = new CompoundTag();
            cards[i].toTag(cardTag, registries);
            tag.put("Card" + i, cardTag);
        }
        ListTag history = new ListTag();
        for (RecentResult result : recentResults) {
            history.add(result.toTag(registries));
        }
        tag.put("RecentResults", history);
    }

    public static PlayerTidalData fromTag(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerTidalData data = new PlayerTidalData();
        // Stored counts below 12 are raised to 12; e.g. CardCount 16 grows the array to 16 before
        // the cards are read, while a tag without CardCount keeps 12.
        int storedCount = tag.contains("CardCount", Tag.TAG_INT) ? Math.max(12, tag.getInt("CardCount")) : 12;
        data.ensureCardCount(storedCount);
        // LastRefreshDay wins; the LastRefresh key is read only when LastRefreshDay is absent, and
        // with neither key the default stays.
        if (tag.contains("LastRefreshDay", Tag.TAG_LONG)) {
            data.lastRefreshDayIndex = tag.getLong("LastRefreshDay");
        } else if (tag.contains("LastRefresh", Tag.TAG_LONG)) {
            data.lastRefreshDayIndex = tag.getLong("LastRefresh");
        }
        data.manualRefreshEnabled = tag.getBoolean("ManualRefreshEnabled");
        data.tideValue = Math.max(0, tag.getInt("TideValue"));
        data.preserveUses = Math.max(0, tag.getInt("PreserveUses"));
        data.freeObserveUses = Math.max(0, tag.getInt("FreeObserveUses"));
        data.observeDiscountUses = Math.max(0, tag.getInt("ObserveDiscountUses"));
        // The discount percent is clamped to 0..100; for example, a stored 150 reads as 100.
        data.observeDiscountPercent = Math.max(0, Math.min(100, tag.getInt("ObserveDiscountPercent")));
        data.bonusPreserveUses = Math.max(0, tag.getInt("BonusPreserveUses"));
        data.passiveObserveOnlineSeconds = Math.max(0L, tag.getLong("PassiveObserveSeconds"));
        data.passiveObservedThisCycle = Math.max(0, tag.getInt("PassiveObservedThisCycle"));
        data.activeThisCycle = tag.getBoolean("ActiveThisCycle");
        // Card keys absent from the tag leave the fresh default CardData in that slot.
        for (int i = 0; i < data.cards.length; i++) {
            String key = "Card" + i;
            if (tag.contains(key, Tag.TAG_COMPOUND)) {
                CompoundTag cardTag = tag.getCompound(key);
                data.cards[i].fromTag(cardTag, registries);
            }
        }
        if (tag.contains("RecentResults", Tag.TAG_LIST)) {
            ListTag history = tag.getList("RecentResults", Tag.TAG_COMPOUND);
            // At most the first 100 entries are loaded, matching the cap that addRecentResult
            // keeps.
            for (int i = 0; i < Math.min(100, history.size()); i++) {
                data.recentResults.add(RecentResult.fromTag(history.getCompound(i), registries));
            }
        }
        return data;
    }

    /**
     * Inserts at the front so index 0 is newest, then trims from the end to min(100, limit). For
     * example, with limit 5 and five stored entries, the sixth add drops the oldest. A limit of 0
     * or below empties the list and discards the new result.
     */
    public void addRecentResult(RecentResult result, int limit) {
        if (limit <= 0) {
            recentResults.clear();
            return;
        }
        recentResults.add(0, result);
        while (recentResults.size() > Math.min(100, limit)) {
            recentResults.remove(recentResults.size() - 1);
        }
    }

    public List<RecentResult> getRecentResults(int limit) {
        // The limit is clamped to 0..100 and to the current size, and an immutable copy is
        // returned so callers cannot change the stored history.
        int size = Math.min(recentResults.size(), Math.max(0, Math.min(100, limit)));
        return List.copyOf(recentResults.subList(0, size));
    }

    /**
     * Keeps existing CardData objects at their indices and fills new slots with defaults. A target
     * below 12 is raised to 12, and a target smaller than the current length drops the trailing
     * cards.
     */
    public void ensureCardCount(int targetCount) {
        targetCount = Math.max(12, targetCount);
        if (cards.length == targetCount) {
            return;
        }
        CardData[] resized = new CardData[targetCount];
        for (int i = 0; i < resized.length; i++) {
            resized[i] = i < cards.length ? cards[i] : new CardData();
        }
        cards = resized;
    }

    public record RecentResult(
            int action,
            long timestamp,
            int level,
            ItemStack primary,
            ItemStack secondary,
            int detailA,
            int detailB
    ) {
        /**
         * Null stacks become EMPTY and others are copied, so later changes to the caller's stacks
         * do not alter the recorded result.
         */
        public RecentResult {
            primary = primary == null ? ItemStack.EMPTY : primary.copy();
            secondary = secondary == null ? ItemStack.EMPTY : secondary.copy();
        }

        private CompoundTag toTag(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Action", action);
            tag.putLong("Time", timestamp);
            tag.putInt("Level", level);
            // Each stack is saved as a one-item prototype with its real count in a separate int
            // key, and empty stacks are omitted entirely.
            if (!primary.isEmpty()) {
                tag.put("Primary", saveDisplayPrototype(primary, registries));
                tag.putInt("PrimaryCount", primary.getCount());
            }
            if (!secondary.isEmpty()) {
                tag.put("Secondary", saveDisplayPrototype(secondary, registries));
                tag.putInt("SecondaryCount", secondary.getCount());
            }
            tag.putInt("DetailA", detailA);
            tag.putInt("DetailB", detailB);
            return tag;
        }

        private static RecentResult fromTag(CompoundTag tag, HolderLookup.Provider registries) {
            ItemStack primary = tag.contains("Primary", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(registries, tag.getCompound("Primary"))
                    : ItemStack.EMPTY;
            ItemStack secondary = tag.contains("Secondary", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(registries, tag.getCompound("Secondary"))
                    : ItemStack.EMPTY;
            // The saved count is restored only when both the stack and its count key are present,
            // and it is raised to at least 1; without the key the parsed prototype's count stays.
            if (!primary.isEmpty() && tag.contains("PrimaryCount", Tag.TAG_INT)) {
                primary.setCount(Math.max(1, tag.getInt("PrimaryCount")));
            }
            if (!secondary.isEmpty() && tag.contains("SecondaryCount", Tag.TAG_INT)) {
                secondary.setCount(Math.max(1, tag.getInt("SecondaryCount")));
            }
            return new RecentResult(
                    tag.getInt("Action"),
                    tag.getLong("Time"),
                    tag.getInt("Level"),
                    primary,
                    secondary,
                    tag.getInt("DetailA"),
                    tag.getInt("DetailB")
            );
        }

        private static Tag saveDisplayPrototype(ItemStack stack, HolderLookup.Provider registries) {
            ItemStack prototype = stack.copy();
            prototype.setCount(1);
            return prototype.saveOptional(registries);
        }
    }
}

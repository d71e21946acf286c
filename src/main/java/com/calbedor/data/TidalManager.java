/*
 * Decides when a player's tidal cards refresh, and resets them. computeEffectiveRefreshDay turns
 * the configured refresh mode into a period index. checkRefresh compares that index with the one
 * stored in PlayerTidalData and, when it changes, refreshes every card and zeroes the per-cycle
 * counters. forceRefresh does the same without the comparison.
 */
package com.calbedor.data;

import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TrsSetConfig;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class TidalManager {
    private static final Random RANDOM = new Random();

    /**
     * Converts the configured refresh time to a tick in the game day, where tick 0 is 06:00; e.g.
     * 08:30 gives (8-6)*1000 + 500 = 2500, and 03:00 gives 21*1000 = 21000.
     */
    public static long computeTargetTickInDay() {
        int refreshHour = TidalLevelsConfig.getRefreshHour();
        int refreshMinute = TidalLevelsConfig.getRefreshMinute();
        long target = ((refreshHour - 6 + 24) % 24) * 1000L;
        target += Math.round(refreshMinute * 1000.0D / 60.0D);
        return Math.floorMod(target, 24_000L);
    }

    private static ServerLevel getTimingLevel(ServerPlayer player) {
        return player.server.getLevel(Level.OVERWORLD);
    }

    /**
     * Returns Long.MIN_VALUE in manual_only mode or when the overworld is missing; otherwise
     * returns an index that rises once per refresh period.
     */
    public static long computeEffectiveRefreshDay(ServerPlayer player) {
        String refreshMode = TrsSetConfig.getRefreshMode();
        if ("manual_only".equals(refreshMode)) {
            return Long.MIN_VALUE;
        }

        if ("interval".equals(refreshMode)) {
            long interval = Math.max(1L, TrsSetConfig.getRefreshIntervalMinutes());
            // Wall-clock minutes since the epoch are divided by the interval, so a 60 minute
            // interval yields a new index each hour.
            long nowMinutes = System.currentTimeMillis() / 60_000L;
            return Math.floorDiv(nowMinutes, interval);
        }

        if ("real_daily".equals(refreshMode)) {
            LocalDateTime now = LocalDateTime.now();
            LocalTime refreshTime = LocalTime.of(TidalLevelsConfig.getRefreshHour(), TidalLevelsConfig.getRefreshMinute());
            LocalDate refreshDate = now.toLocalDate();
            // Before today's refresh time the period still belongs to yesterday, so the previous
            // date's epoch day is used.
            if (now.toLocalTime().isBefore(refreshTime)) {
                refreshDate = refreshDate.minusDays(1);
            }
            return refreshDate.toEpochDay();
        }

        ServerLevel level = getTimingLevel(player);
        if (level == null) {
            return Long.MIN_VALUE;
        }
        long dayTime = level.getDayTime();
        long dayIndex = Math.floorDiv(dayTime, 24_000L);
        long tickInDay = Math.floorMod(dayTime, 24_000L);
        long targetTick = computeTargetTickInDay();
        // Any other mode uses overworld day time; e.g. day time 50000 is day 2 at tick 2000, and
        // with target 2500 the result is day 1 because the refresh tick has not been reached.
        return tickInDay >= targetTick ? dayIndex : dayIndex - 1;
    }

    public static boolean checkRefresh(ServerPlayer player, PlayerTidalData data) {
        // Card count and random levels are normalized before the manual_only check, so they apply
        // even when refreshes are off.
        data.ensureCardCount(TrsSetConfig.getTotalCardCount());
        ensureRandomLevels(data);
        if ("manual_only".equals(TrsSetConfig.getRefreshMode())) {
            return false;
        }
        long effectiveDay = computeEffectiveRefreshDay(player);
        if (data.lastRefreshDayIndex != effectiveDay) {
            data.lastRefreshDayIndex = effectiveDay;
            for (CardData card : data.cards) {
                refreshCard(card);
            }
            data.preserveUses = 0;
            data.bonusPreserveUses = 0;
            data.passiveObserveOnlineSeconds = 0L;
            data.passiveObservedThisCycle = 0;
            data.activeThisCycle = false;
            return true;
        }
        return false;
    }

    public static boolean forceRefresh(ServerPlayer player, PlayerTidalData data) {
        data.ensureCardCount(TrsSetConfig.getTotalCardCount());
        data.lastRefreshDayIndex = computeEffectiveRefreshDay(player);
        for (CardData card : data.cards) {
            refreshCard(card);
        }
        data.preserveUses = 0;
        data.bonusPreserveUses = 0;
        data.passiveObserveOnlineSeconds = 0L;
        data.passiveObservedThisCycle = 0;
        data.activeThisCycle = false;
        return true;
    }

    private static void refreshCard(CardData card) {
        // A preserved card that is still WHITE survives one refresh and loses its preserved flag;
        // every other card is reset.
        if (card.preserved && card.state == CardData.State.WHITE) {
            card.preserved = false;
            return;
        }
        resetCard(card);
    }

    public static void resetCard(CardData card) {
        card.state = CardData.State.GRAY;
        card.previewLevel = -1;
        card.revealedLevel = -1;
        card.revealedItem = ItemStack.EMPTY;
        card.rewardType = "item";
        card.rewardTarget = "";
        card.rewardDuration = 0;
        card.rewardAmplifier = 0;
        card.rewardValue = 0;
        card.revealedCount = 0;
        card.buyPrice = 0;
        card.spinResult = -1;
        card.randomLevel = TrsSetConfig.isRandomSingleObserveMode() ? TrsSetConfig.pickRandomSingleLevel(RANDOM) : -1;
        card.preserved = false;
    }

    private static void ensureRandomLevels(PlayerTidalData data) {
        if (!TrsSetConfig.isRandomSingleObserveMode()) {
            return;
        }
        for (CardData card : data.cards) {
            // Only GRAY cards whose level is outside 1 to 5 get a new one, so valid existing
            // levels are kept.
            if (card.state == CardData.State.GRAY && (card.randomLevel < 1 || card.randomLevel > 5)) {
                card.randomLevel = TrsSetConfig.pickRandomSingleLevel(RANDOM);
            }
        }
    }
}

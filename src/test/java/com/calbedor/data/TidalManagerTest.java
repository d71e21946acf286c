/*
 * Tests how TidalManager decides when cards refresh under the three refresh modes: game_day at a
 * configured hour and minute, interval by wall-clock time, and manual_only.
 * computeEffectiveRefreshDay gives the index of the current refresh period. checkRefresh, given
 * the player's stored data, reports a refresh once when that period moves on. Each test edits a
 * config file through `edit`, which reloads, and restores the original text in `finally`.
 */
package com.calbedor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;
import com.calbedor.network.NetworkHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TidalManagerTest {
    private static final Path LEVELS = TestHost.configDir().resolve("tidal_levels.json5");
    private static final Path SET = TestHost.configDir().resolve("trsset.json5");

    /**
     * Replaces only the first occurrence, asserts that the text was found, and requires the reload
     * to succeed so a bad edit fails right here.
     */
    private static void edit(Path file, String from, String to) throws IOException {
        String text = Files.readString(file);
        int at = text.indexOf(from);
        assertTrue(at >= 0, from);
        Files.writeString(file, text.substring(0, at) + to + text.substring(at + from.length()));
        assertTrue(TestHost.run("/trs reload").contains("TRS configs reloaded."));
    }

    @Test
    void gameDayRefreshesAtTheConfiguredTime() throws IOException {
        String original = Files.readString(LEVELS);
        try {
            // Inserting just after the first opening brace makes refresh_hour and refresh_minute
            // top-level keys.
            edit(LEVELS, "{\n", "{\n  refresh_hour: 12, refresh_minute: 30,\n");
            ServerPlayer player = TestHost.launcher().player;
            ServerLevel level = player.server.overworld();
            // Three days ahead of the current day, so the period index is new for the stored data.
            long day = level.getDayTime() / 24_000L + 3;
            level.setDayTime(day * 24_000L + 6_499L); // 12:30 is tick 6500 of the day
            // One tick before 12:30, the period still belongs to the previous day, giving day - 1.
            assertEquals(day - 1, TidalManager.computeEffectiveRefreshDay(player));
            PlayerTidalData data = NetworkHandler.getOrCreateData(player);
            // The first call brings the data up to the current period and its result is not
            // checked. A second call in the same period must report nothing.
            TidalManager.checkRefresh(player, data);
            assertFalse(TidalManager.checkRefresh(player, data));

            // Moving on by one tick reaches 6500 of the day, exactly 12:30, so the period becomes
            // `day` and a refresh is reported.
            TestHost.run("time 1");
            assertEquals(day, TidalManager.computeEffectiveRefreshDay(player));
            assertTrue(TidalManager.checkRefresh(player, data));
        } finally {
            Files.writeString(LEVELS, original);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void intervalAndManualOnlyModes() throws IOException {
        String original = Files.readString(SET);
        ServerPlayer player = TestHost.launcher().player;
        try {
            edit(SET, "\"interval_minutes\": 60", "\"interval_minutes\": 30");
            edit(SET, "\"mode\": \"game_day\"", "\"mode\": \"interval\"");
            // Slots are epoch minutes divided by 30. Taking the value before and after brackets a
            // slot boundary crossed mid-test. For example, minute 90 gives slot 3.
            long before = System.currentTimeMillis() / 60_000L / 30L;
            long slot = TidalManager.computeEffectiveRefreshDay(player);
            assertTrue(slot >= before && slot <= System.currentTimeMillis() / 60_000L / 30L, "slot " + slot);

            edit(SET, "\"mode\": \"interval\"", "\"mode\": \"manual_only\"");
            // manual_only has no period at all and answers Long.MIN_VALUE.
            assertEquals(Long.MIN_VALUE, TidalManager.computeEffectiveRefreshDay(player));
            PlayerTidalData data = NetworkHandler.getOrCreateData(player);
            // With an old stored index of 0 and two full days passed (48000 ticks), manual_only
            // still must not refresh.
            data.lastRefreshDayIndex = 0L;
            TestHost.run("time 48000");
            assertFalse(TidalManager.checkRefresh(player, data));
        } finally {
            Files.writeString(SET, original);
            TestHost.run("/trs reload");
        }
    }
}

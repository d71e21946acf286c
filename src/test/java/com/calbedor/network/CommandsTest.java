/*
 * Drives each /trs subcommand through TestHost.run, which returns the transcript tagged as
 * [feedback], [error], [chat] or [screen]. Each test checks that text together with the resulting
 * state in PlayerTidalData, TrsSetConfig or the client screen. Tests that edit a config file
 * restore it and reload in `finally`. Tests that observe cards end with a refresh so the shared
 * launcher player starts the next test with fresh cards.
 */
package com.calbedor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.calbedor.TestHost;
import com.calbedor.client.TidalConfigScreen;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.data.CardData;
import com.calbedor.data.PlayerTidalData;

import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The /trs commands as an operator types them in the launcher. */
class CommandsTest {
    /**
     * Fetched anew on every call rather than held, so each assertion reads the player's current
     * data.
     */
    private static PlayerTidalData data() {
        return NetworkHandler.getOrCreateData(TestHost.launcher().player);
    }

    /** Observes card 0 at level I as the card screen does (free in creative). */
    private static void observeFirstCard() {
        // The switch back to survival follows right after, so later commands in the test run in
        // survival.
        TestHost.run("creative");
        PacketDistributor.sendToServer(new InteractCardPayload(0, 1, 1));
        PacketDistributor.sendToServer(new InteractCardPayload(0, 2, 0));
        TestHost.run("survival");
        // WHITE is the state a card has once observed, and it is what the refresh checks below
        // expect to see turned back to GRAY.
        assertEquals(CardData.State.WHITE, data().cards[0].state);
    }

    @Test
    void tryTogglesSneakUseRefresh() {
        observeFirstCard();
        // The first `/trs try` turns the manual test on. Sneaking and using with hotbar slot 0
        // selected then refreshes, turning the observed card back to GRAY.
        String on = TestHost.run("/trs try", "select 0", "sneak", "use");
        assertTrue(on.contains("[chat] Manual refresh test ON") && on.contains("[chat] Cards refreshed (manual test)."), on);
        assertTrue(data().manualRefreshEnabled);
        assertEquals(CardData.State.GRAY, data().cards[0].state);

        observeFirstCard();
        // The second `/trs try` turns the test off, so these inputs must not refresh and the card
        // stays WHITE.
        String off = TestHost.run("/trs try", "use", "sneak");
        assertTrue(off.contains("[chat] Manual refresh test OFF.") && !off.contains("Cards refreshed"), off);
        assertEquals(CardData.State.WHITE, data().cards[0].state);
        // Leaves fresh cards for the next test.
        TestHost.run("/trs refresh self");
    }

    @Test
    void reloadAppliesFilesAndKeepsOldSettingsOnABrokenFile() throws Exception {
        Path set = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(set);
        try {
            // Changing the limit to 7 shows that a valid edit is applied on reload.
            Files.writeString(set, original.replace("\"limit\": 50", "\"limit\": 7"));
            assertTrue(TestHost.run("/trs reload").contains("[feedback] TRS configs reloaded."));
            assertEquals(7, TrsSetConfig.getHistoryLimit());

            // Truncated JSON cannot parse, so the reload must fail and the limit must stay at 7,
            // not fall back to the default.
            Files.writeString(set, "{ \"observe\": { \"mode\": ");
            String broken = TestHost.run("/trs reload");
            assertTrue(broken.contains("[error] Reload failed, keeping the old config:"), broken);
            assertEquals(7, TrsSetConfig.getHistoryLimit());
        } finally {
            Files.writeString(set, original);
            TestHost.run("/trs reload");
        }
        // After the restore and reload, the default of 50 is back.
        assertEquals(50, TrsSetConfig.getHistoryLimit());
    }

    @Test
    void refreshGivesNewCardsToSelfOrANamedPlayer() {
        observeFirstCard();
        assertTrue(TestHost.run("/trs refresh self").contains("[feedback] Refreshed the cards of Dev."));
        assertEquals(CardData.State.GRAY, data().cards[0].state);

        observeFirstCard();
        assertTrue(TestHost.run("/trs refresh player Dev").contains("[feedback] Refreshed the cards of Dev."));
        assertEquals(CardData.State.GRAY, data().cards[0].state);

        // An unknown name is reported as an error instead of refreshing anyone.
        assertTrue(TestHost.run("/trs refresh player Nobody").contains("[error] No player was found"));
    }

    @Test
    void doctorReportsPoolProblemsOfTheLoadedConfig() throws Exception {
        Path pools = TestHost.configDir().resolve("tidal_pools.json5");
        String original = Files.readString(pools);
        // One pool entry with its trailing comma. Inserted twice at the start of pool1, it gives
        // that pool the same selector twice.
        String dirt = "{ \"item\": { \"id\": \"minecraft:dirt\" }, \"weight\": 1, \"count_min\": 1, \"count_max\": 1, \"price_min\": 1, \"price_max\": 1 },";
        try {
            Files.writeString(pools, original.replace("\"pool1\": [", "\"pool1\": [" + dirt + dirt));
            // The doctor checks the loaded config, so the edited file has to be reloaded first.
            TestHost.run("/trs reload");
            String out = TestHost.run("/trs doctor");
            assertTrue(out.contains("[error] Config check found") && out.contains("pool1 contains duplicate selector minecraft:dirt"), out);
        } finally {
            Files.writeString(pools, original);
            TestHost.run("/trs reload");
        }
        // With the original pools reloaded, the check still runs but no longer mentions dirt.
        String clean = TestHost.run("/trs doctor");
        assertTrue(clean.contains("Config check") && !clean.contains("minecraft:dirt"), clean);
    }

    @Test
    void modeSetSavesTheSettingAndModeGetReadsIt() throws Exception {
        try {
            // One command must change the in-memory mode, write blind_level to the file, and be
            // read back by `mode get`.
            assertTrue(TestHost.run("/trs mode set blind_level").contains("[feedback] Observe mode set to blind_level."));
            assertTrue(TrsSetConfig.isBlindLevelObserveMode());
            assertTrue(Files.readString(TestHost.configDir().resolve("trsset.json5")).contains("\"blind_level\""));
            assertTrue(TestHost.run("/trs mode get").contains("[feedback] Current observe mode: blind_level"));
        } finally {
            // Sets the mode to manual whether or not the assertions passed, and the line after the
            // block checks that it took.
            TestHost.run("/trs mode set manual");
        }
        assertEquals("manual", TrsSetConfig.getObserveMode());
    }

    @Test
    void statsAnswerForAPlayerAndTheExport() {
        String out = TestHost.run("/trs stats player Dev", "/trs stats export");
        assertTrue(out.contains("[feedback] Dev: ") && out.contains(" observes, "), out);
        assertTrue(out.contains("[feedback] Observation records: ") && out.contains("observations.csv"), out);
    }

    @Test
    void unknownSubcommandOrMissingArgumentGivesTheUsageError() {
        // A bogus subcommand gives the "Incorrect argument" error, while a known subcommand
        // missing its argument gives "Unknown or incomplete". Both point at the failing spot with
        // the `<--[HERE]` marker.
        String out = TestHost.run("/trs bogus", "/trs mode set", "/trs refresh player");
        assertTrue(out.contains("[error] Incorrect argument for command") && out.contains("trs bogus<--[HERE]"), out);
        assertTrue(out.contains("[error] Unknown or incomplete command") && out.contains("mode set<--[HERE]"), out);
        // The errors must come out as command usage messages, with no exception text in the
        // transcript.
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void configOpensTheEditorOnTheClient() {
        String out = TestHost.run("/trs config");
        assertTrue(out.contains("[screen] opened TidalConfigScreen"), out);
        // The editor must be open on the client itself, not just logged as opened.
        assertInstanceOf(TidalConfigScreen.class, TestHost.launcher().client.screen);
        // Closing it leaves no screen open for later tests.
        TestHost.launcher().client.setScreen(null);
    }

    @Test
    void aNonOperatorIsRefusedReloadButMayUseTry() {
        // Level 0 removes operator rights. Reload is then refused as an unknown argument, while
        // try still works. The two `/trs try` calls turn the test on and off again, leaving it
        // off.
        TestHost.launcher().player.setPermissionLevel(0);
        try {
            String out = TestHost.run("/trs reload", "/trs try", "/trs try");
            assertTrue(out.contains("[error] Incorrect argument for command") && !out.contains("TRS configs reloaded"), out);
            assertTrue(out.contains("[chat] Manual refresh test ON"), out);
        } finally {
            // Restores the operator level other tests rely on.
            TestHost.launcher().player.setPermissionLevel(4);
        }
    }
}

/*
 * Checks that an observe followed by an abandon is counted per player, reported by `/trs stats`,
 * and written to observations.csv. Re-initialising TidalAnalytics from the config directory must
 * give the same counts back. The card actions are sent as packets the way the card screen sends
 * them.
 */
package com.calbedor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.NetworkHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class TidalAnalyticsTest {
    @Test
    void observeAndAbandonAreCountedRecordedAndReadBack() throws IOException {
        ServerPlayer player = TestHost.launcher().player;
        TestHost.run("/trs refresh self", "give minecraft:gold_ingot 2");
        PacketDistributor.sendToServer(new InteractCardPayload(0, 1, 1));
        PacketDistributor.sendToServer(new InteractCardPayload(0, 2, 0));
        PacketDistributor.sendToServer(new InteractCardPayload(0, 4, 0));
        assertEquals(CardData.State.BLACK_ABANDONED, NetworkHandler.getOrCreateData(player).cards[0].state);

        String out = TestHost.run("/trs stats player Dev", "/trs stats export");
        assertTrue(out.contains("[feedback] Dev: 1 observes, 0 redeems, 1 abandons, 0 spins"), out);
        Path file = TestHost.configDir().resolve("observations.csv");
        assertTrue(out.contains("[feedback] Observation records: " + file.toAbsolutePath()), out);
        List<String> lines = Files.readAllLines(file);
        // Three lines means a header plus one row for the observe and one for the abandon.
        assertEquals(3, lines.size(), lines.toString());
        // After the player name come the action, the card index 0, the level 1 and an item id in
        // the minecraft namespace.
        assertTrue(lines.get(1).contains(",Dev,observe,0,1,minecraft:"), lines.get(1));
        assertTrue(lines.get(2).contains(",Dev,abandon,0,1,minecraft:"), lines.get(2));

        // Re-reading from the directory checks that the counts come back from what is on disk.
        TidalAnalytics.init(TestHost.configDir());
        TidalAnalytics.Stats stats = TidalAnalytics.getStats(player);
        assertEquals(1, stats.observe);
        assertEquals(1, stats.abandon);
        assertEquals(0, stats.redeem);
    }
}

/*
 * Sets the history limit to 3, performs four spins in creative and checks that only three results
 * are kept. It then opens the history screen and reads its lines to check their order.
 */
package com.calbedor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.calbedor.TestHost;
import com.calbedor.data.PlayerTidalData;

import host.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The history button asks the server for the recent results and the history screen lists them, newest first. */
class HistoryTest {
    @Test
    void historyButtonListsRecentSpinsNewestFirstWithinTheLimit() throws Exception {
        Launcher host = TestHost.launcher();
        Path file = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(file);
        try {
            // The regex replaces whatever limit the file holds with 3.
            Files.writeString(file, original.replaceFirst("\"limit\": \\d+", "\"limit\": 3"));
            TestHost.run("/trs reload", "creative");
            PlayerTidalData data = NetworkHandler.getOrCreateData(host.player);
            // Spins in modes 2, 1, 3, 2. With a limit of 3 the first is dropped, and newest first
            // they read 2, 3, 1, which the screen shows as Return, Deep, Shallow.
            for (int mode : new int[] {2, 1, 3, 2}) {
                // Every spin starts from the same tide value.
                data.tideValue = 3600;
                // Card index -1 with action 6 starts a spin, using the given mode.
                PacketDistributor.sendToServer(new InteractCardPayload(-1, 6, mode));
                TestHost.run("click 310 318", "click 280 207"); // settle, confirm
            }
            // Asking for up to 100 results still returns 3, because the store keeps only the
            // configured limit.
            assertEquals(3, data.getRecentResults(100).size());

            // Clicks the history button, then dumps the screen text.
            String out = TestHost.run("click 385 40", "look");
            assertTrue(out.contains("[screen] opened TidalHistoryScreen") && out.contains("Page 1/1"), out);
            // Keeps only the spin lines and extracts the mode name that follows "Spin: ".
            List<String> modes = Arrays.stream(out.split("\n")).filter(l -> l.contains("Spin: "))
                    .map(l -> l.replaceAll(".*Spin: (\\w+),.*", "$1")).toList();
            assertEquals(List.of("Return", "Deep", "Shallow"), modes);

            // The button at this position goes back to the card screen.
            assertTrue(TestHost.run("click 98 42").contains("[screen] opened TidalScreen"));
        } finally {
            Files.writeString(file, original);
            // Restores the limit, returns the player to survival and closes any screen left open.
            TestHost.run("/trs reload", "survival");
            host.client.setScreen(null);
        }
    }
}

/*
 * Tests trsset.json5 through the /trs commands. `mode set` must report the change, write it to the
 * file and survive a reload. A file with an invalid value must fail the reload with a message
 * naming the field, while the previously loaded settings stay in force. Each test saves the file
 * text first, then restores it and reloads in `finally`, so later tests start from the defaults
 * again.
 */
package com.calbedor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrsSetConfigTest {
    private static final Path FILE = TestHost.configDir().resolve("trsset.json5");

    @Test
    void modeSetIsReportedAndKeptInTheFile() throws IOException {
        // Saved so the `finally` block can put the file back even if an assertion fails.
        String original = Files.readString(FILE);
        try {
            String out = TestHost.run("/trs mode set random_single", "/trs mode get");
            assertTrue(out.contains("[feedback] Observe mode set to random_single."), out);
            assertTrue(out.contains("[feedback] Current observe mode: random_single"), out);
            // The setting is checked in the file itself, as a quoted JSON key and value, not only
            // in memory.
            assertTrue(Files.readString(FILE).contains("\"mode\": \"random_single\""));

            // Reloading from disk proves the written file parses back to the new mode and leaves
            // the card count at its default of 12.
            TestHost.run("/trs reload");
            assertEquals("random_single", TrsSetConfig.getObserveMode());
            assertEquals(12, TrsSetConfig.getTotalCardCount());
        } finally {
            Files.writeString(FILE, original);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void badValueIsReportedAndOldSettingsKept() throws IOException {
        String original = Files.readString(FILE);
        // Each row holds the text found in the default file, its invalid replacement, and a
        // fragment of the expected error. For example, a limit of 101 is outside 0 to 100.
        String[][] cases = {
                {"\"limit\": 50", "\"limit\": 101", "history.limit must be between 0 and 100, got 101"},
                {"\"mode\": \"game_day\"", "\"mode\": \"weekly\"", "refresh.mode must be one of"},
                {"\"enabled\": true", "\"enabled\": \"yes\"", "must be true or false"},
                {"[1, 2, 3, 4, 5]", "[1, 2, 2]", "cards.visible_levels cannot repeat a level"},
                {"\"by_level\": [\"#FFAAAAAA\"", "\"by_level\": [\"grey\"", "must be #RRGGBB or #AARRGGBB"},
        };
        try {
            for (String[] c : cases) {
                // Fails with the searched text as its message if the default file no longer
                // contains it, so a row cannot silently test nothing.
                assertTrue(original.contains(c[0]), c[0]);
                // Every case starts from the original text, so exactly one value is bad at a time.
                Files.writeString(FILE, original.replace(c[0], c[1]));
                String out = TestHost.run("/trs reload");
                assertTrue(out.contains("[error] Reload failed, keeping the old config: trsset ") && out.contains(c[2]), out);
                // The defaults 50, game_day and levels 1 to 5 must all survive each rejected
                // reload.
                assertEquals(50, TrsSetConfig.getHistoryLimit());
                assertEquals("game_day", TrsSetConfig.getRefreshMode());
                assertEquals(List.of(1, 2, 3, 4, 5), TrsSetConfig.getVisibleLevelSlots());
            }
        } finally {
            Files.writeString(FILE, original);
            TestHost.run("/trs reload");
        }
    }
}

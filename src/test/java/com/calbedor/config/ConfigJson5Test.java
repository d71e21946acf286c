/*
 * Checks that on first start every default JSON5 config file exists and a reload reads back the
 * shipped defaults. It also checks that ConfigJson5.toStrictJson turns JSON5 text (comments, bare
 * and `$` keys, single quotes, trailing commas) into strict JSON. Comment markers inside string
 * values must stay as text, and text that is already strict must come back unchanged.
 */
package com.calbedor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigJson5Test {
    @Test
    void firstStartWritesEveryDefaultFileAndReadsItBack() {
        // All five default files must be present before any reload, so the test only passes if
        // startup wrote them.
        for (String name : new String[]{"tidal_levels", "tidal_pools", "tidal_spin", "trsset", "river_god"}) {
            assertTrue(Files.isRegularFile(TestHost.configDir().resolve(name + ".json5")), name);
        }
        assertTrue(TestHost.run("/trs reload").contains("[feedback] TRS configs reloaded."));
        // Both expected values are the shipped defaults, read back through the config classes
        // after the reload.
        assertEquals(3, RiverGodConfig.encounterChancePercent());
        assertEquals(12, TrsSetConfig.getTotalCardCount());
    }

    @Test
    void json5BecomesStrictJsonAndStringsStayAsTheyAre() {
        String json5 = """
                {
                  // line comment, with "quotes" and a trailing comma,
                  bare_key: "http://example.com/a//b /* not a comment */",
                  $other: 'single', /* block
                  comment */ "escaped": "say \\"hi\\" // still text",
                  list: [1, 2, { inner: true, },],
                }
                """;
        // The expected tree is parsed by Gson, so the comparison at the end checks structure and
        // values rather than whitespace.
        JsonElement expected = JsonParser.parseString("""
                {"bare_key": "http://example.com/a//b /* not a comment */", "$other": "single",
                 "escaped": "say \\"hi\\" // still text", "list": [1, 2, {"inner": true}]}
                """);
        assertEquals(expected, JsonParser.parseString(ConfigJson5.toStrictJson(json5)));

        // Pretty-printed strict JSON must come back character for character, so the converter has
        // to leave valid JSON untouched.
        String strict = new GsonBuilder().setPrettyPrinting().create().toJson(expected);
        assertEquals(strict, ConfigJson5.toStrictJson(strict));
    }
}

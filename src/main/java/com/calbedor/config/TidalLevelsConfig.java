/*
 * Loads the tidal level config file, creating it from built-in default text when absent, and
 * parses it into a refresh time and five per-level currency settings. Parsed results reach the
 * configured tables only after the whole text validates. A separate set of synced tables is filled
 * from text or values applied as a server sync, and the getters prefer it while present. load
 * reads the file once, reload rereads it and drops any synced override, and validate parses
 * without storing anything. Every getter requires a successful load first and otherwise throws.
 */
package com.calbedor.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.calbedor.currency.CurrencyRef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Reads per-level observation and redemption currencies from a JSON5-style config file, which supports // comments.
 */
public final class TidalLevelsConfig {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Per-level settings with final fields: the currency charged to observe, its cost (always
     * above 0 when parsed here), and the currency used for redemption.
     */
    public static class LevelConfig {
        public final CurrencyRef observeCurrency;
        public final int observeCost;
        public final CurrencyRef redeemCurrency;

        public LevelConfig(CurrencyRef observeCurrency, int observeCost, CurrencyRef redeemCurrency) {
            this.observeCurrency = observeCurrency;
            this.observeCost = observeCost;
            this.redeemCurrency = redeemCurrency;
        }
    }

    private static int refreshHour;
    private static int refreshMinute;
    /**
     * Tables read from disk; loadFromFile clears and refills them as a whole.
     */
    private static final Map<Integer, LevelConfig> levels = new HashMap<>();
    /**
     * Override tables; getLevel checks these before the configured levels.
     */
    private static final Map<Integer, LevelConfig> syncedLevels = new HashMap<>();
    private static final Map<String, CurrencyRef> configuredCurrencies = new LinkedHashMap<>();
    private static final Map<String, CurrencyRef> syncedCurrencies = new LinkedHashMap<>();
    /**
     * -1 means no synced value. Valid values are 0..23 and 0..59, so the >= 0 checks in the
     * getters pick the override only when one was applied.
     */
    private static int syncedRefreshHour = -1;
    private static int syncedRefreshMinute = -1;
    /**
     * Exact file text of the last successful load, returned unchanged by getConfiguredRawText.
     */
    private static String configuredRawText = "";
    private static boolean loaded = false;

    /**
     * Later calls do nothing once a load succeeded; a failed load leaves loaded false, so the next
     * call tries again.
     */
    public static void load(Path configFile) {
        if (loaded) {
            return;
        }
        loadFromFile(configFile);
    }

    /**
     * Synced overrides are cleared only after the new file parsed; if loading throws, both the old
     * configured values and any synced override stay as they were.
     */
    public static void reload(Path configFile) {
        loadFromFile(configFile);
        syncedLevels.clear();
        syncedCurrencies.clear();
        syncedRefreshHour = -1;
        syncedRefreshMinute = -1;
    }

    /** Reads and parses the file without replacing the active runtime tables. */
    public static void validate(Path configFile) {
        try {
            // Like a real load, this also writes the default file when it is missing.
            parseRaw(readOrCreateConfig(configFile));
        } catch (IOException e) {
            throw new RuntimeException("Failed to validate " + configFile.getFileName(), e);
        }
    }

    private static void loadFromFile(Path configFile) {
        try {
            // The text is parsed fully before anything is assigned, so a parse error leaves the
            // previous configuration active.
            String raw = readOrCreateConfig(configFile);
            ParsedLevels parsed = parseRaw(raw);
            configuredRawText = raw;
            refreshHour = parsed.refreshHour();
            refreshMinute = parsed.refreshMinute();
            levels.clear();
            levels.putAll(parsed.levels());
            configuredCurrencies.clear();
            configuredCurrencies.putAll(parsed.currencies());
            loaded = true;
            LOGGER.info("Loaded {}: refresh at {}:{}, {} levels", configFile.getFileName(), refreshHour, refreshMinute, levels.size());
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + configFile.getFileName(), e);
        }
    }

    private static String readOrCreateConfig(Path configFile) throws IOException {
        // getParent is null for a bare file name, and then no directory is created.
        if (configFile.getParent() != null) {
            Files.createDirectories(configFile.getParent());
        }
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, defaultConfigText(), StandardCharsets.UTF_8);
        }
        return Files.readString(configFile, StandardCharsets.UTF_8);
    }

    private static ParsedLevels parseRaw(String raw) {
        // The text passes through ConfigJson5.toStrictJson before Gson parses it.
        JsonElement jsonElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!jsonElement.isJsonObject()) {
            throw new IllegalStateException("tidal_levels config root must be a JSON object");
        }

        JsonObject root = jsonElement.getAsJsonObject();
        Map<String, CurrencyRef> parsedCurrencies = parseCurrencies(root);
        // Missing refresh fields default to 7:00; present fields must be numeric, or getAsInt
        // throws.
        int parsedRefreshHour = root.has("refresh_hour") ? root.get("refresh_hour").getAsInt() : 7;
        int parsedRefreshMinute = root.has("refresh_minute") ? root.get("refresh_minute").getAsInt() : 0;
        if (parsedRefreshHour < 0 || parsedRefreshHour > 23) {
            throw new IllegalStateException("refresh_hour must be between 0 and 23");
        }
        if (parsedRefreshMinute < 0 || parsedRefreshMinute > 59) {
            throw new IllegalStateException("refresh_minute must be between 0 and 59");
        }
        if (!root.has("levels") || !root.get("levels").isJsonObject()) {
            throw new IllegalStateException("Missing levels object in tidal_levels config");
        }

        JsonObject levelsObj = root.getAsJsonObject("levels");
        Map<Integer, LevelConfig> parsedLevels = new HashMap<>();
        // Exactly the keys "1" through "5" are required; any other keys in levels are ignored.
        for (int i = 1; i <= 5; i++) {
            String key = Integer.toString(i);
            if (!levelsObj.has(key) || !levelsObj.get(key).isJsonObject()) {
                throw new IllegalStateException("Missing level " + i + " in tidal_levels config");
            }
            JsonObject lvl = levelsObj.getAsJsonObject(key);
            if (!lvl.has("observe_currency")) {
                throw new IllegalStateException("Missing observe_currency for level " + i);
            }
            if (!lvl.has("observe_cost")) {
                throw new IllegalStateException("Missing observe_cost for level " + i);
            }
            if (!lvl.has("redeem_currency")) {
                throw new IllegalStateException("Missing redeem_currency for level " + i);
            }

            // Currencies are parsed before the levels, so level strings can refer to aliases
            // defined in the same file.
            CurrencyRef observeCurrency = parseCurrencyRef(lvl.get("observe_currency").getAsString(),
                    parsedCurrencies, "observe_currency", i);
            int cost = lvl.get("observe_cost").getAsInt();
            if (cost <= 0) {
                throw new IllegalStateException("observe_cost must be > 0 for level " + i);
            }

            CurrencyRef redeemCurrency = parseCurrencyRef(lvl.get("redeem_currency").getAsString(),
                    parsedCurrencies, "redeem_currency", i);
            parsedLevels.put(i, new LevelConfig(observeCurrency, cost, redeemCurrency));
        }

        return new ParsedLevels(parsedRefreshHour, parsedRefreshMinute, parsedLevels, parsedCurrencies);
    }

    /**
     * Returns an empty map when there is no currencies block, so the levels must then use direct
     * ids. The LinkedHashMap keeps the file's order.
     */
    private static Map<String, CurrencyRef> parseCurrencies(JsonObject root) {
        Map<String, CurrencyRef> result = new LinkedHashMap<>();
        if (!root.has("currencies")) {
            return result;
        }
        if (!root.get("currencies").isJsonObject()) {
            throw new IllegalStateException("currencies must be an object");
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("currencies").entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                throw new IllegalStateException("Currency " + entry.getKey() + " must be an object");
            }
            JsonObject value = entry.getValue().getAsJsonObject();
            // type defaults to item and is compared case-insensitively, so "ITEM" and "External"
            // also match.
            String type = value.has("type") ? value.get("type").getAsString() : "item";
            CurrencyRef ref;
            if ("item".equalsIgnoreCase(type)) {
                if (!value.has("item")) {
                    throw new IllegalStateException("Currency " + entry.getKey() + " is missing item");
                }
                ref = CurrencyRef.item(parseId(value.get("item").getAsString(), "currency item " + entry.getKey()));
            } else if ("external".equalsIgnoreCase(type)) {
                if (!value.has("provider") || !value.has("currency")) {
                    throw new IllegalStateException("External currency " + entry.getKey() + " requires provider and currency");
                }
                String providerRaw = value.get("provider").getAsString();
                String currencyRaw = value.get("currency").getAsString();
                // A provider of viscript_shop or vss always maps to VSS money; the currency value
                // is read but not checked in this branch.
                if ("viscript_shop".equals(providerRaw) || "vss".equals(providerRaw)) {
                    ref = CurrencyRef.vssMoney();
                } else {
                    ResourceLocation providerId = parseId(providerRaw, "provider for currency " + entry.getKey());
                    ResourceLocation currencyId = parseId(currencyRaw, "currency id for " + entry.getKey());
                    ref = new CurrencyRef(providerId, currencyId);
                }
            } else {
                throw new IllegalStateException("Unknown currency type for " + entry.getKey() + ": " + type);
            }
            result.put(entry.getKey(), ref);
        }
        return result;
    }

    /**
     * Alias names win over ids. With an alias "gold", the string "gold" resolves to that alias.
     * Without an alias, "minecraft:emerald" becomes an item currency, and "vss:money" or
     * "viscript_shop:money" becomes VSS money.
     */
    private static CurrencyRef parseCurrencyRef(String raw, Map<String, CurrencyRef> aliases, String field, int level) {
        CurrencyRef alias = aliases.get(raw);
        if (alias != null) {
            return alias;
        }
        ResourceLocation legacy = parseId(raw, field + " for level " + level);
        if (("viscript_shop".equals(legacy.getNamespace()) || "vss".equals(legacy.getNamespace()))
                && "money".equals(legacy.getPath())) {
            return CurrencyRef.vssMoney();
        }
        return CurrencyRef.item(legacy);
    }

    private static ResourceLocation parseId(String raw, String field) {
        // tryParse returns null instead of throwing for a malformed id; this turns that into an
        // error naming the field.
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            throw new IllegalStateException("Invalid " + field + ": " + raw);
        }
        return id;
    }

    /**
     * Written only when the file does not exist. Levels 1-3 cost 2, 4 and 8 gold ingots, and
     * levels 4-5 cost 3 and 6 emeralds.
     */
    private static String defaultConfigText() {
        return """
                {
                  // Define reusable observation and redemption currencies here. Existing direct item IDs still work.
                  "currencies": {
                    "gold": { "type": "item", "item": "minecraft:gold_ingot" },
                    "emerald": { "type": "item", "item": "minecraft:emerald" },
                    // Optional VSS example:
                    // "vss_money": { "type": "external", "provider": "viscript_shop", "currency": "money" },
                  },
                  "levels": {
                    // Levels 1-3 use gold ingots by default as the base currency.
                    "1": {
                      "observe_currency": "gold",
                      "observe_cost": 2,
                      "redeem_currency": "gold",
                    },
                    "2": {
                      "observe_currency": "gold",
                      "observe_cost": 4,
                      "redeem_currency": "gold",
                    },
                    "3": {
                      "observe_currency": "gold",
                      "observe_cost": 8,
                      "redeem_currency": "gold",
                    },

                    // Levels 4-5 use emeralds by default for higher variance rewards.
                    "4": {
                      "observe_currency": "emerald",
                      "observe_cost": 3,
                      "redeem_currency": "emerald",
                    },
                    "5": {
                      "observe_currency": "emerald",
                      "observe_cost": 6,
                      "redeem_currency": "emerald",
                    },
                  },
                }
                """;
    }

    public static int getRefreshHour() {
        ensureLoaded();
        if (syncedRefreshHour >= 0) {
            return syncedRefreshHour;
        }
        return refreshHour;
    }

    public static int getRefreshMinute() {
        ensureLoaded();
        if (syncedRefreshMinute >= 0) {
            return syncedRefreshMinute;
        }
        return refreshMinute;
    }

    /**
     * The synced entry is checked first, then the configured one. A level outside 1..5, e.g. 6,
     * has neither and throws.
     */
    public static LevelConfig getLevel(int level) {
        ensureLoaded();
        LevelConfig syncedCfg = syncedLevels.get(level);
        if (syncedCfg != null) {
            return syncedCfg;
        }
        LevelConfig cfg = levels.get(level);
        if (cfg == null) {
            throw new IllegalArgumentException("No configuration for level " + level);
        }
        return cfg;
    }

    /**
     * Returns the active configured levels only, without any synced/client override.
     */
    public static Map<Integer, LevelConfig> getConfiguredLevelsSnapshot() {
        // Returns a new map, so callers cannot change the live table, though the LevelConfig
        // instances are shared.
        ensureLoaded();
        return new HashMap<>(levels);
    }

    /**
     * Ignores any synced override.
     */
    public static int getConfiguredRefreshHour() {
        ensureLoaded();
        return refreshHour;
    }

    public static int getConfiguredRefreshMinute() {
        ensureLoaded();
        return refreshMinute;
    }

    public static String getConfiguredRawText() {
        ensureLoaded();
        return configuredRawText;
    }

    /**
     * Uses the same parser and checks as the file, but stores the result only in the synced
     * tables; the configured values and the loaded flag stay untouched.
     */
    public static void applySyncedRawText(String raw) {
        ParsedLevels parsed = parseRaw(raw);
        applySyncedLevels(parsed.refreshHour(), parsed.refreshMinute(), parsed.levels(), parsed.currencies());
    }

    /**
     * Public overload for callers without currency aliases; it empties the synced currency table.
     */
    public static void applySyncedLevels(int refreshHour, int refreshMinute, Map<Integer, LevelConfig> remoteLevels) {
        applySyncedLevels(refreshHour, refreshMinute, remoteLevels, Map.of());
    }

    private static void applySyncedLevels(int refreshHour, int refreshMinute, Map<Integer, LevelConfig> remoteLevels,
                                          Map<String, CurrencyRef> remoteCurrencies) {
        // All checks and the copy happen before any field changes, so a rejected sync leaves the
        // previous override in place.
        if (refreshHour < 0 || refreshHour > 23) {
            throw new IllegalArgumentException("Synced refresh_hour must be between 0 and 23");
        }
        if (refreshMinute < 0 || refreshMinute > 59) {
            throw new IllegalArgumentException("Synced refresh_minute must be between 0 and 59");
        }

        Map<Integer, LevelConfig> copy = new HashMap<>();
        // Only keys 1 to 5 are copied. Extra entries in remoteLevels are dropped, and a missing
        // one aborts the whole sync.
        for (int i = 1; i <= 5; i++) {
            LevelConfig cfg = remoteLevels.get(i);
            if (cfg == null) {
                throw new IllegalArgumentException("Synced tidal_levels missing level " + i);
            }
            copy.put(i, cfg);
        }

        syncedRefreshHour = refreshHour;
        syncedRefreshMinute = refreshMinute;
        syncedLevels.clear();
        syncedLevels.putAll(copy);
        syncedCurrencies.clear();
        syncedCurrencies.putAll(remoteCurrencies);
        LOGGER.info("Applied synced tidal_levels from server: refresh at {}:{}, {} levels",
                refreshHour, refreshMinute, syncedLevels.size());
    }

    /**
     * Synced values alone are not enough; the file must have been loaded successfully.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            throw new IllegalStateException("TidalLevelsConfig not loaded");
        }
    }

    /**
     * Holds the result of one parse, so loadFromFile and applySyncedRawText receive the time,
     * levels and currencies together.
     */
    private record ParsedLevels(
            int refreshHour,
            int refreshMinute,
            Map<Integer, LevelConfig> levels,
            Map<String, CurrencyRef> currencies
    ) {
    }
}

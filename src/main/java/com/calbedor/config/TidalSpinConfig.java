/*
 * Loads the Tidal Spin tuning values from a JSON-style config file, or from raw text sent by the
 * server, and serves them through static getters. Raw text goes through parseRaw into an immutable
 * Parsed snapshot, and apply then copies that snapshot into the static fields. A parse error
 * throws before apply runs, so a failed reload leaves the previous values in place. Every public
 * getter calls ensureLoaded first, so load, reload or applySyncedRawText must succeed once before
 * any value is read. The derived getters clamp levels, modes and hands into range and apply
 * moon-phase adjustments on top of the stored lists.
 */
package com.calbedor.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Static-only holder with a private constructor; all state is class-wide, so one loaded config is
 * shared by every caller in the process.
 */
public final class TidalSpinConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set only after a full parse and apply succeed; load uses it to skip work, and every getter
     * uses it through ensureLoaded.
     */
    private static boolean loaded = false;
    /**
     * Holds the exact text that was last applied, so it can be handed back unchanged through
     * getConfiguredRawText.
     */
    private static String configuredRawText = "";

    private static final List<Integer> DEFAULT_OBSERVE_GAINS = List.of(20, 28, 55, 85, 140);
    private static final List<Integer> DEFAULT_REDEEM_GAINS = List.of(35, 50, 95, 150, 250);
    private static final List<Integer> DEFAULT_ABANDON_GAINS = List.of(12, 18, 35, 55, 90);
    private static final List<Integer> DEFAULT_MODE_SYMBOL_COUNTS = List.of(5, 6, 7);
    private static final List<Integer> DEFAULT_MODE_STARTING_POINTS = List.of(36, 42, 50);
    /**
     * Three rows for shallow, returning and deep, each indexed by hand result 0 to 6; the first
     * entry of every row is 0, which modeRewardLevelList also enforces for configured rows.
     */
    private static final List<List<Integer>> DEFAULT_MODE_REWARD_LEVELS = List.of(
            List.of(0, 1, 1, 2, 2, 2, 2),
            List.of(0, 2, 2, 3, 3, 4, 4),
            List.of(0, 3, 3, 4, 5, 5, 5)
    );

    /**
     * These starting values mirror the defaults, but every public getter requires a load first, so
     * callers only ever see what apply wrote.
     */
    private static boolean enabled = true;
    private static boolean entryFeeEnabled = false;
    private static double entryCostMultiplier = 1.0d;
    private static boolean creativeFreeEntry = true;
    private static boolean creativeFreeCosts = true;
    private static boolean orbCostEnabled = true;
    private static int stage1Max = 300;
    private static int stage2Max = 1200;
    private static int stage3Max = 3600;
    private static List<Integer> observeGainsByLevel = DEFAULT_OBSERVE_GAINS;
    private static List<Integer> redeemGainsByLevel = DEFAULT_REDEEM_GAINS;
    private static List<Integer> abandonGainsByLevel = DEFAULT_ABANDON_GAINS;
    private static int shallowCost = 100;
    private static int returningCost = 400;
    private static int deepCost = 1000;
    private static int symbolCount = 6;
    private static List<Integer> modeSymbolCounts = DEFAULT_MODE_SYMBOL_COUNTS;
    private static int basePoints = 17;
    private static List<Integer> modeStartingPoints = DEFAULT_MODE_STARTING_POINTS;
    private static List<List<Integer>> modeRewardLevels = DEFAULT_MODE_REWARD_LEVELS;
    private static int fullMoonBonusPoints = 3;
    private static boolean moonModifiersEnabled = true;
    /**
     * Cost sequences are read through sequenceCost, which clamps the index, so the last entry
     * repeats for every later use.
     */
    private static List<Integer> lockCosts = List.of(1, 2, 4, 8);
    private static List<Integer> fullRefreshCosts = List.of(5);
    private static List<Integer> doubleCosts = List.of(3, 5, 8);
    private static List<Integer> tripleCosts = List.of(4, 7, 11);
    private static List<Integer> driftCosts = List.of(3, 5, 8);
    private static int orbRangeHintChance = 65;

    private TidalSpinConfig() {
    }

    /**
     * Loads at most once: if a file load or a synced apply has already set loaded, this returns
     * without touching the file.
     */
    public static void load(Path configFile) {
        if (loaded) {
            return;
        }

        loadFromFile(configFile);
    }

    /**
     * Always rereads and reapplies the file, replacing any values that were synced from the
     * server.
     */
    public static void reload(Path configFile) {
        loadFromFile(configFile);
    }

    /**
     * Parses the file only to surface errors and never applies it; as a side effect, a missing
     * file is still created with the default text.
     */
    public static void validate(Path configFile) {
        try {
            parseRaw(readOrCreateConfig(configFile));
        } catch (IOException e) {
            throw new RuntimeException("Failed to validate " + configFile.getFileName(), e);
        }
    }

    /**
     * Returns the text behind the current values; passing it to applySyncedRawText reproduces the
     * same values, because parsing is deterministic.
     */
    public static String getConfiguredRawText() {
        ensureLoaded();
        return configuredRawText;
    }

    /**
     * Parses before assigning anything, so malformed text throws and leaves the current config and
     * the loaded flag unchanged; after success, a later load call is a no-op.
     */
    public static void applySyncedRawText(String raw) {
        Parsed parsed = parseRaw(raw);
        apply(parsed);
        configuredRawText = raw;
        loaded = true;
        LOGGER.info("Applied synced tidal_spin from server");
    }

    /**
     * Order matters: the raw text and loaded are set only after parse and apply succeed.
     * IOExceptions are wrapped unchecked, while parse errors propagate as thrown.
     */
    private static void loadFromFile(Path configFile) {
        try {
            String raw = readOrCreateConfig(configFile);
            Parsed parsed = parseRaw(raw);
            apply(parsed);
            configuredRawText = raw;
            loaded = true;
            LOGGER.info("Loaded {}", configFile.getFileName());
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + configFile.getFileName(), e);
        }
    }

    /**
     * Creates the parent directories and, only when the file does not exist, writes
     * defaultConfigText; an existing file is never overwritten. The file is then read back as
     * UTF-8.
     */
    private static String readOrCreateConfig(Path configFile) throws IOException {
        // A bare file name has no parent, so directory creation is skipped in that case.
        if (configFile.getParent() != null) {
            Files.createDirectories(configFile.getParent());
        }

        if (!Files.exists(configFile)) {
            Files.writeString(configFile, defaultConfigText(), StandardCharsets.UTF_8);
        }

        return Files.readString(configFile, StandardCharsets.UTF_8);
    }

    /**
     * Scalar values that are out of range are silently clamped, while list values that are out of
     * range or the wrong size throw IllegalStateException; Gson errors from malformed input or
     * unreadable values also propagate.
     */
    private static Parsed parseRaw(String raw) {
        // The raw text goes through ConfigJson5.toStrictJson, and Gson then parses the result.
        JsonElement rootElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!rootElement.isJsonObject()) {
            throw new IllegalStateException("tidal_spin config root must be an object");
        }

        JsonObject root = rootElement.getAsJsonObject();
        // A section that is missing or is not an object comes back as null; below, null sections
        // fall back to the full defaults.
        JsonObject entry = object(root, "entry");
        JsonObject points = object(root, "points");
        JsonObject costs = object(root, "costs");
        JsonObject progress = object(root, "progress");
        JsonObject modes = object(root, "modes");
        JsonObject difficulty = object(root, "difficulty");
        JsonObject orbRangeHint = object(root, "orb_range_hint");
        JsonObject moon = object(root, "moon_modifiers");
        // These seeds only matter when the section exists but lacks the by-level array. For
        // example, progress with "observe_gain": 30 and no observe_gain_by_level gives [30, 30,
        // 30, 30, 30]; a missing progress section gives DEFAULT_OBSERVE_GAINS instead.
        int observeGainFallback = progress == null ? DEFAULT_OBSERVE_GAINS.get(0) : clampInt(integer(progress, "observe_gain", DEFAULT_OBSERVE_GAINS.get(0)), 0, 9999);
        int redeemGainFallback = progress == null ? DEFAULT_REDEEM_GAINS.get(0) : clampInt(integer(progress, "redeem_gain", DEFAULT_REDEEM_GAINS.get(0)), 0, 9999);
        int abandonGainFallback = progress == null ? DEFAULT_ABANDON_GAINS.get(0) : clampInt(integer(progress, "abandon_gain", DEFAULT_ABANDON_GAINS.get(0)), 0, 9999);
        // Clamped to 3..7 and reused as the fallback for every mode, so "symbol_count": 9 yields 7
        // here and [7, 7, 7] if symbol_count_by_mode is absent.
        int symbolCountFallback = difficulty == null ? 6 : clampInt(integer(difficulty, "symbol_count", 6), 3, 7);
        // Clamped to 0..999 and likewise repeated three times as the starting-points fallback when
        // modes lacks starting_points_by_mode.
        int basePointsFallback = clampInt(points == null ? 17 : integer(points, "base", 17), 0, 999);

        // The argument order must match the Parsed components exactly. Note the flag defaults:
        // entry enabled is false unless the section says otherwise, while the creative_free,
        // orb_cost_enabled and moon enabled flags use "null ||" so that a missing section means
        // true.
        return new Parsed(
                bool(root, "enabled", true),
                entry != null && bool(entry, "enabled", false),
                clampDouble(entry == null ? 1.0d : dbl(entry, "cost_multiplier", 1.0d), 0.0d, 10.0d),
                entry == null || bool(entry, "creative_free", true),
                costs == null || bool(costs, "creative_free", true),
                costs == null || bool(costs, "orb_cost_enabled", true),
                progress == null ? 300 : clampInt(integer(progress, "stage1_max", 300), 1, 9999),
                progress == null ? 1200 : clampInt(integer(progress, "stage2_max", 1200), 1, 9999),
                progress == null ? 3600 : clampInt(integer(progress, "stage3_max", 3600), 1, 9999),
                progress == null ? DEFAULT_OBSERVE_GAINS : levelIntList(progress, "observe_gain_by_level", repeated(observeGainFallback)),
                progress == null ? DEFAULT_REDEEM_GAINS : levelIntList(progress, "redeem_gain_by_level", repeated(redeemGainFallback)),
                progress == null ? DEFAULT_ABANDON_GAINS : levelIntList(progress, "abandon_gain_by_level", repeated(abandonGainFallback)),
                modes == null ? 100 : clampInt(integer(modes, "shallow_cost", 100), 1, 9999),
                modes == null ? 400 : clampInt(integer(modes, "returning_cost", 400), 1, 9999),
                modes == null ? 1000 : clampInt(integer(modes, "deep_cost", 1000), 1, 9999),
                symbolCountFallback,
                modes == null ? DEFAULT_MODE_SYMBOL_COUNTS : modeIntList(modes, "symbol_count_by_mode", repeatedModes(symbolCountFallback), 3, 7),
                basePointsFallback,
                modes == null ? DEFAULT_MODE_STARTING_POINTS : modeIntList(modes, "starting_points_by_mode", repeatedModes(basePointsFallback), 0, 999),
                modes == null ? DEFAULT_MODE_REWARD_LEVELS : modeRewardLevelList(modes, "reward_levels_by_mode", DEFAULT_MODE_REWARD_LEVELS),
                clampInt(points == null ? 3 : integer(points, "full_moon_bonus", 3), 0, 999),
                moon == null || bool(moon, "enabled", true),
                costs == null ? List.of(1, 2, 4, 8) : intList(costs, "lock", List.of(1, 2, 4, 8)),
                costs == null ? List.of(5) : intList(costs, "full_refresh", List.of(5)),
                costs == null ? List.of(3, 5, 8) : intList(costs, "double", List.of(3, 5, 8)),
                costs == null ? List.of(4, 7, 11) : intList(costs, "triple", List.of(4, 7, 11)),
                costs == null ? List.of(3, 5, 8) : intList(costs, "drift", List.of(3, 5, 8)),
                orbRangeHint == null ? 65 : clampInt(integer(orbRangeHint, "chance_percent", 65), 0, 100)
        );
    }

    /**
     * Copies one validated snapshot into the static fields; no field is touched unless parsing has
     * already succeeded.
     */
    private static void apply(Parsed parsed) {
        enabled = parsed.enabled();
        entryFeeEnabled = parsed.entryFeeEnabled();
        entryCostMultiplier = parsed.entryCostMultiplier();
        creativeFreeEntry = parsed.creativeFreeEntry();
        creativeFreeCosts = parsed.creativeFreeCosts();
        orbCostEnabled = parsed.orbCostEnabled();
        stage1Max = parsed.stage1Max();
        // Forces the stage caps to be non-decreasing. For example, parsed stage1 500, stage2 300
        // and stage3 3600 become 500, 500 and 3600, which keeps stageCapForLevel and the mode
        // thresholds monotonic.
        stage2Max = Math.max(stage1Max, parsed.stage2Max());
        stage3Max = Math.max(stage2Max, parsed.stage3Max());
        observeGainsByLevel = parsed.observeGainsByLevel();
        redeemGainsByLevel = parsed.redeemGainsByLevel();
        abandonGainsByLevel = parsed.abandonGainsByLevel();
        shallowCost = parsed.shallowCost();
        returningCost = parsed.returningCost();
        deepCost = parsed.deepCost();
        symbolCount = parsed.symbolCount();
        modeSymbolCounts = parsed.modeSymbolCounts();
        basePoints = parsed.basePoints();
        modeStartingPoints = parsed.modeStartingPoints();
        modeRewardLevels = parsed.modeRewardLevels();
        fullMoonBonusPoints = parsed.fullMoonBonusPoints();
        moonModifiersEnabled = parsed.moonModifiersEnabled();
        lockCosts = parsed.lockCosts();
        fullRefreshCosts = parsed.fullRefreshCosts();
        doubleCosts = parsed.doubleCosts();
        tripleCosts = parsed.tripleCosts();
        driftCosts = parsed.driftCosts();
        orbRangeHintChance = parsed.orbRangeHintChance();
    }

    /**
     * Treats a present key holding a non-object (for example a number) the same as an absent key,
     * so that whole section falls back to defaults.
     */
    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
    }

    /**
     * Only absence triggers the fallback; a present value is handed to Gson's getAsBoolean as-is.
     */
    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        return parent.has(key) ? parent.get(key).getAsBoolean() : fallback;
    }

    /**
     * As with bool, a present key is converted by Gson and may throw if it cannot be read as an
     * int; range clamping is left to the caller.
     */
    private static int integer(JsonObject parent, String key, int fallback) {
        return parent.has(key) ? parent.get(key).getAsInt() : fallback;
    }

    private static double dbl(JsonObject parent, String key, double fallback) {
        return parent.has(key) ? parent.get(key).getAsDouble() : fallback;
    }

    /**
     * Parses a cost sequence: each value must be 0..999 and the list must be non-empty, which
     * keeps sequenceCost's index clamp in bounds. Any violation throws rather than clamping.
     */
    private static List<Integer> intList(JsonObject parent, String key, List<Integer> fallback) {
        if (!parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new IllegalStateException("tidal_spin costs." + key + " must be an array");
        }

        List<Integer> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            int value = entry.getAsInt();
            if (value < 0 || value > 999) {
                throw new IllegalStateException("tidal_spin costs." + key + " values must be between 0 and 999");
            }

            values.add(value);
        }

        // An empty array would make sequenceCost compute index -1 clamped to 0 and then fail on
        // get, so it is rejected here.
        if (values.isEmpty()) {
            throw new IllegalStateException("tidal_spin costs." + key + " cannot be empty");
        }

        // The list is copied to an immutable list so the stored config cannot change after apply.
        return List.copyOf(values);
    }

    /**
     * A level list must have exactly five values in 0..9999, matching the five indices
     * gainForLevel can produce.
     */
    private static List<Integer> levelIntList(JsonObject parent, String key, List<Integer> fallback) {
        if (!parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new IllegalStateException("tidal_spin progress." + key + " must be an array");
        }

        List<Integer> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            int value = entry.getAsInt();
            if (value < 0 || value > 9999) {
                throw new IllegalStateException("tidal_spin progress." + key + " values must be between 0 and 9999");
            }

            values.add(value);
        }

        if (values.size() != 5) {
            throw new IllegalStateException("tidal_spin progress." + key + " must contain exactly 5 values");
        }

        return List.copyOf(values);
    }

    /**
     * Builds the five-level fallback used when only a legacy single value is configured.
     */
    private static List<Integer> repeated(int value) {
        return List.of(value, value, value, value, value);
    }

    /**
     * Builds the three-mode fallback, one entry each for shallow, returning and deep.
     */
    private static List<Integer> repeatedModes(int value) {
        return List.of(value, value, value);
    }

    /**
     * Takes the allowed range from the caller: 3..7 for symbol counts and 0..999 for starting
     * points. Exactly three values are required so modeIndex 0..2 is always valid.
     */
    private static List<Integer> modeIntList(JsonObject parent, String key, List<Integer> fallback, int min, int max) {
        if (!parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new IllegalStateException("tidal_spin modes." + key + " must be an array");
        }

        List<Integer> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            int value = entry.getAsInt();
            if (value < min || value > max) {
                throw new IllegalStateException("tidal_spin modes." + key + " values must be between " + min + " and " + max);
            }

            values.add(value);
        }

        if (values.size() != 3) {
            throw new IllegalStateException("tidal_spin modes." + key + " must contain exactly 3 values");
        }

        return List.copyOf(values);
    }

    /**
     * Requires exactly three rows of seven values each, every value in 0..5 and each row starting
     * at 0, so rewardLevel's clamped mode and hand indices always hit a real entry.
     */
    private static List<List<Integer>> modeRewardLevelList(JsonObject parent, String key, List<List<Integer>> fallback) {
        if (!parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new IllegalStateException("tidal_spin modes." + key + " must be an array");
        }

        List<List<Integer>> modes = new ArrayList<>();
        for (JsonElement modeElement : element.getAsJsonArray()) {
            if (!modeElement.isJsonArray()) {
                throw new IllegalStateException("tidal_spin modes." + key + " entries must be arrays");
            }

            List<Integer> values = new ArrayList<>();
            for (JsonElement entry : modeElement.getAsJsonArray()) {
                int value = entry.getAsInt();
                if (value < 0 || value > 5) {
                    throw new IllegalStateException("tidal_spin modes." + key + " values must be between 0 and 5");
                }

                values.add(value);
            }

            // The first entry is the reward for a hand of "none", and it must be 0.
            if (values.size() != 7 || values.get(0) != 0) {
                throw new IllegalStateException("tidal_spin modes." + key + " entries must contain 7 values and start with 0");
            }

            modes.add(List.copyOf(values));
        }

        // The row count is checked after all rows are validated, so a bad value reports before a
        // wrong count does.
        if (modes.size() != 3) {
            throw new IllegalStateException("tidal_spin modes." + key + " must contain exactly 3 mode entries");
        }

        return List.copyOf(modes);
    }

    /**
     * Clamps the use index into the list, so uses past the end repeat the last value. For example,
     * with [1, 2, 4, 8] index 5 gives 8 and index -1 gives 1; the list must be non-empty, which
     * intList guarantees.
     */
    private static int sequenceCost(List<Integer> values, int useIndex) {
        int index = Math.max(0, Math.min(useIndex, values.size() - 1));
        return values.get(index);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Guards every public getter so nothing reads the placeholder initial field values before a
     * load.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            throw new IllegalStateException("TidalSpinConfig not loaded");
        }
    }

    public static boolean enabled() {
        ensureLoaded();
        return enabled;
    }

    public static boolean entryFeeEnabled() {
        ensureLoaded();
        return entryFeeEnabled;
    }

    public static double entryCostMultiplier() {
        ensureLoaded();
        return entryCostMultiplier;
    }

    public static boolean creativeFreeEntry() {
        ensureLoaded();
        return creativeFreeEntry;
    }

    public static boolean creativeFreeCosts() {
        ensureLoaded();
        return creativeFreeCosts;
    }

    /**
     * Same value as stage3Max, the top of the shared Tide value.
     */
    public static int maxTideValue() {
        ensureLoaded();
        return stage3Max;
    }

    public static int stage1Max() {
        ensureLoaded();
        return stage1Max;
    }

    public static int stage2Max() {
        ensureLoaded();
        return stage2Max;
    }

    public static int stage3Max() {
        ensureLoaded();
        return stage3Max;
    }

    public static int gainForAction(String action) {
        return gainForAction(action, 1);
    }

    /**
     * Any action other than "redeem" or "abandon" gets the observe gains; a null action throws
     * NullPointerException from the string switch.
     */
    public static int gainForAction(String action, int level) {
        ensureLoaded();
        return switch (action) {
            case "redeem" -> gainForLevel(redeemGainsByLevel, level);
            case "abandon" -> gainForLevel(abandonGainsByLevel, level);
            default -> gainForLevel(observeGainsByLevel, level);
        };
    }

    /**
     * Maps level 1..5 to index 0..4 and clamps outside values. For example, level 0 reads index 0
     * and level 7 reads index 4, which is 140 with the default observe gains.
     */
    private static int gainForLevel(List<Integer> values, int level) {
        int index = Math.max(0, Math.min(4, level - 1));
        return values.get(index);
    }

    /**
     * Levels 1 to 2 can fill only stage 1, levels 3 to 4 up to stage 2, and level 5 or above all
     * stages; levels below 1 get the stage 1 cap.
     */
    public static int stageCapForLevel(int level) {
        ensureLoaded();
        if (level >= 5) {
            return stage3Max;
        }
        if (level >= 3) {
            return stage2Max;
        }
        return stage1Max;
    }

    /**
     * Mode 1, and any unknown mode number, is charged as shallow.
     */
    public static int modeCost(int mode) {
        ensureLoaded();
        return switch (mode) {
            case 2 -> returningCost;
            case 3 -> deepCost;
            default -> shallowCost;
        };
    }

    /**
     * Takes the larger of the mode's cost and the first value past the previous stage cap,
     * matching canStartMode. With the defaults, returning needs max(400, 301) = 400; with
     * returning_cost 200 it would need 301.
     */
    public static int modeRequiredTideValue(int mode) {
        ensureLoaded();
        return switch (mode) {
            case 2 -> Math.max(returningCost, stage1Max + 1);
            case 3 -> Math.max(deepCost, stage2Max + 1);
            default -> shallowCost;
        };
    }

    /**
     * Returning and deep require both passing the previous stage cap and affording the cost; every
     * other mode only checks the shallow cost.
     */
    public static boolean canStartMode(int mode, int tideValue) {
        ensureLoaded();
        return switch (mode) {
            case 2 -> tideValue > stage1Max && tideValue >= returningCost;
            case 3 -> tideValue > stage2Max && tideValue >= deepCost;
            default -> tideValue >= shallowCost;
        };
    }

    public static int symbolCount() {
        ensureLoaded();
        return symbolCount;
    }

    /**
     * Reads the per-mode list, unlike symbolCount(), which returns the single difficulty value.
     */
    public static int symbolCount(int mode) {
        ensureLoaded();
        return modeValue(modeSymbolCounts, mode);
    }

    public static int startingPoints(int moonPhase) {
        return startingPoints(1, moonPhase);
    }

    /**
     * Moon phase 0 adds the full-moon bonus only while moon modifiers are on. For example, mode 2
     * with defaults gives 42 + 3 = 45.
     */
    public static int startingPoints(int mode, int moonPhase) {
        ensureLoaded();
        return modeValue(modeStartingPoints, mode) + (moonModifiersEnabled && moonPhase == 0 ? fullMoonBonusPoints : 0);
    }

    public static int startingPointsForMode(int mode) {
        ensureLoaded();
        return modeValue(modeStartingPoints, mode);
    }

    /**
     * Both indices are clamped. For example, with the defaults, mode 3 and hand 4 read row [0, 3,
     * 3, 4, 5, 5, 5] at index 4, which is 5, while hand -1 reads index 0, which is 0.
     */
    public static int rewardLevel(int mode, int hand) {
        ensureLoaded();
        int modeIndex = modeIndex(mode);
        int handIndex = Math.max(0, Math.min(6, hand));
        return modeRewardLevels.get(modeIndex).get(handIndex);
    }

    private static int modeValue(List<Integer> values, int mode) {
        return values.get(modeIndex(mode));
    }

    /**
     * Maps modes 1..3 to indices 0..2; mode 0 or below reads shallow and mode 4 or above reads
     * deep.
     */
    private static int modeIndex(int mode) {
        return Math.max(0, Math.min(2, mode - 1));
    }

    /**
     * The base cost comes from the lock sequence, indexed by how many slots are already locked.
     */
    public static int lockCost(int lockedCount, int lockActions, int moonPhase) {
        ensureLoaded();
        int base = sequenceCost(lockCosts, lockedCount);
        // During moon phase 2 the first lock action of a spin is free, and this check runs before
        // the surcharge below.
        if (moonModifiersEnabled && moonPhase == 2 && lockActions == 0) {
            return 0;
        }
        // Otherwise, phase 2 adds 1 once two or more slots are locked. For example, lockedCount 2
        // with lockActions 1 gives 4 + 1 = 5.
        if (moonModifiersEnabled && moonPhase == 2 && lockedCount >= 2) {
            return Math.max(0, base + 1);
        }
        return base;
    }

    /**
     * When orb costs are disabled, every operation is free before any moon adjustment.
     */
    public static int orbCost(int op, int fullRefreshUses, int doubleUses, int tripleUses, int driftUses, int moonPhase) {
        ensureLoaded();
        if (!orbCostEnabled) {
            return 0;
        }

        // Double, triple and drift start from the first sequence value and add 1 per prior use;
        // for example, a double with doubleUses 2 costs 3 + 2 = 5. Op 4 is free and unknown ops
        // cost 999.
        int cost = switch (op) {
            case 0 -> sequenceCost(fullRefreshCosts, 0);
            case 1 -> sequenceCost(doubleCosts, 0) + doubleUses;
            case 2 -> sequenceCost(tripleCosts, 0) + tripleUses;
            case 3 -> sequenceCost(driftCosts, 0) + driftUses;
            case 4 -> 0;
            default -> 999;
        };

        // Moon phase adjustments: phase 4 makes double 1 cheaper and triple 1 dearer, phase 7
        // makes triple 1 cheaper, and phase 5 makes drift 1 cheaper. A double with 2 uses at phase
        // 4 costs 5 - 1 = 4.
        if (moonModifiersEnabled) {
            if (op == 1 && moonPhase == 4) cost -= 1;
            if (op == 2 && moonPhase == 4) cost += 1;
            if (op == 2 && moonPhase == 7) cost -= 1;
            if (op == 3 && moonPhase == 5) cost -= 1;
        }

        // The final cost is floored at 0, so a discount never yields a negative cost.
        return Math.max(0, cost);
    }

    public static int orbRangeHintChance() {
        ensureLoaded();
        return orbRangeHintChance;
    }

    /**
     * The text written on first run; its keys match those parseRaw reads, and its comment lines
     * explain each setting to whoever edits the file.
     */
    private static String defaultConfigText() {
        return """
                {
                  // Whether Tide Spin is available from observed white cards.
                  "enabled": true,

                  "entry": {
                    // Whether entering Tide Spin consumes an entry cost.
                    "enabled": false,

                    // Entry cost uses sqrt(observe_cost * redeem_cost), then applies this multiplier.
                    "cost_multiplier": 1.0,

                    // Creative players can enter Tide Spin without entry cost.
                    "creative_free": true
                  },

                  "progress": {
                    // One shared Tide value. Low levels can only fill the first stage,
                    // mid levels can fill the second stage, and level V can fill all stages.
                    "stage1_max": 300,
                    "stage2_max": 1200,
                    "stage3_max": 3600,

                    // Gains are level I-V. Batch observe applies per opened card.
                    // Legacy single-value observe_gain / redeem_gain / abandon_gain still work if these arrays are omitted.
                    "observe_gain_by_level": [20, 28, 55, 85, 140],
                    "redeem_gain_by_level": [35, 50, 95, 150, 250],
                    "abandon_gain_by_level": [12, 18, 35, 55, 90]
                  },

                  "modes": {
                    // Independent Tide Spin mode costs paid from the shared Tide value.
                    "shallow_cost": 100,
                    "returning_cost": 400,
                    "deep_cost": 1000,

                    // Per mode: shallow, returning, deep.
                    // Shallow is easier and more controllable; deep is harder but reaches higher reward levels.
                    "symbol_count_by_mode": [5, 6, 7],
                    "starting_points_by_mode": [36, 42, 50],

                    // Per mode, indexed by hand result: none, one pair, two pair, three, full house, four, five.
                    "reward_levels_by_mode": [
                      [0, 1, 1, 2, 2, 2, 2],
                      [0, 2, 2, 3, 3, 4, 4],
                      [0, 3, 3, 4, 5, 5, 5]
                    ]
                  },

                  "difficulty": {
                    // Fewer symbols make pairs and multiples easier during testing. Valid range: 3-7.
                    "symbol_count": 6
                  },

                  "points": {
                    // Base tide points available after entering Tide Spin.
                    "base": 17,

                    // Extra starting tide points during full moon.
                    "full_moon_bonus": 3
                  },

                  "costs": {
                    // Creative players ignore lock and micro-adjustment tide point costs.
                    "creative_free": true,

                    // If false, micro-adjustments cost 0 tide points in survival.
                    "orb_cost_enabled": true,

                    // Lock uses sequence rule: [1, 2, 3] means use 1, then 2, then 3 forever.
                    // Full refresh always uses the first value. Double/triple/drift use the first value as base and then +1 per use in the same spin.
                    "lock": [1, 2, 4, 8],
                    "full_refresh": [5],
                    "double": [3],
                    "triple": [4],
                    "drift": [3]
                  },

                  "orb_range_hint": {
                    // Chance that Double / Triple / Drift displays its exact affected slots.
                    // Hidden ranges are still fixed server-side, but the UI shows ?-?.
                    "chance_percent": 65
                  },

                  "moon_modifiers": {
                    // Keeps the current moon-phase bonuses and penalties.
                    "enabled": true
                  }
                }
                """;
    }

    /**
     * An immutable snapshot of one full parse, letting parseRaw finish and validate everything
     * before apply changes any static field.
     */
    private record Parsed(
            boolean enabled,
            boolean entryFeeEnabled,
            double entryCostMultiplier,
            boolean creativeFreeEntry,
            boolean creativeFreeCosts,
            boolean orbCostEnabled,
            int stage1Max,
            int stage2Max,
            int stage3Max,
            List<Integer> observeGainsByLevel,
            List<Integer> redeemGainsByLevel,
            List<Integer> abandonGainsByLevel,
            int shallowCost,
            int returningCost,
            int deepCost,
            int symbolCount,
            List<Integer> modeSymbolCounts,
            int basePoints,
            List<Integer> modeStartingPoints,
            List<List<Integer>> modeRewardLevels,
            int fullMoonBonusPoints,
            boolean moonModifiersEnabled,
            List<Integer> lockCosts,
            List<Integer> fullRefreshCosts,
            List<Integer> doubleCosts,
            List<Integer> tripleCosts,
            List<Integer> driftCosts,
            int orbRangeHintChance
    ) {
    }
}

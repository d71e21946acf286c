/*
 * Loads the trsset config: reads a JSON5-style file, first writing the default text if it is
 * absent, converts it with ConfigJson5 and checks every section through Gson into a Parsed
 * snapshot, which apply then copies into the static fields the getters read. load, reload and
 * applySyncedRawText each parse before they apply, so text that fails any check throws and leaves
 * the values applied earlier untouched. Every getter except getCardsPerPage throws until one of
 * those three has succeeded. validate and setObserveModeAndSave run the same checks but leave the
 * applied values unchanged.
 */
package com.calbedor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.Locale;
import java.util.Random;

import org.slf4j.Logger;

public final class TrsSetConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Set only after a successful apply; load returns early once it is true, and ensureLoaded
     * rejects getter calls while it is false.
     */
    private static boolean loaded = false;
    /**
     * The exact text last applied, comments included, as returned by getConfiguredRawText and
     * accepted by applySyncedRawText.
     */
    private static String configuredRawText = "";

    /**
     * Allowed values for observe.mode; choice and setObserveModeAndSave compare against these
     * after trimming and lower-casing.
     */
    private static final List<String> OBSERVE_MODES = List.of("manual", "random_single", "blind_level");
    private static final List<String> REFRESH_MODES = List.of("game_day", "real_daily", "interval", "manual_only");
    /**
     * Every known level color target, which also serves as the default when apply_to is absent.
     */
    private static final List<String> LEVEL_COLOR_TARGETS = List.of(
            "text", "menu_panel_header", "confirm_panel_header", "level_selector_chips", "card_corner_marker");
    private static final List<Integer> DEFAULT_LEVEL_WEIGHTS = List.of(35, 30, 20, 10, 5);
    private static final List<Integer> DEFAULT_VISIBLE_LEVELS = List.of(1, 2, 3, 4, 5);
    private static final List<Integer> DEFAULT_PRESERVE_COSTS = List.of(20, 40, 60, 100, 150);
    private static final List<Integer> DEFAULT_DRAW_DURATIONS = List.of(1500, 1500, 1500, 1500, 1500);
    private static final List<Integer> DEFAULT_LEVEL_COLORS = List.of(0xFFAAAAAA, 0xFF55FF55, 0xFF5599FF, 0xFFBB66FF, 0xFFFFAA00);

    /**
     * These start values match the parse fallbacks, but the getters throw until loaded is true, so
     * callers only ever see parsed values.
     */
    private static String observeMode = "manual";
    private static boolean creativeFreeObserve = true;
    private static List<Integer> randomSingleWeights = DEFAULT_LEVEL_WEIGHTS;
    private static int blindCostLevel = 2;
    private static List<Integer> blindLevelWeights = DEFAULT_LEVEL_WEIGHTS;
    private static int totalCardCount = 12;
    private static List<Integer> visibleLevels = DEFAULT_VISIBLE_LEVELS;
    private static boolean creativeFreeRedeem = true;
    private static List<Integer> preserveCosts = DEFAULT_PRESERVE_COSTS;
    private static int preserveLimitPerRefresh = 1;
    private static int historyLimit = 50;
    private static String refreshMode = "game_day";
    private static int refreshIntervalMinutes = 60;
    private static boolean broadcastWithoutCard = false;
    private static boolean dailyRefreshMessage = true;
    private static boolean forcedRefreshMessage = true;
    private static boolean passiveObserveEnabled = true;
    private static int passiveObserveIntervalMinutes = 30;
    private static int passiveObserveLimitPerRefresh = 2;
    private static int passiveObserveCountMin = 1;
    private static int passiveObserveCountMax = 1;
    private static int passiveObserveMaxLevel = 2;
    private static int passiveObserveHigherLevelChance = 20;
    private static boolean grantStarterCard = true;
    private static boolean observeDrawEnabled = true;
    private static boolean observeDrawSkipKeyEnabled = true;
    private static List<Integer> observeDrawDurations = DEFAULT_DRAW_DURATIONS;
    private static boolean flipAnimationEnabled = true;
    private static int flipAnimationDurationMs = 300;
    private static List<Integer> levelColors = DEFAULT_LEVEL_COLORS;
    private static List<String> levelColorTargets = LEVEL_COLOR_TARGETS;

    private TrsSetConfig() {
    }

    /**
     * Runs only once; a later call with any path does nothing, and reload is the way to read the
     * file again.
     */
    public static void load(Path configFile) {
        if (loaded) {
            return;
        }

        loadFromFile(configFile);
    }

    /**
     * Re-reads and reapplies unconditionally; if the new text fails a check, the exception
     * propagates and the old values stay in force.
     */
    public static void reload(Path configFile) {
        loadFromFile(configFile);
    }

    /**
     * Runs the full parse without applying it, so a bad file throws IllegalStateException; a
     * missing file is still created with the default text first.
     */
    public static void validate(Path configFile) {
        try {
            parseRaw(readOrCreateConfig(configFile));
        } catch (IOException e) {
            throw new RuntimeException("Failed to validate " + configFile.getFileName(), e);
        }
    }

    public static String getConfiguredRawText() {
        ensureLoaded();
        return configuredRawText;
    }

    /**
     * Parses before assigning anything, so invalid text throws and neither the fields nor
     * configuredRawText change; the file on disk is never touched.
     */
    public static void applySyncedRawText(String raw) {
        Parsed parsed = parseRaw(raw);
        apply(parsed);
        configuredRawText = raw;
        loaded = true;
        LOGGER.info("Applied synced trsset from server");
    }

    public static void setObserveModeAndSave(Path configFile, String mode) throws IOException {
        // Trims and lower-cases first, so " Blind_Level " is accepted as blind_level, while null
        // becomes an empty string and is rejected.
        String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if (!OBSERVE_MODES.contains(normalized)) {
            throw new IllegalArgumentException("Unknown observe mode " + mode + ", expected one of " + OBSERVE_MODES);
        }

        String raw = readOrCreateConfig(configFile);
        JsonElement rootElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!rootElement.isJsonObject()) {
            throw new IllegalStateException("trsset config root must be an object");
        }

        JsonObject root = rootElement.getAsJsonObject();
        // A missing observe section is created, so the mode can be written into a file that
        // omitted it.
        JsonObject observe = object(root, "observe");
        if (observe == null) {
            observe = new JsonObject();
            root.add("observe", observe);
        }
        observe.addProperty("mode", normalized);
        // Gson writes the parsed tree, so the saved file has quoted keys and keeps none of the
        // original comments.
        String updated = PRETTY_GSON.toJson(root) + System.lineSeparator();
        // Validates the whole rewritten document before writing, so a file that is invalid
        // elsewhere throws here and is left as it was; the applied values change only on the next
        // reload.
        parseRaw(updated);
        Files.writeString(configFile, updated, StandardCharsets.UTF_8);
    }

    private static void loadFromFile(Path configFile) {
        try {
            // Order matters: raw text and loaded are set only after apply, so a parse failure
            // leaves the previous state, and loaded, as they were.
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

    private static String readOrCreateConfig(Path configFile) throws IOException {
        // getParent is null for a bare file name, in which case no directories are created.
        if (configFile.getParent() != null) {
            Files.createDirectories(configFile.getParent());
        }

        // A missing file gets the default text, which then goes through the same parse as a user
        // file.
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, defaultConfigText(), StandardCharsets.UTF_8);
        }

        return Files.readString(configFile, StandardCharsets.UTF_8);
    }

    /**
     * Each section is optional and becomes null when absent, which makes every helper below return
     * its fallback; a section present but not an object throws.
     */
    private static Parsed parseRaw(String raw) {
        JsonElement rootElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!rootElement.isJsonObject()) {
            throw new IllegalStateException("trsset config root must be an object");
        }

        JsonObject root = rootElement.getAsJsonObject();
        JsonObject observe = object(root, "observe");
        JsonObject cards = object(root, "cards");
        JsonObject redeem = object(root, "redeem");
        JsonObject preserve = object(root, "preserve");
        JsonObject history = object(root, "history");
        JsonObject refresh = object(root, "refresh");
        JsonObject messages = object(root, "messages");
        JsonObject passive = object(root, "passive_observe");
        JsonObject starter = object(root, "starter_card");
        JsonObject draw = object(root, "observe_draw");
        JsonObject flip = object(root, "flip_animation");
        JsonObject colors = object(root, "level_colors");

        String parsedObserveMode = choice(observe, "observe.mode", "mode", "manual", OBSERVE_MODES);
        // count_min and count_max are read ahead of the constructor so their order can be checked:
        // count_min 3 with count_max 2 throws, while 2 and 2 pass.
        int countMin = integer(passive, "passive_observe.count_min", "count_min", 1, 1, 108);
        int countMax = integer(passive, "passive_observe.count_max", "count_max", 1, 1, 108);
        if (countMax < countMin) {
            throw new IllegalStateException("trsset passive_observe.count_max must not be below count_min");
        }

        // Argument order must follow the Parsed record components exactly, since the record is
        // built positionally.
        return new Parsed(
                parsedObserveMode,
                bool(observe, "observe.creative_free", "creative_free", true),
                weights(observe, "observe.random_single_level_weights", "random_single_level_weights"),
                integer(observe, "observe.blind_cost_level", "blind_cost_level", 2, 1, 5),
                weights(observe, "observe.blind_level_weights", "blind_level_weights"),
                integer(cards, "cards.total", "total", 12, 12, 108),
                visibleLevels(cards),
                bool(redeem, "redeem.creative_free", "creative_free", true),
                levelIntList(preserve, "preserve.cost_by_level", "cost_by_level", DEFAULT_PRESERVE_COSTS, 0, 9999),
                integer(preserve, "preserve.limit_per_refresh", "limit_per_refresh", 1, 0, 108),
                integer(history, "history.limit", "limit", 50, 0, 100),
                choice(refresh, "refresh.mode", "mode", "game_day", REFRESH_MODES),
                integer(refresh, "refresh.interval_minutes", "interval_minutes", 60, 1, 525_600),
                bool(messages, "messages.broadcast_without_card", "broadcast_without_card", false),
                bool(messages, "messages.daily_refresh", "daily_refresh", true),
                bool(messages, "messages.forced_refresh", "forced_refresh", true),
                bool(passive, "passive_observe.enabled", "enabled", true),
                integer(passive, "passive_observe.interval_minutes", "interval_minutes", 30, 1, 10_080),
                integer(passive, "passive_observe.limit_per_refresh", "limit_per_refresh", 2, 0, 108),
                countMin,
                countMax,
                integer(passive, "passive_observe.max_level", "max_level", 2, 1, 5),
                integer(passive, "passive_observe.higher_level_chance_percent", "higher_level_chance_percent", 20, 0, 100),
                bool(starter, "starter_card.grant_on_first_join", "grant_on_first_join", true),
                bool(draw, "observe_draw.enabled", "enabled", true),
                bool(draw, "observe_draw.skip_key_enabled", "skip_key_enabled", true),
                levelIntList(draw, "observe_draw.duration_ms_by_level", "duration_ms_by_level", DEFAULT_DRAW_DURATIONS, 0, 60_000),
                bool(flip, "flip_animation.enabled", "enabled", true),
                integer(flip, "flip_animation.duration_ms", "duration_ms", 300, 0, 10_000),
                levelColors(colors),
                levelColorTargets(colors)
        );
    }

    /**
     * Copies every component of an already validated snapshot; all lists come from List.of or
     * List.copyOf, so the lists the getters return cannot be modified.
     */
    private static void apply(Parsed parsed) {
        observeMode = parsed.observeMode();
        creativeFreeObserve = parsed.creativeFreeObserve();
        randomSingleWeights = parsed.randomSingleWeights();
        blindCostLevel = parsed.blindCostLevel();
        blindLevelWeights = parsed.blindLevelWeights();
        totalCardCount = parsed.totalCardCount();
        visibleLevels = parsed.visibleLevels();
        creativeFreeRedeem = parsed.creativeFreeRedeem();
        preserveCosts = parsed.preserveCosts();
        preserveLimitPerRefresh = parsed.preserveLimitPerRefresh();
        historyLimit = parsed.historyLimit();
        refreshMode = parsed.refreshMode();
        refreshIntervalMinutes = parsed.refreshIntervalMinutes();
        broadcastWithoutCard = parsed.broadcastWithoutCard();
        dailyRefreshMessage = parsed.dailyRefreshMessage();
        forcedRefreshMessage = parsed.forcedRefreshMessage();
        passiveObserveEnabled = parsed.passiveObserveEnabled();
        passiveObserveIntervalMinutes = parsed.passiveObserveIntervalMinutes();
        passiveObserveLimitPerRefresh = parsed.passiveObserveLimitPerRefresh();
        passiveObserveCountMin = parsed.passiveObserveCountMin();
        passiveObserveCountMax = parsed.passiveObserveCountMax();
        passiveObserveMaxLevel = parsed.passiveObserveMaxLevel();
        passiveObserveHigherLevelChance = parsed.passiveObserveHigherLevelChance();
        grantStarterCard = parsed.grantStarterCard();
        observeDrawEnabled = parsed.observeDrawEnabled();
        observeDrawSkipKeyEnabled = parsed.observeDrawSkipKeyEnabled();
        observeDrawDurations = parsed.observeDrawDurations();
        flipAnimationEnabled = parsed.flipAnimationEnabled();
        flipAnimationDurationMs = parsed.flipAnimationDurationMs();
        levelColors = parsed.levelColors();
        levelColorTargets = parsed.levelColorTargets();
    }

    /**
     * Absent key gives null, which the value helpers treat as "use the fallback"; any non-object
     * value under the key throws.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        if (!parent.get(key).isJsonObject()) {
            throw new IllegalStateException("trsset " + key + " must be an object");
        }
        return parent.getAsJsonObject(key);
    }

    /**
     * Only a JSON boolean is accepted; the string "true" or the number 1 throws.
     */
    private static boolean bool(JsonObject parent, String name, String key, boolean fallback) {
        if (parent == null || !parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalStateException("trsset " + name + " must be true or false");
        }
        return element.getAsBoolean();
    }

    private static int integer(JsonObject parent, String name, String key, int fallback, int min, int max) {
        // The fallback also goes through the range check, which it always passes because every
        // fallback passed in lies within its bounds.
        int value = parent == null || !parent.has(key) ? fallback : number(parent.get(key), name);
        if (value < min || value > max) {
            throw new IllegalStateException("trsset " + name + " must be between " + min + " and " + max + ", got " + value);
        }
        return value;
    }

    private static int number(JsonElement element, String name) {
        // Only a JSON number is accepted; a quoted "5" throws.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalStateException("trsset " + name + " must be a number");
        }
        return element.getAsInt();
    }

    private static String choice(JsonObject parent, String name, String key, String fallback, List<String> allowed) {
        if (parent == null || !parent.has(key)) {
            return fallback;
        }

        JsonElement element = parent.get(key);
        // Non-primitive values become an empty string, which no allowed list contains, so an array
        // or object here always reaches the error.
        String value = element.isJsonPrimitive() ? element.getAsString().trim().toLowerCase(Locale.ROOT) : "";
        if (!allowed.contains(value)) {
            throw new IllegalStateException("trsset " + name + " must be one of " + allowed + ", got " + element);
        }
        return value;
    }

    /**
     * Callers check that the key exists before calling; each entry must be a number within
     * min..max, and an empty array passes here and is judged by the caller.
     */
    private static List<Integer> intArray(JsonObject parent, String name, String key, int min, int max) {
        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new IllegalStateException("trsset " + name + " must be an array");
        }

        List<Integer> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            int value = number(entry, name);
            if (value < min || value > max) {
                throw new IllegalStateException("trsset " + name + " values must be between " + min + " and " + max);
            }

            values.add(value);
        }
        return values;
    }

    private static List<Integer> levelIntList(JsonObject parent, String name, String key, List<Integer> fallback, int min, int max) {
        if (parent == null || !parent.has(key)) {
            return fallback;
        }

        List<Integer> values = intArray(parent, name, key, min, max);
        // Exactly five values are required, one per level, so levelValue can index 0 to 4 without
        // a bounds error.
        if (values.size() != 5) {
            throw new IllegalStateException("trsset " + name + " must contain exactly 5 values (levels I-V)");
        }
        return List.copyOf(values);
    }

    /**
     * Each weight is 0 to 100000, so a sum of at most 500000 cannot overflow an int in
     * pickWeightedLevel.
     */
    private static List<Integer> weights(JsonObject parent, String name, String key) {
        List<Integer> values = levelIntList(parent, name, key, DEFAULT_LEVEL_WEIGHTS, 0, 100_000);
        // A positive sum is required because pickWeightedLevel passes the sum to Random.nextInt,
        // which throws for 0; [0, 0, 0, 0, 0] is rejected while [0, 0, 1, 0, 0] is allowed.
        if (values.stream().mapToInt(Integer::intValue).sum() <= 0) {
            throw new IllegalStateException("trsset " + name + " must have at least one weight above 0");
        }
        return values;
    }

    /**
     * Unlike the per-level lists, this may be any length from one to five and keeps the given
     * order, so [3, 1] is valid.
     */
    private static List<Integer> visibleLevels(JsonObject cards) {
        if (cards == null || !cards.has("visible_levels")) {
            return DEFAULT_VISIBLE_LEVELS;
        }

        List<Integer> values = intArray(cards, "cards.visible_levels", "visible_levels", 1, 5);
        if (values.isEmpty()) {
            throw new IllegalStateException("trsset cards.visible_levels cannot be empty");
        }
        // Counting distinct values catches repeats: [2, 2] has one distinct value against a size
        // of two and throws.
        if (values.stream().distinct().count() != values.size()) {
            throw new IllegalStateException("trsset cards.visible_levels cannot repeat a level");
        }
        return List.copyOf(values);
    }

    /**
     * Requires exactly five entries; each goes through color, which accepts a number or a hex
     * string.
     */
    private static List<Integer> levelColors(JsonObject colors) {
        if (colors == null || !colors.has("by_level")) {
            return DEFAULT_LEVEL_COLORS;
        }

        JsonElement element = colors.get("by_level");
        if (!element.isJsonArray() || element.getAsJsonArray().size() != 5) {
            throw new IllegalStateException("trsset level_colors.by_level must be an array of 5 colors (levels I-V)");
        }

        List<Integer> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            values.add(color(entry));
        }
        return List.copyOf(values);
    }

    private static int color(JsonElement entry) {
        if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isNumber()) {
            // A number is read as long and cast, keeping its low 32 bits: 4294967295 becomes
            // 0xFFFFFFFF.
            return (int) entry.getAsLong();
        }

        String text = entry.isJsonPrimitive() ? entry.getAsString().trim() : "";
        // Only a # or lower-case 0x prefix is recognized; text without one leaves hex empty and
        // fails the length check below.
        String hex = text.startsWith("#") ? text.substring(1) : text.startsWith("0x") ? text.substring(2) : "";
        if (hex.length() != 6 && hex.length() != 8) {
            throw new IllegalStateException("trsset level_colors.by_level entry " + entry + " must be #RRGGBB or #AARRGGBB");
        }

        try {
            long value = Long.parseLong(hex, 16);
            // Six digits get an opaque alpha byte added, so "#55FF55" becomes 0xFF55FF55; eight
            // digits are used as given, and the cast keeps the low 32 bits.
            return (int) (hex.length() == 6 ? 0xFF000000L | value : value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("trsset level_colors.by_level entry " + entry + " is not a hex color");
        }
    }

    /**
     * Targets are trimmed but matched case-sensitively against the known list; an empty array is
     * allowed and turns level colors off everywhere, and repeats are kept.
     */
    private static List<String> levelColorTargets(JsonObject colors) {
        if (colors == null || !colors.has("apply_to")) {
            return LEVEL_COLOR_TARGETS;
        }

        JsonElement element = colors.get("apply_to");
        if (!element.isJsonArray()) {
            throw new IllegalStateException("trsset level_colors.apply_to must be an array");
        }

        List<String> targets = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            String target = entry.isJsonPrimitive() ? entry.getAsString().trim() : "";
            if (!LEVEL_COLOR_TARGETS.contains(target)) {
                throw new IllegalStateException("trsset level_colors.apply_to has unknown target " + entry
                        + ", expected some of " + LEVEL_COLOR_TARGETS);
            }

            targets.add(target);
        }
        return List.copyOf(targets);
    }

    /**
     * Returns a 1-based level by subtracting weights from a roll in [0, total) until it goes
     * negative; with [35, 30, 20, 10, 5] and roll 70, 70-35=35, 35-30=5, 5-20=-15, so level 3.
     */
    private static int pickWeightedLevel(List<Integer> weights, Random random) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }

        int roll = random.nextInt(total);
        for (int i = 0; i < weights.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * Clamps the level into 1..5 before indexing, so level 0 reads level I's value and level 9
     * reads level V's.
     */
    private static int levelValue(List<Integer> values, int level) {
        return values.get(Math.max(0, Math.min(4, level - 1)));
    }

    /**
     * Passes after any successful load, reload or applySyncedRawText.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            throw new IllegalStateException("TrsSetConfig not loaded");
        }
    }

    public static String getObserveMode() {
        ensureLoaded();
        return observeMode;
    }

    public static boolean isRandomSingleObserveMode() {
        ensureLoaded();
        return "random_single".equals(observeMode);
    }

    public static boolean isBlindLevelObserveMode() {
        ensureLoaded();
        return "blind_level".equals(observeMode);
    }

    public static int getBlindLevelCostLevel() {
        ensureLoaded();
        return blindCostLevel;
    }

    public static int pickBlindLevel(Random random) {
        ensureLoaded();
        return pickWeightedLevel(blindLevelWeights, random);
    }

    public static int pickRandomSingleLevel(Random random) {
        ensureLoaded();
        return pickWeightedLevel(randomSingleWeights, random);
    }

    public static boolean isVisibleLevel(int level) {
        ensureLoaded();
        return visibleLevels.contains(level);
    }

    public static List<Integer> getVisibleLevelSlots() {
        ensureLoaded();
        return visibleLevels;
    }

    public static int getTotalCardCount() {
        ensureLoaded();
        return totalCardCount;
    }

    /**
     * A fixed page size that ignores the config and is the only getter that works before loading.
     */
    public static int getCardsPerPage() {
        return 12;
    }

    public static boolean creativeFreeObserve() {
        ensureLoaded();
        return creativeFreeObserve;
    }

    public static boolean creativeFreeRedeem() {
        ensureLoaded();
        return creativeFreeRedeem;
    }

    public static int getPreserveCost(int level) {
        ensureLoaded();
        return levelValue(preserveCosts, level);
    }

    public static int getPreserveLimitPerRefresh() {
        ensureLoaded();
        return preserveLimitPerRefresh;
    }

    public static int getHistoryLimit() {
        ensureLoaded();
        return historyLimit;
    }

    public static String getRefreshMode() {
        ensureLoaded();
        return refreshMode;
    }

    public static int getRefreshIntervalMinutes() {
        ensureLoaded();
        return refreshIntervalMinutes;
    }

    public static boolean broadcastWithoutCard() {
        ensureLoaded();
        return broadcastWithoutCard;
    }

    public static boolean enableDailyRefreshMessage() {
        ensureLoaded();
        return dailyRefreshMessage;
    }

    public static boolean enableForcedRefreshMessage() {
        ensureLoaded();
        return forcedRefreshMessage;
    }

    public static boolean passiveObserveEnabled() {
        ensureLoaded();
        return passiveObserveEnabled;
    }

    public static int getPassiveObserveIntervalMinutes() {
        ensureLoaded();
        return passiveObserveIntervalMinutes;
    }

    public static int getPassiveObserveLimitPerRefresh() {
        ensureLoaded();
        return passiveObserveLimitPerRefresh;
    }

    public static int getPassiveObserveCountMin() {
        ensureLoaded();
        return passiveObserveCountMin;
    }

    public static int getPassiveObserveCountMax() {
        ensureLoaded();
        return passiveObserveCountMax;
    }

    public static int getPassiveObserveMaxLevel() {
        ensureLoaded();
        return passiveObserveMaxLevel;
    }

    public static int getPassiveObserveHigherLevelChancePercent() {
        ensureLoaded();
        return passiveObserveHigherLevelChance;
    }

    public static boolean grantStarterCardOnFirstJoin() {
        ensureLoaded();
        return grantStarterCard;
    }

    public static boolean observeDrawEnabled() {
        ensureLoaded();
        return observeDrawEnabled;
    }

    public static boolean observeDrawSkipKeyEnabled() {
        ensureLoaded();
        return observeDrawSkipKeyEnabled;
    }

    /**
     * Widens the stored int to long; the level is clamped by levelValue.
     */
    public static long getObserveDrawDurationMs(int level) {
        ensureLoaded();
        return levelValue(observeDrawDurations, level);
    }

    public static boolean enableFlipAnimation() {
        ensureLoaded();
        return flipAnimationEnabled;
    }

    public static long getFlipAnimationDurationMs() {
        ensureLoaded();
        return flipAnimationDurationMs;
    }

    public static boolean applyLevelColorsTo(String target) {
        ensureLoaded();
        return levelColorTargets.contains(target);
    }

    /**
     * Unlike levelValue, this does not clamp: a level outside 1..5 gets 0xFFFFFFFF instead.
     */
    public static int getLevelColor(int level) {
        ensureLoaded();
        return level >= 1 && level <= 5 ? levelColors.get(level - 1) : 0xFFFFFFFF;
    }

    /**
     * Written when the file is missing; it uses // comments and so relies on ConfigJson5, and
     * every value equals the parse fallback, so a fresh file applies the same settings as an empty
     * object would.
     */
    private static String defaultConfigText() {
        return """
                {
                  "observe": {
                    // manual: pick a level per card. random_single: each card rolls its own level.
                    // blind_level: pay the cost of blind_cost_level and reveal a level rolled from blind_level_weights.
                    "mode": "manual",

                    // Creative players observe without paying.
                    "creative_free": true,

                    // Weights of levels I-V.
                    "random_single_level_weights": [35, 30, 20, 10, 5],
                    "blind_cost_level": 2,
                    "blind_level_weights": [35, 30, 20, 10, 5]
                  },

                  "cards": {
                    // Cards per player (12-108); the card screen shows 12 per page.
                    "total": 12,

                    // Levels offered in manual mode, in display order.
                    "visible_levels": [1, 2, 3, 4, 5]
                  },

                  "redeem": {
                    // Creative players redeem without paying.
                    "creative_free": true
                  },

                  "preserve": {
                    // Tide value paid to keep an observed card through the next refresh, levels I-V.
                    "cost_by_level": [20, 40, 60, 100, 150],
                    "limit_per_refresh": 1
                  },

                  "history": {
                    // Recent results kept per player (0-100, 0 keeps none).
                    "limit": 50
                  },

                  "refresh": {
                    // game_day: each Minecraft day at refresh_hour:refresh_minute from tidal_levels.
                    // real_daily: each real day at that time. interval: every interval_minutes. manual_only: only /trs refresh.
                    "mode": "game_day",
                    "interval_minutes": 60
                  },

                  "messages": {
                    // Refresh messages also reach players without an observation card.
                    "broadcast_without_card": false,
                    "daily_refresh": true,
                    "forced_refresh": true
                  },

                  "passive_observe": {
                    // Players holding an observation card get gray cards revealed now and then while online.
                    "enabled": true,
                    "interval_minutes": 30,
                    "limit_per_refresh": 2,
                    "count_min": 1,
                    "count_max": 1,

                    // Level I, or with this chance a level from II up to max_level.
                    "max_level": 2,
                    "higher_level_chance_percent": 20
                  },

                  "starter_card": {
                    // Give one observation card on a player's first join.
                    "grant_on_first_join": true
                  },

                  "observe_draw": {
                    // Draw animation shown when a card is observed; Space skips it.
                    "enabled": true,
                    "skip_key_enabled": true,
                    "duration_ms_by_level": [1500, 1500, 1500, 1500, 1500]
                  },

                  "flip_animation": {
                    "enabled": true,
                    "duration_ms": 300
                  },

                  "level_colors": {
                    // Colors of levels I-V as #RRGGBB or #AARRGGBB.
                    "by_level": ["#FFAAAAAA", "#FF55FF55", "#FF5599FF", "#FFBB66FF", "#FFFFAA00"],

                    // Where the level colors are used: text, menu_panel_header, confirm_panel_header,
                    // level_selector_chips, card_corner_marker.
                    "apply_to": ["text", "menu_panel_header", "confirm_panel_header", "level_selector_chips", "card_corner_marker"]
                  }
                }
                """;
    }

    /**
     * One fully checked set of settings, built only after every field has passed, so apply can
     * replace all static values together.
     */
    private record Parsed(
            String observeMode,
            boolean creativeFreeObserve,
            List<Integer> randomSingleWeights,
            int blindCostLevel,
            List<Integer> blindLevelWeights,
            int totalCardCount,
            List<Integer> visibleLevels,
            boolean creativeFreeRedeem,
            List<Integer> preserveCosts,
            int preserveLimitPerRefresh,
            int historyLimit,
            String refreshMode,
            int refreshIntervalMinutes,
            boolean broadcastWithoutCard,
            boolean dailyRefreshMessage,
            boolean forcedRefreshMessage,
            boolean passiveObserveEnabled,
            int passiveObserveIntervalMinutes,
            int passiveObserveLimitPerRefresh,
            int passiveObserveCountMin,
            int passiveObserveCountMax,
            int passiveObserveMaxLevel,
            int passiveObserveHigherLevelChance,
            boolean grantStarterCard,
            boolean observeDrawEnabled,
            boolean observeDrawSkipKeyEnabled,
            List<Integer> observeDrawDurations,
            boolean flipAnimationEnabled,
            int flipAnimationDurationMs,
            List<Integer> levelColors,
            List<String> levelColorTargets
    ) {
    }
}

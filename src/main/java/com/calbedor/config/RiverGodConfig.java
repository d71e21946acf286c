/*
 * Loads a JSON5-style river-god settings file into an immutable snapshot held in one static field,
 * then serves its values through static getters and two weighted item rolls. load creates the
 * parent directory and writes a default file when none exists before parsing; reload only parses;
 * validate parses and discards the result. Parsing runs readSnapshot, then
 * ConfigJson5.toStrictJson, Gson, and parse, which clamps each number to a fixed range and falls
 * back to built-in pools when a configured pool yields no usable entries. The field is assigned
 * only after a parse succeeds, so a failed load or reload keeps the previous snapshot.
 */
package com.calbedor.config;

import com.google.gson.JsonArray;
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

public final class RiverGodConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Starts as the built-in defaults, so the getters and rolls work before load runs. Each getter
     * reads whichever snapshot is current at the moment it is called.
     */
    private static Snapshot current = defaults();

    private RiverGodConfig() {
    }

    /**
     * Meant for first start. Missing parent directories are created, and an absent file is filled
     * with defaultConfigText, so the first load parses the shipped defaults. IO and parse errors
     * are rethrown wrapped in a RuntimeException naming the file.
     */
    public static void load(Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            if (!Files.exists(file)) {
                Files.writeString(file, defaultConfigText(), StandardCharsets.UTF_8);
            }
            current = readSnapshot(file);
            LOGGER.info("Loaded {}", file.getFileName());
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Failed to load river-god config " + file.getFileName(), e);
        }
    }

    /**
     * Parses only to surface errors and never changes current. Unlike load, it does not create a
     * missing file, so a missing file fails here with the wrapped IOException.
     */
    public static void validate(Path file) {
        try {
            readSnapshot(file);
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Invalid river-god config " + file.getFileName(), e);
        }
    }

    /**
     * Same as load without creating directories or a default file. A missing or broken file
     * throws, and the existing snapshot stays in use.
     */
    public static void reload(Path file) {
        try {
            current = readSnapshot(file);
            LOGGER.info("Reloaded {}", file.getFileName());
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Failed to reload river-god config " + file.getFileName(), e);
        }
    }

    private static Snapshot readSnapshot(Path file) throws IOException {
        // The raw text goes through ConfigJson5.toStrictJson before Gson sees it. The default text
        // uses comments, unquoted keys and trailing commas, so that step must accept them for a
        // first load to succeed.
        JsonElement rootElement = JsonParser.parseString(ConfigJson5.toStrictJson(Files.readString(file, StandardCharsets.UTF_8)));
        if (!rootElement.isJsonObject()) {
            throw new IllegalStateException("river_god config root must be an object");
        }
        return parse(rootElement.getAsJsonObject());
    }

    public static boolean enabled() { return current.enabled(); }
    public static int encounterChancePercent() { return current.encounterChancePercent(); }
    public static int bottleChancePercent() { return current.bottleChancePercent(); }
    public static int cautiousSatisfactionPercent() { return current.cautiousSatisfactionPercent(); }
    public static int greedySatisfactionPercent() { return current.greedySatisfactionPercent(); }
    public static int varietyAttempts() { return current.varietyAttempts(); }
    public static int blessingWeight() { return current.blessingWeight(); }
    public static int bountyWeight() { return current.bountyWeight(); }
    public static int giftWeight() { return current.giftWeight(); }
    public static int misfortuneWeight() { return current.misfortuneWeight(); }
    public static int confiscatedWeight() { return current.confiscatedWeight(); }
    /**
     * The flag picks the greedy value when true and the cautious one when false. The three getters
     * below follow the same pattern.
     */
    public static int luckLevel(boolean greedy) { return greedy ? current.greedyLuckLevel() : current.cautiousLuckLevel(); }
    public static int luckSeconds(boolean greedy) { return greedy ? current.greedyLuckSeconds() : current.cautiousLuckSeconds(); }
    public static int unluckLevel(boolean greedy) { return greedy ? current.greedyUnluckLevel() : current.cautiousUnluckLevel(); }
    public static int unluckSeconds(boolean greedy) { return greedy ? current.greedyUnluckSeconds() : current.cautiousUnluckSeconds(); }

    public static ItemStack rollConsolation(RandomSource random) {
        return roll(random, current.failurePool());
    }

    public static ItemStack rollGift(RandomSource random) {
        return roll(random, current.giftPool());
    }

    /**
     * Weighted pick: a value is drawn in [0, total) and each weight is subtracted in list order
     * until the value goes negative. With the default failure pool (total 100), a draw of 30 gives
     * 30-28=2 for kelp, then 2-24=-22, so clay_ball is chosen.
     */
    private static ItemStack roll(RandomSource random, List<RewardEntry> entries) {
        int total = entries.stream().mapToInt(RewardEntry::weight).sum();
        int value = random.nextInt(Math.max(1, total));
        // Only an initial value. Because value is below the weight sum, subtracting every weight
        // must make it negative, so the loop replaces this choice before it ends.
        RewardEntry selected = entries.get(entries.size() - 1);
        for (RewardEntry entry : entries) {
            value -= entry.weight();
            if (value < 0) {
                selected = entry;
                break;
            }
        }
        Item item = BuiltInRegistries.ITEM.get(selected.itemId());
        // nextInt(max-min+1) yields 0 to max-min, so the count is uniform over [min, max]
        // inclusive. For lapis 3..7 that is nextInt(5), giving 3 to 7. parsePool keeps max at or
        // above min, so the bound is at least 1.
        int count = selected.minCount() + random.nextInt(selected.maxCount() - selected.minCount() + 1);
        return new ItemStack(item, count);
    }

    /**
     * Missing keys take the same values as defaults(). Out-of-range numbers are clamped rather
     * than rejected, so encounter_chance_percent: 150 becomes 100 and variety_attempts: 0 becomes
     * 1.
     */
    private static Snapshot parse(JsonObject root) {
        boolean enabled = bool(root, "enabled", true);
        int encounterChance = clamp(integer(root, "encounter_chance_percent", 3), 0, 100);
        int bottleChance = clamp(integer(root, "bottle_chance_percent", 6), 0, 100);
        int cautious = clamp(integer(root, "cautious_satisfaction_percent", 55), 0, 100);
        int greedy = clamp(integer(root, "greedy_satisfaction_percent", 30), 0, 100);
        int variety = clamp(integer(root, "variety_attempts", 8), 1, 32);
        int blessing = clamp(integer(root, "blessing_weight", 40), 0, 1_000_000);
        int bounty = clamp(integer(root, "bounty_weight", 40), 0, 1_000_000);
        int gift = clamp(integer(root, "gift_weight", 20), 0, 1_000_000);
        int misfortune = clamp(integer(root, "misfortune_weight", 50), 0, 1_000_000);
        int confiscated = clamp(integer(root, "confiscated_weight", 50), 0, 1_000_000);
        // A single weight may be 0, but each group must keep a positive total. Blessing, bounty
        // and gift all set to 0 fails the load. Each clamped weight is at most 1,000,000, so these
        // sums stay within int range.
        if (blessing + bounty + gift <= 0) {
            throw new IllegalArgumentException("river_god positive outcome weights must total more than zero");
        }
        if (misfortune + confiscated <= 0) {
            throw new IllegalArgumentException("river_god negative outcome weights must total more than zero");
        }
        int cautiousLuck = clamp(integer(root, "cautious_luck_level", 1), 1, 10);
        int greedyLuck = clamp(integer(root, "greedy_luck_level", 2), 1, 10);
        int cautiousLuckSeconds = clamp(integer(root, "cautious_luck_seconds", 300), 1, 3600);
        int greedyLuckSeconds = clamp(integer(root, "greedy_luck_seconds", 180), 1, 3600);
        int cautiousUnluck = clamp(integer(root, "cautious_unluck_level", 1), 1, 10);
        int greedyUnluck = clamp(integer(root, "greedy_unluck_level", 2), 1, 10);
        int cautiousUnluckSeconds = clamp(integer(root, "cautious_unluck_seconds", 180), 1, 3600);
        int greedyUnluckSeconds = clamp(integer(root, "greedy_unluck_seconds", 300), 1, 3600);
        // An absent pool, a non-array pool, or one whose entries were all skipped falls back to
        // the built-in pool, so roll never receives an empty list.
        List<RewardEntry> failure = parsePool(root, "failure_pool");
        if (failure.isEmpty()) {
            failure = defaults().failurePool();
        }
        List<RewardEntry> gifts = parsePool(root, "gift_pool");
        if (gifts.isEmpty()) {
            gifts = defaults().giftPool();
        }
        // List.copyOf gives the snapshot unmodifiable pool lists.
        return new Snapshot(enabled, encounterChance, bottleChance, cautious, greedy, variety,
                blessing, bounty, gift, misfortune, confiscated,
                cautiousLuck, greedyLuck, cautiousLuckSeconds, greedyLuckSeconds,
                cautiousUnluck, greedyUnluck, cautiousUnluckSeconds, greedyUnluckSeconds,
                List.copyOf(failure), List.copyOf(gifts));
    }

    /**
     * Elements that are not objects are skipped, as are ids that cannot be parsed, ids not in the
     * item registry, and air. A missing item key reads as an empty string and goes through the
     * same id check.
     */
    private static List<RewardEntry> parsePool(JsonObject root, String key) {
        List<RewardEntry> rewards = new ArrayList<>();
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return rewards;
        }
        JsonArray array = root.getAsJsonArray(key);
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            ResourceLocation itemId = ResourceLocation.tryParse(string(entry, "item", ""));
            // tryParse returns null for malformed ids, so those log as null in the warning.
            if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
                LOGGER.warn("Ignoring unknown river-god item {} in {}", itemId, key);
                continue;
            }
            Item item = BuiltInRegistries.ITEM.get(itemId);
            // Entries that resolve to air are dropped without a warning, unlike unknown ids.
            if (item == Items.AIR) continue;
            int weight = clamp(integer(entry, "weight", 1), 1, 1_000_000);
            int min = clamp(integer(entry, "min", 1), 1, 99);
            // The lower bound of max is min, so max below min is raised. For example, min 5 with
            // max 2 gives a fixed count of 5. A missing max defaults to min, giving a fixed count.
            int max = clamp(integer(entry, "max", min), min, 99);
            rewards.add(new RewardEntry(itemId, weight, min, max));
        }
        return rewards;
    }

    /**
     * Builds a fresh snapshot on each call. The values must match both the fallbacks in parse and
     * defaultConfigText, because each one is used in a different path. Arguments follow the
     * Snapshot component order.
     */
    private static Snapshot defaults() {
        return new Snapshot(true, 3, 6, 55, 30, 8,
                40, 40, 20, 50, 50, 1, 2, 300, 180, 1, 2, 180, 300,
                List.of(
                        new RewardEntry(ResourceLocation.parse("minecraft:kelp"), 28, 1, 4),
                        new RewardEntry(ResourceLocation.parse("minecraft:clay_ball"), 24, 1, 4),
                        new RewardEntry(ResourceLocation.parse("minecraft:string"), 18, 1, 3),
                        new RewardEntry(ResourceLocation.parse("minecraft:lily_pad"), 14, 1, 2),
                        new RewardEntry(ResourceLocation.parse("minecraft:ink_sac"), 10, 1, 2),
                        new RewardEntry(ResourceLocation.parse("minecraft:nautilus_shell"), 6, 1, 1)
                ),
                List.of(
                        new RewardEntry(ResourceLocation.parse("minecraft:prismarine_shard"), 28, 2, 5),
                        new RewardEntry(ResourceLocation.parse("minecraft:prismarine_crystals"), 22, 1, 3),
                        new RewardEntry(ResourceLocation.parse("minecraft:nautilus_shell"), 18, 1, 2),
                        new RewardEntry(ResourceLocation.parse("minecraft:lapis_lazuli"), 16, 3, 7),
                        new RewardEntry(ResourceLocation.parse("minecraft:emerald"), 10, 1, 2),
                        new RewardEntry(ResourceLocation.parse("minecraft:heart_of_the_sea"), 2, 1, 1)
                ));
    }

    /**
     * Only key presence is checked. A present value that Gson cannot convert, such as null or an
     * object, throws and fails the whole parse. integer and string below behave the same way.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * Works for any value, including negative numbers, as long as minimum is not greater than
     * maximum, which holds for every call in this class.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Written only by load when the file is absent. Its keys and values must match defaults() and
     * must still parse after the ConfigJson5 conversion.
     */
    private static String defaultConfigText() {
        return """
{
  // 每次真正钓到物品时遭遇河神的概率。
  enabled: true,
  encounter_chance_percent: 3,
  bottle_chance_percent: 6,

  // 第二项较稳，第三项回报更高但更容易惹怒河神。
  cautious_satisfaction_percent: 55,
  greedy_satisfaction_percent: 30,

  // 赐福额外抽取时，尝试避开重复物品的次数。
  variety_attempts: 8,

  // 满意后只抽取一种结果；权重不必合计为 100。
  blessing_weight: 40,
  bounty_weight: 40,
  gift_weight: 20,

  // 不满意后只抽取一种结果。
  misfortune_weight: 50,
  confiscated_weight: 50,

  // 幸运与霉运等级从 1 开始填写。
  cautious_luck_level: 1,
  greedy_luck_level: 2,
  cautious_luck_seconds: 300,
  greedy_luck_seconds: 180,
  cautious_unluck_level: 1,
  greedy_unluck_level: 2,
  cautious_unluck_seconds: 180,
  greedy_unluck_seconds: 300,

  // 失败只从这一个独立池返还物品。
  failure_pool: [
    { item: "minecraft:kelp",          weight: 28, min: 1, max: 4 },
    { item: "minecraft:clay_ball",     weight: 24, min: 1, max: 4 },
    { item: "minecraft:string",        weight: 18, min: 1, max: 3 },
    { item: "minecraft:lily_pad",      weight: 14, min: 1, max: 2 },
    { item: "minecraft:ink_sac",       weight: 10, min: 1, max: 2 },
    { item: "minecraft:nautilus_shell", weight: 6, min: 1, max: 1 },
  ],

  // 河神满意时的专属恩赐池；额外普通渔获仍直接使用原版钓鱼表。
  gift_pool: [
    { item: "minecraft:prismarine_shard",    weight: 28, min: 2, max: 5 },
    { item: "minecraft:prismarine_crystals", weight: 22, min: 1, max: 3 },
    { item: "minecraft:nautilus_shell",      weight: 18, min: 1, max: 2 },
    { item: "minecraft:lapis_lazuli",        weight: 16, min: 3, max: 7 },
    { item: "minecraft:emerald",             weight: 10, min: 1, max: 2 },
    { item: "minecraft:heart_of_the_sea",    weight: 2,  min: 1, max: 1 },
  ],
}
""";
    }

    /**
     * Immutable set of every setting. Replacing the whole record is how a load or reload swaps all
     * values together.
     */
    private record Snapshot(
            boolean enabled,
            int encounterChancePercent, int bottleChancePercent,
            int cautiousSatisfactionPercent, int greedySatisfactionPercent, int varietyAttempts,
            int blessingWeight, int bountyWeight, int giftWeight,
            int misfortuneWeight, int confiscatedWeight,
            int cautiousLuckLevel, int greedyLuckLevel,
            int cautiousLuckSeconds, int greedyLuckSeconds,
            int cautiousUnluckLevel, int greedyUnluckLevel,
            int cautiousUnluckSeconds, int greedyUnluckSeconds,
            List<RewardEntry> failurePool, List<RewardEntry> giftPool) {
    }

    /**
     * minCount and maxCount form an inclusive range, kept within 1 to 99 when parsed. weight is at
     * least 1 for parsed entries.
     */
    private record RewardEntry(ResourceLocation itemId, int weight, int minCount, int maxCount) {
    }
}

/*
 * Loads, checks and edits five leveled reward pools and five abandon-compensation pools kept in
 * one JSON5 text file, and writes the file from a bundled resource or an inline default when it
 * does not exist. Raw text always passes through parseRaw, which converts it to strict JSON,
 * checks every entry and builds fresh lists without touching shared state. loadFromFile then
 * copies those lists into static maps and keeps the raw text, while applySyncedRawText fills a
 * second pair of maps that take precedence once non-empty. Rolls pick a weighted entry among those
 * resolvable at that moment. Edits rewrite one pool in the file after revalidating the whole
 * result, and do not change the in-memory pools until reload runs.
 */
package com.calbedor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.calbedor.api.currency.TidalCurrencyApi;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.reward.RewardTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/** All pool contents (reward + abandon) loaded from a JSON5 config file. */
public final class TidalPoolsConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used only to serialize edited configs; HTML escaping is off so characters such as '<', '>'
     * or '=' inside component JSON are written literally instead of as unicode escapes. The output
     * is plain JSON, so comments from the original JSON5 file are not carried over after an edit.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Upper bounds enforced at parse time: MAX_WEIGHT by requirePositiveInt for the "weight" field
     * only, MAX_COUNT and MAX_PRICE by validateEntryLimits; diagnose reports the same limits again
     * against the loaded pools.
     */
    private static final int MAX_WEIGHT = 100_000;
    private static final int MAX_COUNT = 64_000;
    private static final int MAX_PRICE = 1_000_000;

    /**
     * Chooses a concrete item either by exact registry id or by item tag. parseSelector guarantees
     * exactly one of itemId and tagId is non-null. componentsJson and customDataJson hold compact
     * JSON object text, or null when the entry has no such data.
     */
    private static final class ItemSelector {
        final ResourceLocation itemId;
        final ResourceLocation tagId;
        final String componentsJson;
        final String customDataJson;

        ItemSelector(ResourceLocation itemId, ResourceLocation tagId, String componentsJson, String customDataJson) {
            this.itemId = itemId;
            this.tagId = tagId;
            this.componentsJson = componentsJson;
            this.customDataJson = customDataJson;
        }

        /**
         * Without registries, applyComponents returns at once, so the stack carries no configured
         * components or custom data.
         */
        ItemStack resolve(Random random) {
            return resolve(random, null);
        }

        /**
         * An id selector draws nothing from random. A tag selector reads the built-in item
         * registry's tag contents at call time and draws one nextInt over the usable items, so a
         * tag with 3 items calls nextInt(3). Callers that check resolvability with the same Random
         * therefore shift later draws.
         */
        ItemStack resolve(Random random, HolderLookup.Provider registries) {
            if (itemId != null) return createPrototypeStack(itemId, componentsJson, customDataJson, registries);
            TagKey<Item> key = TagKey.create(Registries.ITEM, tagId);
            Optional<? extends Iterable<Holder<Item>>> optional = BuiltInRegistries.ITEM.getTag(key);
            // An unknown or unbound tag yields an empty stack instead of an error.
            if (optional.isEmpty()) return ItemStack.EMPTY;
            List<Item> candidates = new ArrayList<>();
            for (Holder<Item> holder : optional.get()) {
                Item item = holder.value();
                // Air entries are dropped, so a tag that holds only air also resolves to EMPTY
                // below.
                if (item != null && item != Items.AIR) candidates.add(item);
            }
            if (candidates.isEmpty()) return ItemStack.EMPTY;
            Item item = candidates.get(random.nextInt(candidates.size()));
            ItemStack stack = new ItemStack(item);
            applyComponents(stack, componentsJson, customDataJson, registries);
            return stack;
        }

        /**
         * Tags get a '#' prefix so an id and a tag with the same text stay distinct; this string
         * is the key for duplicate detection and the text used in diagnostics.
         */
        String describe() {
            return itemId != null ? itemId.toString() : "#" + tagId;
        }
    }

    /**
     * One parsed reward-pool entry. selector is set only for "item"; target holds the effect id,
     * the currency target string or the modifier name for those types, and "" otherwise. amplifier
     * is used only by effects (0 to 255), value only by modifiers (0 to 100).
     */
    public static class RewardEntry {
        public final String rewardType;
        final ItemSelector selector;
        public final String target;
        public final int amplifier;
        public final int value;
        public final int weight;
        public final int countMin;
        public final int countMax;
        public final int priceMin;
        public final int priceMax;

        /**
         * Built only by parseRaw after all checks pass; a null target becomes "" so later isBlank
         * and equals calls need no null checks.
         */
        private RewardEntry(String rewardType, ItemSelector selector, String target, int amplifier, int value,
            int weight, int countMin, int countMax, int priceMin, int priceMax) {
            this.rewardType = rewardType;
            this.selector = selector;
            this.target = target == null ? "" : target;
            this.amplifier = amplifier;
            this.value = value;
            this.weight = weight;
            this.countMin = countMin;
            this.countMax = countMax;
            this.priceMin = priceMin;
            this.priceMax = priceMax;
        }
    }

    /**
     * One abandon-pool entry; abandon entries are always items and carry no price or reward type.
     */
    public static class CompensationEntry {
        final ItemSelector selector;
        public final int weight;
        public final int countMin;
        public final int countMax;

        private CompensationEntry(ItemSelector selector, int weight, int countMin, int countMax) {
            this.selector = selector;
            this.weight = weight;
            this.countMin = countMin;
            this.countMax = countMax;
        }
    }

    /**
     * Pools from the local file, keyed by level 1 to 5; the maps are cleared and refilled, never
     * reassigned.
     */
    private static final Map<Integer, List<RewardEntry>> rewardPools = new HashMap<>();
    private static final Map<Integer, List<CompensationEntry>> abandonPools = new HashMap<>();
    /**
     * Pools received through applySyncedRawText; when non-empty they shadow the local maps in
     * every read path.
     */
    private static final Map<Integer, List<RewardEntry>> syncedRewardPools = new HashMap<>();
    private static final Map<Integer, List<CompensationEntry>> syncedAbandonPools = new HashMap<>();
    /**
     * The exact text of the last successful load, comments included, returned by
     * getConfiguredRawText.
     */
    private static String configuredRawText = "";
    /**
     * Set only after a successful loadFromFile and never cleared; applySyncedRawText alone does
     * not set it, so ensureLoaded still throws until load or reload has succeeded.
     */
    private static boolean loaded = false;

    /**
     * A no-op after the first successful load; use reload to pick up changes made to the file
     * afterwards.
     */
    public static void load(Path configFile) {
        if (loaded) return;
        loadFromFile(configFile);
    }

    /**
     * Synced pools are cleared only after loadFromFile returns. A parse failure therefore throws
     * before the clear, leaving the previous local and synced state in place, while a success
     * makes the local pools active again.
     */
    public static void reload(Path configFile) {
        loadFromFile(configFile);
        syncedRewardPools.clear();
        syncedAbandonPools.clear();
    }

    /**
     * Parses the file with the same rules as a load but stores nothing; a missing file is still
     * created with the default text first. I/O errors are wrapped, and rule violations from
     * parseRaw propagate as they are.
     */
    public static void validate(Path configFile) {
        try {
            parseRaw(readOrCreateConfig(configFile));
        } catch (IOException e) {
            throw new RuntimeException("Failed to validate " + configFile.getFileName(), e);
        }
    }

    /**
     * Flat, editor-facing view of one reward entry. index is the entry's position in the pool when
     * it was read, which replaceRewardPool uses to find the original entry; selectorType is "id"
     * or "tag". rewardValue is the effect level (amplifier + 1) for effects and the modifier value
     * otherwise. advanced marks entries that carry components or custom data.
     */
    public record EditableRewardEntry(
        int index,
        String rewardType,
        String selectorType,
        String selectorValue,
        int rewardValue,
        int weight,
        int countMin,
        int countMax,
        int priceMin,
        int priceMax,
        boolean advanced,
        String componentsJson,
        String customDataJson
    ) {
    }

    /**
     * Edits the pool array in place; throwing from mutate aborts the edit before anything is
     * written.
     */
    private interface RewardPoolMutation {
        void mutate(JsonArray array);
    }

    /**
     * Reads the active pools, synced ones if present, not the file. A level with no pool gives an
     * empty list. Non-item entries report selectorType "id" with their target as selectorValue,
     * and an effect with amplifier 1 is shown as rewardValue 2.
     */
    public static List<EditableRewardEntry> getEditableRewardPool(int level) {
        ensureLoaded();
        List<RewardEntry> entries = activeRewardPools().get(level);
        if (entries == null) return List.of();
        List<EditableRewardEntry> editable = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            RewardEntry entry = entries.get(i);
            ItemSelector selector = entry.selector;
            // Advanced means the selector holds components or custom data; legacy nbt was already
            // folded into one of these by parseSelector.
            boolean advanced = selector != null && (selector.componentsJson != null || selector.customDataJson != null);
            editable.add(new EditableRewardEntry(
                i,
                entry.rewardType,
                selector == null ? "id" : (selector.itemId != null ? "id" : "tag"),
                selector == null ? entry.target : (selector.itemId != null ? selector.itemId.toString() : selector.tagId.toString()),
                entry.rewardType.equals("effect") ? entry.amplifier + 1 : entry.value,
                entry.weight,
                entry.countMin,
                entry.countMax,
                entry.priceMin,
                entry.priceMax,
                advanced,
                selector != null && selector.componentsJson != null ? selector.componentsJson : "",
                selector != null && selector.customDataJson != null ? selector.customDataJson : ""
            ));
        }
        return editable;
    }

    /**
     * The index must name an existing entry. When the replacement keeps the same id or tag,
     * components, custom_data and nbt from the original are copied into it wherever the
     * replacement lacks them, so a replacement built without advanced fields still carries the
     * original's data.
     */
    public static void replaceRewardEntry(Path configFile, int level, int index, EditableRewardEntry entry) throws IOException {
        mutateRewardPool(configFile, level, array -> {
            requireValidIndex(array, index, false);
            JsonObject replacement = toRewardJson(entry);
            JsonElement originalElement = array.get(index);
            if (originalElement.isJsonObject() && hasSameSelector(originalElement.getAsJsonObject(), replacement)) {
                preserveAdvancedItemData(originalElement.getAsJsonObject(), replacement);
            }
            array.set(index, replacement);
        });
    }

    /**
     * New entries always go to the end of the pool; validation happens in mutateRewardPool like
     * any other edit.
     */
    public static void addRewardEntry(Path configFile, int level, EditableRewardEntry entry) throws IOException {
        mutateRewardPool(configFile, level, array -> array.add(toRewardJson(entry)));
    }

    /**
     * The deep copy is appended at the end of the pool, not inserted after the source entry, so
     * later indices stay unchanged.
     */
    public static void copyRewardEntry(Path configFile, int level, int index) throws IOException {
        mutateRewardPool(configFile, level, array -> {
            requireValidIndex(array, index, false);
            array.add(array.get(index).deepCopy());
        });
    }

    /**
     * Deleting shifts every later entry down by one, so indices obtained earlier are stale
     * afterwards.
     */
    public static void deleteRewardEntry(Path configFile, int level, int index) throws IOException {
        mutateRewardPool(configFile, level, array -> {
            requireValidIndex(array, index, false);
            // parseRaw rejects an empty pool anyway; failing here gives a clearer message and
            // never writes the file.
            if (array.size() <= 1) throw new IllegalStateException("pool" + level + " cannot be empty");
            array.remove(index);
        });
    }

    /**
     * Replaces the whole pool in the given order. Each entry's index is looked up in the array
     * just read from the file; a negative or out-of-range index, or a position that is not an
     * object, means the entry is treated as new and nothing is preserved for it.
     */
    public static void replaceRewardPool(Path configFile, int level, List<EditableRewardEntry> entries) throws IOException {
        if (entries == null || entries.isEmpty()) throw new IllegalArgumentException("pool" + level + " cannot be empty");
        mutateRewardPool(configFile, level, original -> {
            JsonArray replacement = new JsonArray();
            for (EditableRewardEntry entry : entries) {
                JsonObject replacementEntry = toRewardJson(entry);
                if (entry.index() >= 0 && entry.index() < original.size() && original.get(entry.index()).isJsonObject()) {
                    JsonObject originalEntry = original.get(entry.index()).getAsJsonObject();
                    if (hasSameSelector(originalEntry, replacementEntry)) {
                        preserveAdvancedItemData(originalEntry, replacementEntry);
                    }
                }
                replacement.add(replacementEntry);
            }
            while (!original.isEmpty()) original.remove(original.size() - 1);
            replacement.forEach(original::add);
        });
    }

    /**
     * Levels outside 1 to 5 are rejected up front. The file is read (or created), the mutation
     * runs, and the whole document is pretty-printed and parsed again with parseRaw before
     * writing. Any failure therefore leaves the file untouched, and a success changes only the
     * file, not the loaded pools.
     */
    private static void mutateRewardPool(Path configFile, int level, RewardPoolMutation mutation) throws IOException {
        if (level < 1 || level > 5) throw new IllegalArgumentException("level must be 1-5");
        String raw = readOrCreateConfig(configFile);
        JsonElement parsedElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!parsedElement.isJsonObject()) throw new IllegalStateException("tidal_pools config root must be a JSON object");
        JsonObject root = parsedElement.getAsJsonObject();
        String poolKey = "pool" + level;
        if (!root.has(poolKey) || !root.get(poolKey).isJsonArray()) throw new IllegalStateException("Missing or non-array " + poolKey);
        JsonArray array = root.getAsJsonArray(poolKey);
        mutation.mutate(array);
        String updated = PRETTY_GSON.toJson(root) + System.lineSeparator();
        // Full validation of the edited document; a result parseRaw would reject is never written.
        parseRaw(updated);
        Files.writeString(configFile, updated, StandardCharsets.UTF_8);
    }

    /**
     * allowEnd would permit index == size, the append position; every caller here passes false, so
     * for a pool of 3 only 0, 1 and 2 pass.
     */
    private static void requireValidIndex(JsonArray array, int index, boolean allowEnd) {
        int max = allowEnd ? array.size() : array.size() - 1;
        if (index < 0 || index > max) throw new IndexOutOfBoundsException("entry index out of range: " + index);
    }

    /**
     * Builds the JSON shape parseRaw reads. Item rewards get no "type" field, since parseRaw
     * treats a missing type as "item", and the selectorType text itself becomes the key inside
     * "item". Weight, counts and prices are copied unchecked; parseRaw checks them afterwards in
     * mutateRewardPool.
     */
    private static JsonObject toRewardJson(EditableRewardEntry entry) {
        String rewardType = RewardTypes.normalizeType(entry.rewardType());
        String selectorType = entry.selectorType() == null ? "" : entry.selectorType().trim();
        String selectorValue = entry.selectorValue() == null ? "" : entry.selectorValue().trim();
        JsonObject obj = new JsonObject();
        if ("item".equals(rewardType)) {
            ResourceLocation id = ResourceLocation.tryParse(selectorValue);
            // Both the value and the kind are checked: a value that does not parse as a resource
            // location, or a kind other than "id" or "tag", is refused.
            if (id == null || (!"id".equals(selectorType) && !"tag".equals(selectorType)))
                throw new IllegalArgumentException("selector must be a valid item id or tag id");
            JsonObject item = new JsonObject();
            item.addProperty(selectorType, selectorValue);
            addJsonObjectIfPresent(item, "components", entry.componentsJson());
            addJsonObjectIfPresent(item, "custom_data", entry.customDataJson());
            obj.add("item", item);
        } else {
            obj.addProperty("type", rewardType);
            switch (rewardType) {
                case "effect" -> {
                    obj.addProperty("effect", selectorValue);
                    // The editor's level is turned back into an amplifier: level 1 becomes 0 and
                    // level 3 becomes 2, while 0 or negative levels clamp to 0.
                    obj.addProperty("amplifier", Math.max(0, entry.rewardValue() - 1));
                }
                // These types carry no fields besides weight, counts and prices.
                case "experience", "tide" -> {
                }
                case "currency" -> {
                    // The target text must parse into a provider and currency pair; both are
                    // written as separate resource-location strings, matching what parseRaw
                    // requires.
                    CurrencyRef ref = RewardTypes.parseCurrencyTarget(selectorValue);
                    if (ref == null) throw new IllegalArgumentException("currency target must be provider|currency");
                    obj.addProperty("provider", ref.providerId().toString());
                    obj.addProperty("currency", ref.currencyId().toString());
                }
                case "modifier" -> {
                    obj.addProperty("modifier", selectorValue);
                    // A value of 0 or less is omitted, so parseRaw falls back to its default,
                    // which is 50 for observe_discount and 0 for the others.
                    if (entry.rewardValue() > 0) obj.addProperty("value", entry.rewardValue());
                }
                default -> throw new IllegalArgumentException("unknown reward type " + rewardType);
            }
        }
        obj.addProperty("weight", entry.weight());
        obj.addProperty("count_min", entry.countMin());
        obj.addProperty("count_max", entry.countMax());
        obj.addProperty("price_min", entry.priceMin());
        obj.addProperty("price_max", entry.priceMax());
        return obj;
    }

    /**
     * Blank or null text means the key is left out. The text is parsed as strict JSON, not JSON5,
     * and must be an object.
     */
    private static void addJsonObjectIfPresent(JsonObject item, String key, String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return;
        JsonElement element = JsonParser.parseString(rawJson);
        if (!element.isJsonObject()) throw new IllegalArgumentException(key + " must be a JSON object");
        item.add(key, element.getAsJsonObject());
    }

    /**
     * Only item entries are touched. copyIfPresent never overwrites a key the replacement already
     * has, so components or custom data sent by the editor win over the original's.
     */
    private static void preserveAdvancedItemData(JsonObject original, JsonObject replacement) {
        if (!original.has("item") || !original.get("item").isJsonObject() || !replacement.has("item") || !replacement.get("item").isJsonObject()) return;
        JsonObject originalItem = original.getAsJsonObject("item");
        JsonObject replacementItem = replacement.getAsJsonObject("item");
        copyIfPresent(originalItem, replacementItem, "components");
        copyIfPresent(originalItem, replacementItem, "custom_data");
        copyIfPresent(originalItem, replacementItem, "nbt");
    }

    /**
     * True only when both entries are items whose "id" strings match or whose "tag" strings match;
     * an id and a tag with the same text do not count as the same selector.
     */
    private static boolean hasSameSelector(JsonObject left, JsonObject right) {
        if (!left.has("item") || !left.get("item").isJsonObject() || !right.has("item") || !right.get("item").isJsonObject()) return false;
        JsonObject leftItem = left.getAsJsonObject("item");
        JsonObject rightItem = right.getAsJsonObject("item");
        for (String key : List.of("id", "tag")) {
            if (leftItem.has(key) && rightItem.has(key) && leftItem.get(key).isJsonPrimitive() && rightItem.get(key).isJsonPrimitive()
                && leftItem.get(key).getAsString().equals(rightItem.get(key).getAsString())) return true;
        }
        return false;
    }

    /**
     * deepCopy keeps the two JSON trees from sharing nodes, so later edits to one do not show up
     * in the other.
     */
    private static void copyIfPresent(JsonObject source, JsonObject target, String key) {
        if (source.has(key) && !target.has(key)) target.add(key, source.get(key).deepCopy());
    }

    /**
     * Parsing finishes before any shared field changes, so a bad file leaves the previous pools
     * and raw text in place. Only IOException is wrapped; parse errors propagate as they are.
     */
    private static void loadFromFile(Path configFile) {
        try {
            String raw = readOrCreateConfig(configFile);
            ParsedPools parsed = parseRaw(raw);
            configuredRawText = raw;
            rewardPools.clear();
            rewardPools.putAll(parsed.rewardPools());
            abandonPools.clear();
            abandonPools.putAll(parsed.abandonPools());
            loaded = true;
            LOGGER.info("Loaded {}: reward and abandon pools for 5 levels", configFile.getFileName());
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + configFile.getFileName(), e);
        }
    }

    /**
     * Creates any missing parent directories and writes the default text when the file is absent.
     * The default is written verbatim, comments included.
     */
    private static String readOrCreateConfig(Path configFile) throws IOException {
        if (configFile.getParent() != null) Files.createDirectories(configFile.getParent());
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, defaultConfigText(), StandardCharsets.UTF_8);
        }
        return Files.readString(configFile, StandardCharsets.UTF_8);
    }

    /**
     * Converts JSON5 to strict JSON with ConfigJson5 and parses it with Gson. Levels 1 to 5 must
     * each have a non-empty "poolN" array and an "abandonN" array, which may be empty. Any bad
     * entry aborts the whole parse with an exception naming the key and the entry index.
     */
    private static ParsedPools parseRaw(String raw) {
        JsonElement parsedElement = JsonParser.parseString(ConfigJson5.toStrictJson(raw));
        if (!parsedElement.isJsonObject()) throw new IllegalStateException("tidal_pools config root must be a JSON object");
        JsonObject root = parsedElement.getAsJsonObject();

        Map<Integer, List<RewardEntry>> parsedRewardPools = new HashMap<>();
        Map<Integer, List<CompensationEntry>> parsedAbandonPools = new HashMap<>();

        for (int level = 1; level <= 5; level++) {
            String poolKey = "pool" + level;
            if (!root.has(poolKey) || !root.get(poolKey).isJsonArray())
                throw new IllegalStateException("Missing or non-array " + poolKey);
            JsonArray poolArray = root.getAsJsonArray(poolKey);
            // Only reward pools must be non-empty; abandon pools are allowed to be empty, which
            // makes rollAbandon return an empty stack.
            if (poolArray.isEmpty())
                throw new IllegalStateException(poolKey + " cannot be empty");

            List<RewardEntry> rewards = new ArrayList<>();
            int entryIndex = 0;
            for (JsonElement el : poolArray) {
                if (!el.isJsonObject())
                    throw new IllegalStateException(poolKey + " entry " + entryIndex + " is not an object");
                JsonObject obj = el.getAsJsonObject();
                // A missing "type" means an item reward; the name then goes through
                // RewardTypes.normalizeType before the switch below compares it.
                String rewardType = RewardTypes.normalizeType(obj.has("type") ? obj.get("type").getAsString() : "item");
                // Non-item rewards get no selector, even if the entry has an "item" object.
                ItemSelector selector = "item".equals(rewardType) ? parseSelector(obj, poolKey, entryIndex) : null;
                String target = "";
                int amplifier = 0;
                int value = 0;
                switch (rewardType) {
                    case "effect" -> {
                        target = requireResourceIdString(obj, "effect", poolKey, entryIndex);
                        // Amplifier defaults to 0 and must lie in 0 to 255.
                        amplifier = optionalInt(obj, "amplifier", 0);
                        if (amplifier < 0 || amplifier > 255)
                            throw new IllegalStateException(poolKey + " entry " + entryIndex + " has invalid amplifier");
                    }
                    case "currency" -> {
                        ResourceLocation provider = requireResourceId(obj, "provider", poolKey, entryIndex);
                        ResourceLocation currency = requireResourceId(obj, "currency", poolKey, entryIndex);
                        // Provider and currency are stored together as one target string made by
                        // RewardTypes, which isRewardResolvable and toRewardJson later split again
                        // with parseCurrencyTarget.
                        target = RewardTypes.currencyTarget(new CurrencyRef(provider, currency));
                    }
                    case "modifier" -> {
                        // The modifier name is trimmed and lower-cased before the known-name
                        // check, so " Observe_Discount " is stored as "observe_discount".
                        target = obj.has("modifier") ? obj.get("modifier").getAsString().trim().toLowerCase(Locale.ROOT) : "";
                        if (!RewardTypes.isKnownModifier(target))
                            throw new IllegalStateException(poolKey + " entry " + entryIndex + " has unknown modifier " + target);
                        // The value defaults to 50 for observe_discount and to 0 for any other
                        // modifier, and must lie in 0 to 100.
                        value = optionalInt(obj, "value", "observe_discount".equals(target) ? 50 : 0);
                        if (value < 0 || value > 100)
                            throw new IllegalStateException(poolKey + " entry " + entryIndex + " has invalid modifier value");
                    }
                    // These types need no extra fields; any other type name fails below.
                    case "item", "experience", "tide" -> {
                    }
                    default -> throw new IllegalStateException(poolKey + " entry " + entryIndex + " has unknown reward type " + rewardType);
                }
                // Weight must be 1 to MAX_WEIGHT.
                int weight = requirePositiveInt(obj, "weight", poolKey, entryIndex);
                int countMin = requireInt(obj, "count_min", poolKey, entryIndex);
                int countMax = requireInt(obj, "count_max", poolKey, entryIndex);
                // Both counts must be positive and min must not exceed max: 4 to 6 passes, 6 to 4
                // and 0 to 3 fail.
                if (countMin <= 0 || countMax <= 0 || countMin > countMax)
                    throw new IllegalStateException(poolKey + " entry " + entryIndex + " has invalid count range");
                int priceMin = requireInt(obj, "price_min", poolKey, entryIndex);
                int priceMax = requireInt(obj, "price_max", poolKey, entryIndex);
                // The same ordering and positivity rules apply to prices.
                if (priceMin <= 0 || priceMax <= 0 || priceMin > priceMax)
                    throw new IllegalStateException(poolKey + " entry " + entryIndex + " has invalid price range");
                validateEntryLimits(poolKey, entryIndex, countMin, countMax, priceMin, priceMax);

                rewards.add(new RewardEntry(rewardType, selector, target, amplifier, value, weight, countMin, countMax, priceMin, priceMax));
                entryIndex++;
            }
            parsedRewardPools.put(level, rewards);

            String abandonKey = "abandon" + level;
            if (!root.has(abandonKey) || !root.get(abandonKey).isJsonArray())
                throw new IllegalStateException("Missing or non-array " + abandonKey);
            JsonArray abandonArray = root.getAsJsonArray(abandonKey);
            List<CompensationEntry> compensations = new ArrayList<>();
            entryIndex = 0;
            // Abandon entries read no "type" field; every entry must have an item selector.
            for (JsonElement el : abandonArray) {
                if (!el.isJsonObject())
                    throw new IllegalStateException(abandonKey + " entry " + entryIndex + " is not an object");
                JsonObject obj = el.getAsJsonObject();
                ItemSelector selector = parseSelector(obj, abandonKey, entryIndex);
                int weight = requirePositiveInt(obj, "weight", abandonKey, entryIndex);
                int countMin = requireInt(obj, "count_min", abandonKey, entryIndex);
                int countMax = requireInt(obj, "count_max", abandonKey, entryIndex);
                if (countMin <= 0 || countMax <= 0 || countMin > countMax)
                    throw new IllegalStateException(abandonKey + " entry " + entryIndex + " has invalid count range");
                // Prices are passed as 1 and 1 because abandon entries have none, so only the
                // count bound is checked here.
                validateEntryLimits(abandonKey, entryIndex, countMin, countMax, 1, 1);
                compensations.add(new CompensationEntry(selector, weight, countMin, countMax));
                entryIndex++;
            }
            parsedAbandonPools.put(level, compensations);
        }

        return new ParsedPools(parsedRewardPools, parsedAbandonPools);
    }

    /**
     * Exactly one of item.id and item.tag is allowed; both or neither fails. components and
     * custom_data must be objects and are kept as compact JSON text. Legacy nbt must also be an
     * object and is folded into one of those two fields.
     */
    private static ItemSelector parseSelector(JsonObject obj, String key, int entryIndex) {
        if (!obj.has("item") || !obj.get("item").isJsonObject())
            throw new IllegalStateException(key + " entry " + entryIndex + " missing item");
        JsonObject itemObj = obj.getAsJsonObject("item");
        boolean hasId = itemObj.has("id");
        boolean hasTag = itemObj.has("tag");
        if (hasId == hasTag)
            throw new IllegalStateException(key + " entry " + entryIndex + " item must contain exactly one of item.id or item.tag");

        ResourceLocation itemId = null;
        ResourceLocation tagId = null;
        if (hasId) {
            String id = itemObj.get("id").getAsString();
            itemId = ResourceLocation.tryParse(id);
            if (itemId == null)
                throw new IllegalStateException(key + " entry " + entryIndex + " has invalid item id " + id);
        }
        if (hasTag) {
            String tag = itemObj.get("tag").getAsString();
            tagId = ResourceLocation.tryParse(tag);
            if (tagId == null)
                throw new IllegalStateException(key + " entry " + entryIndex + " has invalid item tag " + tag);
        }

        String componentsJson = null;
        String customDataJson = null;
        if (itemObj.has("components")) {
            if (!itemObj.get("components").isJsonObject())
                throw new IllegalStateException(key + " entry " + entryIndex + " item.components must be an object");
            componentsJson = itemObj.get("components").toString();
        }
        if (itemObj.has("custom_data")) {
            if (!itemObj.get("custom_data").isJsonObject())
                throw new IllegalStateException(key + " entry " + entryIndex + " item.custom_data must be an object");
            customDataJson = itemObj.get("custom_data").toString();
        }
        if (itemObj.has("nbt")) {
            if (!itemObj.get("nbt").isJsonObject())
                throw new IllegalStateException(key + " entry " + entryIndex + " item.nbt must be an object");
            JsonObject nbtObj = itemObj.getAsJsonObject("nbt");
            // The nbt components object is used only when no top-level components exists.
            // Otherwise the whole nbt object becomes custom data unless custom_data was given, in
            // which case nbt is ignored.
            if (componentsJson == null && nbtObj.has("components") && nbtObj.get("components").isJsonObject()) {
                componentsJson = nbtObj.get("components").toString();
            } else if (customDataJson == null) {
                customDataJson = nbtObj.toString();
            }
        }
        return new ItemSelector(itemId, tagId, componentsJson, customDataJson);
    }

    /**
     * A missing field fails with a message naming pool, entry and field; a value that is not a
     * number fails inside Gson's getAsInt.
     */
    private static int requireInt(JsonObject obj, String field, String key, int entryIndex) {
        if (!obj.has(field)) throw new IllegalStateException(key + " entry " + entryIndex + " missing " + field);
        return obj.get(field).getAsInt();
    }

    /**
     * The fallback applies only when the field is absent; a present but non-numeric value still
     * throws.
     */
    private static int optionalInt(JsonObject obj, String field, int fallback) {
        return obj.has(field) ? obj.get(field).getAsInt() : fallback;
    }

    /**
     * The value must be present and parse as a resource location; whether it names a registered
     * object is not checked here but in diagnose and the rolls.
     */
    private static ResourceLocation requireResourceId(JsonObject obj, String field, String key, int entryIndex) {
        if (!obj.has(field)) throw new IllegalStateException(key + " entry " + entryIndex + " missing " + field);
        ResourceLocation id = ResourceLocation.tryParse(obj.get(field).getAsString());
        if (id == null) throw new IllegalStateException(key + " entry " + entryIndex + " has invalid " + field);
        return id;
    }

    private static String requireResourceIdString(JsonObject obj, String field, String key, int entryIndex) {
        return requireResourceId(obj, field, key, entryIndex).toString();
    }

    /**
     * The MAX_WEIGHT bound applies only when the field is "weight"; other fields only need to be
     * positive.
     */
    private static int requirePositiveInt(JsonObject obj, String field, String key, int entryIndex) {
        int value = requireInt(obj, field, key, entryIndex);
        if (value <= 0) {
            throw new IllegalStateException(key + " entry " + entryIndex + " has non-positive " + field);
        }
        if ("weight".equals(field) && value > MAX_WEIGHT) {
            throw new IllegalStateException(key + " entry " + entryIndex + " weight is too large, max " + MAX_WEIGHT);
        }
        return value;
    }

    /**
     * Checks only the upper bounds; callers have already checked positivity and min against max.
     */
    private static void validateEntryLimits(String key, int entryIndex, int countMin, int countMax, int priceMin, int priceMax) {
        if (countMax > MAX_COUNT) {
            throw new IllegalStateException(key + " entry " + entryIndex + " count_max is too large, max " + MAX_COUNT);
        }
        if (priceMax > MAX_PRICE) {
            throw new IllegalStateException(key + " entry " + entryIndex + " price_max is too large, max " + MAX_PRICE);
        }
    }

    private static void ensureLoaded() {
        if (!loaded) throw new IllegalStateException("TidalPoolsConfig not loaded");
    }

    /**
     * Checks the active pools against the live registries and the currency API, returning readable
     * issue strings; an empty list means nothing was found. Unlike parseRaw, it reports every
     * issue instead of stopping at the first.
     */
    public static List<String> diagnose(HolderLookup.Provider registries) {
        ensureLoaded();
        List<String> issues = new ArrayList<>();
        for (int level = 1; level <= 5; level++) {
            diagnoseRewardPool(level, activeRewardPools().get(level), registries, issues);
            diagnoseAbandonPool(level, activeAbandonPools().get(level), registries, issues);
        }
        return issues;
    }

    /**
     * Checks duplicates, whether each entry resolves, the per-entry upper limits, and whether at
     * least one entry resolves.
     */
    private static void diagnoseRewardPool(int level, List<RewardEntry> entries, HolderLookup.Provider registries, List<String> issues) {
        String poolName = "pool" + level;
        if (entries == null || entries.isEmpty()) {
            issues.add(poolName + " is empty or missing");
            return;
        }
        diagnoseDuplicateSelectors(poolName, entries.stream().map(TidalPoolsConfig::describeReward).toList(), issues);
        // Weights are summed in a long so a sum beyond the int range can be detected and reported
        // below.
        long totalWeight = 0;
        int valid = 0;
        for (int i = 0; i < entries.size(); i++) {
            RewardEntry entry = entries.get(i);
            totalWeight += entry.weight;
            // The seed is fixed per level and index so a tag pick repeats across runs: level 2,
            // entry 3 gives 31 + 34 + 3 = 68.
            if (!isRewardResolvable(entry, new Random(31L + level * 17L + i), registries)) {
                issues.add(poolName + "[" + i + "] cannot resolve " + describeReward(entry));
            } else {
                valid++;
            }
            if (entry.countMax > MAX_COUNT) {
                issues.add(poolName + "[" + i + "] count_max exceeds " + MAX_COUNT);
            }
            if (entry.priceMax > MAX_PRICE) {
                issues.add(poolName + "[" + i + "] price_max exceeds " + MAX_PRICE);
            }
        }
        if (valid == 0) issues.add(poolName + " has no resolvable entries");
        // The rolls sum weights as int, so a total above Integer.MAX_VALUE is reported here.
        if (totalWeight > Integer.MAX_VALUE) {
            issues.add(poolName + " total weight is too large: " + totalWeight);
        }
    }

    /**
     * Issues use the name "abandon_poolN", not the config key "abandonN". Only count is bounded
     * here, since abandon entries carry no price.
     */
    private static void diagnoseAbandonPool(int level, List<CompensationEntry> entries, HolderLookup.Provider registries, List<String> issues) {
        String poolName = "abandon_pool" + level;
        if (entries == null || entries.isEmpty()) {
            issues.add(poolName + " is empty or missing");
            return;
        }
        diagnoseDuplicateSelectors(poolName, entries.stream().map(entry -> entry.selector.describe()).toList(), issues);
        int valid = 0;
        for (int i = 0; i < entries.size(); i++) {
            CompensationEntry entry = entries.get(i);
            // Fixed seed per level and index, for example level 1, entry 0 gives 73 + 19 + 0 = 92,
            // so tag picks repeat across runs.
            if (entry.selector.resolve(new Random(73L + level * 19L + i), registries).isEmpty()) {
                issues.add(poolName + "[" + i + "] cannot resolve " + entry.selector.describe());
            } else {
                valid++;
            }
            if (entry.countMax > MAX_COUNT) {
                issues.add(poolName + "[" + i + "] count_max exceeds " + MAX_COUNT);
            }
        }
        if (valid == 0) issues.add(poolName + " has no resolvable entries");
    }

    /**
     * Each repeated selector is reported once, however often it appears. Non-item rewards compare
     * as "type:target", so two effect entries with the same effect but different amplifiers count
     * as duplicates.
     */
    private static void diagnoseDuplicateSelectors(String poolName, List<String> selectors, List<String> issues) {
        Set<String> seen = new HashSet<>();
        Set<String> duplicate = new HashSet<>();
        for (String selector : selectors) {
            if (!seen.add(selector)) duplicate.add(selector);
        }
        for (String selector : duplicate) {
            issues.add(poolName + " contains duplicate selector " + selector);
        }
    }

    /**
     * An id that maps to no item or to air gives an empty stack, which callers treat as
     * unresolvable.
     */
    private static ItemStack createPrototypeStack(ResourceLocation itemId, String componentsJson, String customDataJson, HolderLookup.Provider registries) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        applyComponents(stack, componentsJson, customDataJson, registries);
        return stack;
    }

    /**
     * Does nothing without registries, for an empty stack, or when there is no data. It builds
     * {"id", "count": 1, "components"} and decodes it with ItemStack.CODEC through a
     * registry-aware JSON context. Only the decoded stack's component patch is applied, so the
     * target keeps its own item and count.
     */
    private static void applyComponents(ItemStack stack, String componentsJson, String customDataJson, HolderLookup.Provider registries) {
        if (registries == null || stack.isEmpty()) return;
        boolean hasComponents = componentsJson != null && !componentsJson.isEmpty();
        boolean hasCustomData = customDataJson != null && !customDataJson.isEmpty();
        if (!hasComponents && !hasCustomData) return;
        JsonObject stackJson = new JsonObject();
        stackJson.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        // The count only needs to satisfy the codec; it is never copied to the target stack.
        stackJson.addProperty("count", 1);
        JsonObject components = hasComponents
            ? JsonParser.parseString(componentsJson).getAsJsonObject()
            : new JsonObject();
        if (hasCustomData) {
            // Custom data is stored under the minecraft:custom_data component, replacing any entry
            // with that key already in components.
            components.add("minecraft:custom_data", JsonParser.parseString(customDataJson));
        }
        stackJson.add("components", components);
        // Decode errors are logged. resultOrPartial may still return a partially decoded stack
        // whose components get applied; if nothing decodes, the stack is left unchanged.
        ItemStack parsed = ItemStack.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), stackJson)
            .resultOrPartial(message -> LOGGER.warn("Invalid tidal reward components for {}: {}", stackJson.get("id").getAsString(), message))
            .orElse(ItemStack.EMPTY);
        if (!parsed.isEmpty()) stack.applyComponents(parsed.getComponentsPatch());
    }

    /**
     * Without registries, item rewards come back without their configured components.
     */
    public static RewardResult rollReward(int level, Random random) {
        return rollReward(level, random, null);
    }

    /**
     * Keeps only entries that resolve right now, then draws a weighted pick. Weights 12, 10 and 10
     * give a total of 32, and a pick of 15 passes 12 and stops at a cumulative 22, choosing the
     * second entry. Unlike rollAbandon, an empty or unresolvable pool throws. Resolvability checks
     * on tag selectors draw from the same random, so they shift every later draw.
     */
    public static RewardResult rollReward(int level, Random random, HolderLookup.Provider registries) {
        ensureLoaded();
        List<RewardEntry> list = activeRewardPools().get(level);
        if (list == null || list.isEmpty()) throw new IllegalArgumentException("No reward pool for level " + level);
        List<RewardEntry> validEntries = new ArrayList<>();
        for (RewardEntry entry : list) {
            if (isRewardResolvable(entry, random, registries)) validEntries.add(entry);
        }
        if (validEntries.isEmpty()) throw new IllegalStateException("No valid reward entries currently resolvable for level " + level);
        int totalWeight = validEntries.stream().mapToInt(e -> e.weight).sum();
        int pick = random.nextInt(totalWeight);
        RewardEntry chosen = null;
        int cumulative = 0;
        for (RewardEntry entry : validEntries) {
            cumulative += entry.weight;
            if (pick < cumulative) { chosen = entry; break; }
        }
        // The loop always stops before the end because pick < totalWeight and the final cumulative
        // equals totalWeight; this fallback only guards the null case.
        if (chosen == null) chosen = validEntries.get(validEntries.size() - 1);
        // This first resolve, given its own amount draw, serves as the emptiness check. For item
        // rewards it is the final prototype, and for a tag selector it may be a different item
        // than the one that passed the resolvability check.
        ItemStack prototype = resolveRewardStack(chosen, random, registries, chosen.countMin + random.nextInt(chosen.countMax - chosen.countMin + 1));
        if (prototype.isEmpty()) throw new IllegalStateException("Chosen reward could not be resolved at runtime: " + describeReward(chosen));
        // The real count is a separate draw, uniform over countMin to countMax inclusive: with 4
        // and 6 it is 4 + nextInt(3).
        int count = chosen.countMin + random.nextInt(chosen.countMax - chosen.countMin + 1);
        // For non-item rewards the display stack is rebuilt so it reflects the final count instead
        // of the earlier draw.
        if (!"item".equals(chosen.rewardType)) {
            prototype = resolveRewardStack(chosen, random, registries, count);
        }
        // The price is uniform over priceMin to priceMax inclusive.
        int price = chosen.priceMin + random.nextInt(chosen.priceMax - chosen.priceMin + 1);
        return new RewardResult(chosen.rewardType, chosen.target, chosen.amplifier, chosen.value, prototype, count, price);
    }

    /**
     * Without registries, components and custom data are not applied to the result.
     */
    public static ItemStack rollAbandon(int level, Random random) {
        return rollAbandon(level, random, null);
    }

    /**
     * Follows the same weighted pick as rollReward, but returns an empty stack instead of throwing
     * when the pool is missing, empty or has no resolvable entries. The chosen selector is
     * resolved again after the pick, so a tag may yield a different item than the check did.
     */
    public static ItemStack rollAbandon(int level, Random random, HolderLookup.Provider registries) {
        ensureLoaded();
        List<CompensationEntry> list = activeAbandonPools().get(level);
        if (list == null || list.isEmpty()) return ItemStack.EMPTY;
        List<CompensationEntry> validEntries = new ArrayList<>();
        for (CompensationEntry entry : list) {
            if (!entry.selector.resolve(random, registries).isEmpty()) validEntries.add(entry);
        }
        if (validEntries.isEmpty()) return ItemStack.EMPTY;
        int totalWeight = validEntries.stream().mapToInt(e -> e.weight).sum();
        int pick = random.nextInt(totalWeight);
        CompensationEntry chosen = null;
        int cumulative = 0;
        for (CompensationEntry entry : validEntries) {
            cumulative += entry.weight;
            if (pick < cumulative) { chosen = entry; break; }
        }
        if (chosen == null) chosen = validEntries.get(validEntries.size() - 1);
        ItemStack stack = chosen.selector.resolve(random, registries);
        if (stack.isEmpty()) {
            LOGGER.warn("Chosen abandon item could not be resolved at runtime: {}", chosen.selector.describe());
            return ItemStack.EMPTY;
        }
        int count = chosen.countMin + random.nextInt(chosen.countMax - chosen.countMin + 1);
        // The rolled count goes straight onto the stack; no RewardResult wrapper is used here.
        stack.setCount(count);
        return stack;
    }

    /**
     * Draws count independent samples with replacement, always without registries, so no
     * components are applied. Samples that fail to resolve are skipped, so fewer stacks than
     * requested may come back. Non-positive count or a missing pool gives an empty list.
     */
    public static List<ItemStack> sampleRewardPreviewStacks(int level, int count, Random random) {
        ensureLoaded();
        List<RewardEntry> list = activeRewardPools().get(level);
        List<ItemStack> results = new ArrayList<>();
        if (list == null || list.isEmpty() || count <= 0) return results;
        List<RewardEntry> validEntries = new ArrayList<>();
        for (RewardEntry entry : list) {
            if (isRewardResolvable(entry, random, null)) validEntries.add(entry);
        }
        if (validEntries.isEmpty()) return results;
        int totalWeight = validEntries.stream().mapToInt(e -> e.weight).sum();
        for (int i = 0; i < count; i++) {
            int pick = random.nextInt(totalWeight);
            // Starting from the last entry covers the same case as the null fallback in
            // rollReward.
            RewardEntry chosen = validEntries.get(validEntries.size() - 1);
            int cumulative = 0;
            for (RewardEntry entry : validEntries) {
                cumulative += entry.weight;
                if (pick < cumulative) { chosen = entry; break; }
            }
            // The count is passed to resolveRewardStack for display stacks and then set on the
            // stack; item stacks ignore the amount argument, so setCount gives them the rolled
            // count.
            int stackCount = chosen.countMin + random.nextInt(chosen.countMax - chosen.countMin + 1);
            ItemStack stack = resolveRewardStack(chosen, random, null, stackCount);
            if (stack.isEmpty()) continue;
            stack.setCount(stackCount);
            results.add(stack);
        }
        return results;
    }

    /**
     * Returns the stored text from the last load, not a serialization of the parsed pools.
     */
    public static String getConfiguredRawText() {
        ensureLoaded();
        return configuredRawText;
    }

    /**
     * The text is fully parsed before either map is touched, so bad input changes nothing. A
     * successful parse always fills all five levels, which makes the synced maps non-empty and
     * thus active.
     */
    public static void applySyncedRawText(String raw) {
        ParsedPools parsed = parseRaw(raw);
        syncedRewardPools.clear();
        syncedRewardPools.putAll(parsed.rewardPools());
        syncedAbandonPools.clear();
        syncedAbandonPools.putAll(parsed.abandonPools());
        LOGGER.info("Applied synced tidal_pools from server: reward and abandon pools for 5 levels");
    }

    /**
     * Synced pools win whenever present; reload clears them to fall back to the file's pools.
     */
    private static Map<Integer, List<RewardEntry>> activeRewardPools() {
        return syncedRewardPools.isEmpty() ? rewardPools : syncedRewardPools;
    }

    private static Map<Integer, List<CompensationEntry>> activeAbandonPools() {
        return syncedAbandonPools.isEmpty() ? abandonPools : syncedAbandonPools;
    }

    /**
     * Reads the default from the classpath; a missing or unreadable resource returns null, so the
     * inline text below is used instead.
     */
    private static String bundledDefaultConfigText() {
        try (var stream = TidalPoolsConfig.class.getResourceAsStream("/trs/defaults/tidal_pools.json5")) {
            return stream != null ? new String(stream.readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            LOGGER.warn("Failed to read bundled tidal_pools default config", e);
            return null;
        }
    }

    private static String defaultConfigText() {
        String bundled = bundledDefaultConfigText();
        if (bundled != null) return bundled;
        // This text is JSON5 with comments and trailing commas, so it is read back through the
        // same conversion as any user file. It holds ten item entries in each reward pool and one
        // entry in each abandon pool, all within parseRaw's limits.
        return """
            {
              // Each level has its own reward pool.
              // Lower pools are steadier; higher pools have more variance and stronger rewards.
              "pool1": [
                { "item": { "id": "minecraft:iron_ingot" }, "weight": 12, "count_min": 4, "count_max": 6, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:coal" }, "weight": 10, "count_min": 18, "count_max": 28, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:redstone" }, "weight": 10, "count_min": 16, "count_max": 24, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:lapis_lazuli" }, "weight": 10, "count_min": 14, "count_max": 20, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:string" }, "weight": 10, "count_min": 10, "count_max": 14, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:leather" }, "weight": 9, "count_min": 6, "count_max": 9, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:amethyst_shard" }, "weight": 8, "count_min": 8, "count_max": 12, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:prismarine_shard" }, "weight": 7, "count_min": 8, "count_max": 12, "price_min": 1, "price_max": 2 },
                { "item": { "id": "minecraft:gold_ingot" }, "weight": 4, "count_min": 2, "count_max": 3, "price_min": 2, "price_max": 2 },
                { "item": { "id": "minecraft:ender_pearl" }, "weight": 2, "count_min": 2, "count_max": 2, "price_min": 2, "price_max": 2 },
              ],
              "pool2": [
                { "item": { "id": "minecraft:gold_ingot" }, "weight": 12, "count_min": 4, "count_max": 7, "price_min": 2, "price_max": 4 },
                { "item": { "id": "minecraft:iron_ingot" }, "weight": 10, "count_min": 10, "count_max": 14, "price_min": 2, "price_max": 4 },
                { "item": { "id": "minecraft:redstone" }, "weight": 10, "count_min": 24, "count_max": 36, "price_min": 2, "price_max": 4 },
                { "item": { "id": "minecraft:lapis_lazuli" }, "weight": 10, "count_min": 22, "count_max": 32, "price_min": 2, "price_max": 4 },
                { "item": { "id": "minecraft:amethyst_shard" }, "weight": 9, "count_min": 14, "count_max": 20, "price_min": 2, "price_max": 5 },
                { "item": { "id": "minecraft:prismarine_shard" }, "weight": 8, "count_min": 16, "count_max": 22, "price_min": 2, "price_max": 5 },
                { "item": { "id": "minecraft:ender_pearl" }, "weight": 7, "count_min": 3, "count_max": 4, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:blaze_rod" }, "weight": 6, "count_min": 4, "count_max": 6, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:obsidian" }, "weight": 6, "count_min": 6, "count_max": 10, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:diamond" }, "weight": 2, "count_min": 2, "count_max": 3, "price_min": 4, "price_max": 5 },
              ],
              "pool3": [
                { "item": { "id": "minecraft:diamond" }, "weight": 10, "count_min": 2, "count_max": 3, "price_min": 4, "price_max": 8 },
                { "item": { "id": "minecraft:ender_pearl" }, "weight": 10, "count_min": 5, "count_max": 8, "price_min": 4, "price_max": 8 },
                { "item": { "id": "minecraft:obsidian" }, "weight": 9, "count_min": 16, "count_max": 24, "price_min": 4, "price_max": 8 },
                { "item": { "id": "minecraft:blaze_rod" }, "weight": 8, "count_min": 6, "count_max": 8, "price_min": 4, "price_max": 8 },
                { "item": { "id": "minecraft:quartz" }, "weight": 8, "count_min": 32, "count_max": 48, "price_min": 4, "price_max": 8 },
                { "item": { "id": "minecraft:crying_obsidian" }, "weight": 7, "count_min": 6, "count_max": 9, "price_min": 5, "price_max": 9 },
                { "item": { "id": "minecraft:golden_carrot" }, "weight": 7, "count_min": 12, "count_max": 18, "price_min": 4, "price_max": 7 },
                { "item": { "id": "minecraft:shulker_shell" }, "weight": 3, "count_min": 1, "count_max": 2, "price_min": 6, "price_max": 9 },
                { "item": { "id": "minecraft:diamond" }, "weight": 2, "count_min": 4, "count_max": 5, "price_min": 6, "price_max": 10 },
                { "item": { "id": "minecraft:golden_apple" }, "weight": 2, "count_min": 2, "count_max": 2, "price_min": 7, "price_max": 10 },
              ],
              "pool4": [
                { "item": { "id": "minecraft:diamond" }, "weight": 10, "count_min": 3, "count_max": 5, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:shulker_shell" }, "weight": 9, "count_min": 2, "count_max": 3, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:blaze_rod" }, "weight": 8, "count_min": 12, "count_max": 16, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:ender_pearl" }, "weight": 8, "count_min": 12, "count_max": 16, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:golden_apple" }, "weight": 8, "count_min": 3, "count_max": 4, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:crying_obsidian" }, "weight": 7, "count_min": 12, "count_max": 18, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:prismarine_crystals" }, "weight": 7, "count_min": 24, "count_max": 36, "price_min": 3, "price_max": 5 },
                { "item": { "id": "minecraft:dragon_breath" }, "weight": 6, "count_min": 4, "count_max": 6, "price_min": 4, "price_max": 6 },
                { "item": { "id": "minecraft:netherite_scrap" }, "weight": 2, "count_min": 1, "count_max": 2, "price_min": 5, "price_max": 7 },
                { "item": { "id": "minecraft:enchanted_golden_apple" }, "weight": 1, "count_min": 1, "count_max": 1, "price_min": 7, "price_max": 8 },
              ],
              "pool5": [
                { "item": { "id": "minecraft:netherite_scrap" }, "weight": 10, "count_min": 2, "count_max": 3, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:diamond" }, "weight": 9, "count_min": 8, "count_max": 12, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:shulker_shell" }, "weight": 8, "count_min": 3, "count_max": 5, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:golden_apple" }, "weight": 8, "count_min": 6, "count_max": 8, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:dragon_breath" }, "weight": 8, "count_min": 6, "count_max": 10, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:blaze_rod" }, "weight": 7, "count_min": 18, "count_max": 24, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:ender_pearl" }, "weight": 7, "count_min": 18, "count_max": 24, "price_min": 5, "price_max": 8 },
                { "item": { "id": "minecraft:crying_obsidian" }, "weight": 6, "count_min": 20, "count_max": 28, "price_min": 6, "price_max": 9 },
                { "item": { "id": "minecraft:wither_skeleton_skull" }, "weight": 2, "count_min": 1, "count_max": 2, "price_min": 8, "price_max": 10 },
                { "item": { "id": "minecraft:enchanted_golden_apple" }, "weight": 1, "count_min": 1, "count_max": 1, "price_min": 10, "price_max": 12 },
              ],
              // Abandon compensation is only a light fallback and should not become a stable profit loop.
              "abandon1": [
                { "item": { "id": "minecraft:amethyst_shard" }, "weight": 24, "count_min": 1, "count_max": 3 },
              ],
              "abandon2": [
                { "item": { "id": "minecraft:amethyst_shard" }, "weight": 22, "count_min": 2, "count_max": 4 },
              ],
              "abandon3": [
                { "item": { "id": "minecraft:prismarine_shard" }, "weight": 20, "count_min": 3, "count_max": 6 },
              ],
              "abandon4": [
                { "item": { "id": "minecraft:gold_nugget" }, "weight": 18, "count_min": 6, "count_max": 10 },
              ],
              "abandon5": [
                { "item": { "id": "minecraft:gold_nugget" }, "weight": 16, "count_min": 9, "count_max": 15 },
              ],
            }
            """;
    }

    /**
     * Result of one reward roll. stack is a one-item copy of the prototype; the rolled amount is
     * carried separately in count, and price is the rolled price.
     */
    public static class RewardResult {
        public final String rewardType;
        public final String target;
        public final int amplifier;
        public final int value;
        public final ItemStack stack;
        public final int count;
        public final int price;

        public RewardResult(String rewardType, String target, int amplifier, int value, ItemStack prototype, int count, int price) {
            this.rewardType = rewardType;
            this.target = target == null ? "" : target;
            this.amplifier = amplifier;
            this.value = value;
            // Copying before setCount(1) leaves the caller's prototype unchanged.
            this.stack = prototype.copy();
            this.count = count;
            this.price = price;
            if (!stack.isEmpty()) stack.setCount(1);
        }
    }

    /**
     * Whether an entry can be granted right now. Item entries depend on the current registry and
     * tag contents and draw from random for tag selectors. Effects need a registered mob effect,
     * and currencies depend on TidalCurrencyApi.canGrant at call time. Experience and tide always
     * pass, and unknown types always fail.
     */
    private static boolean isRewardResolvable(RewardEntry entry, Random random, HolderLookup.Provider registries) {
        return switch (entry.rewardType) {
            case "item" -> entry.selector != null && !entry.selector.resolve(random, registries).isEmpty();
            case "effect" -> {
                ResourceLocation id = ResourceLocation.tryParse(entry.target);
                yield id != null && BuiltInRegistries.MOB_EFFECT.containsKey(id);
            }
            case "experience", "tide" -> true;
            case "currency" -> {
                CurrencyRef ref = RewardTypes.parseCurrencyTarget(entry.target);
                yield ref != null && TidalCurrencyApi.canGrant(ref);
            }
            case "modifier" -> RewardTypes.isKnownModifier(entry.target);
            default -> false;
        };
    }

    /**
     * Item rewards ignore the amount and resolve through their selector; every other type gets a
     * display stack built by RewardTypes from its type, target, amount, amplifier and value.
     */
    private static ItemStack resolveRewardStack(RewardEntry entry, Random random, HolderLookup.Provider registries, int amount) {
        return "item".equals(entry.rewardType)
            ? entry.selector.resolve(random, registries)
            : RewardTypes.createDisplayStack(entry.rewardType, entry.target, amount, entry.amplifier, entry.value);
    }

    /**
     * Item entries use the selector text; other types use the type, plus ":target" when a target
     * exists. An effect entry targeting minecraft:speed gives "effect:minecraft:speed", and an
     * experience entry gives just "experience".
     */
    private static String describeReward(RewardEntry entry) {
        return "item".equals(entry.rewardType) && entry.selector != null
            ? entry.selector.describe()
            : entry.rewardType + (entry.target.isBlank() ? "" : ":" + entry.target);
    }

    /**
     * Holds parseRaw's freshly built maps so callers can validate first and commit afterwards.
     */
    private record ParsedPools(Map<Integer, List<RewardEntry>> rewardPools, Map<Integer, List<CompensationEntry>> abandonPools) {
    }
}

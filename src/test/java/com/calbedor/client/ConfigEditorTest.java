package com.calbedor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.calbedor.TestHost;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.network.ConfigEditorActionPayload;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.NetworkHandler;
import com.calbedor.network.SaveConfigPoolPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reward-pool editor (/trs config) driven as the operator drives it: clicks and typing on the
 * screen at the launcher's 640x360 window, or the payloads the screen sends.
 */
class ConfigEditorTest {
    // screen positions of the editor's widgets at 640x360
    private static final String LEVEL_II = "click 68 82";
    private static final String LEVEL_III = "click 65 105";
    private static final String SEARCH = "click 150 56";
    private static final String TYPE = "click 388 58";
    private static final String SELECTOR_TYPE = "click 508 58";
    private static final String TARGET = "click 450 90";
    private static final String WEIGHT = "click 390 129";
    private static final String COUNT_MAX = "click 535 129";
    /**
     * CHOOSE opens the item picker; the PICK_ constants are positions inside that picker and only
     * mean something while it is open.
     */
    private static final String CHOOSE = "click 398 199";
    /**
     * Switches the picker from the player's inventory to the item registry, where PICK_SEARCH
     * filters by typed text.
     */
    private static final String PICK_ALL_ITEMS = "click 250 81";
    private static final String PICK_SEARCH = "click 300 105";
    private static final String PICK_FIRST = "click 200 135";
    /**
     * Bottom button row. As the tests show, DELETE acts only on a second click, and RELOAD and
     * CLOSE ask twice while the draft is unsaved.
     */
    private static final String ADD = "click 124 301";
    private static final String COPY = "click 205 301";
    private static final String DELETE = "click 265 301";
    private static final String RELOAD = "click 384 301";
    private static final String SAVE = "click 453 301";
    private static final String CLOSE = "click 542 301";

    /**
     * Pool file bytes from before any test ran. They stay static so every later test restores and
     * compares against the same text, even after a test saved to disk.
     */
    private static byte[] originalPools;

    /**
     * Going through configDir also boots the launcher, so the path is valid on first use.
     */
    private static Path pools() {
        return TestHost.configDir().resolve("tidal_pools.json5");
    }

    private static String file() throws IOException {
        return Files.readString(pools());
    }

    @BeforeEach
    void resetPoolsAndScreen() throws IOException {
        TestHost.launcher();
        // Captured only by the first test. Later tests may find a file rewritten by a save, so
        // they restore from these bytes instead of reading the file again.
        if (originalPools == null) {
            originalPools = Files.readAllBytes(pools());
        }
        Minecraft.getInstance().setScreen(null);
        // Only the main item list is cleared, so the emerald given in the draft test is the only
        // stack the picker offers.
        TestHost.launcher().player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
        Files.write(pools(), originalPools);
        // The write comes before the reload so the server's editable pools match the restored
        // file.
        TestHost.run("/trs reload");
    }

    /**
     * Resolves a key to the client's current text, so the assertions follow the language file
     * instead of fixed strings.
     */
    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Every entry built here has -1 as its first field and both trailing strings empty; only the
     * last test sets the final string, and it then shows up as item data in the written file.
     */
    private static SaveConfigPoolPayload.EntryPayload entry(String type, String selectorType, String target,
            int value, int weight, int countMin, int countMax, int priceMin, int priceMax) {
        return new SaveConfigPoolPayload.EntryPayload(-1, type, selectorType, target, value, weight,
                countMin, countMax, priceMin, priceMax, "", "");
    }

    /**
     * A minimal valid item entry with count and price 1..1, used as the valid first entry in front
     * of a bad one.
     */
    private static SaveConfigPoolPayload.EntryPayload diamond(int weight) {
        return entry("item", "id", "minecraft:diamond", 0, weight, 1, 1, 1, 1);
    }

    @Test
    void opensLevelOneSwitchesLevelAndSearches() {
        String out = TestHost.run("/trs config", "look");
        assertInstanceOf(TidalConfigScreen.class, Minecraft.getInstance().screen);
        assertTrue(out.contains("Level I\n") && out.contains("10 entries"), out);
        assertTrue(out.contains("minecraft:iron_ingot"), out);

        out = TestHost.run(LEVEL_II, "look");
        assertTrue(out.contains("Level II\n"), out);
        // Level II's size is read from the config instead of being fixed, so the check does not
        // depend on how many entries the file gives level II.
        int levelTwo = TidalPoolsConfig.getEditableRewardPool(2).size();
        assertTrue(out.contains(levelTwo + " entries"), out);

        // the search keeps only matching rows
        out = TestHost.run(SEARCH, "type gold", "look");
        assertTrue(out.contains("minecraft:gold_ingot") && !out.contains("minecraft:redstone"), out);

        // refused while the draft has unsaved edits
        out = TestHost.run(ADD, LEVEL_III, "look");
        assertTrue(out.contains(tr("screen.trs.config.unsaved_level")), out);
        // Still on level II, with one more entry: the ADD made the draft unsaved, and that blocked
        // the switch.
        assertTrue(out.contains("Level II\n") && out.contains((levelTwo + 1) + " entries"), out);
    }

    @Test
    void editsTheDraftWithoutWritingIt() throws IOException {
        // Five emeralds give the item picker one inventory stack to offer later.
        TestHost.run("give minecraft:emerald 5", "/trs config");
        // a row picked in the scrolled list leaves the list there; the delete prompt keeps the typed weight
        String out = TestHost.run("scroll 150 150 -3", "click 150 270", WEIGHT, "press BACKSPACE", "type 9", DELETE, "look");
        // After scrolling, the list still shows Coal at 138,81 while the target field at 375,90
        // holds the picked row's ender_pearl.
        assertTrue(out.contains("138,81 Coal") && out.contains("375,90 minecraft:ender_pearl"), out);
        // The weight field at 375,129 keeps the typed 9 even though DELETE opened its
        // confirmation.
        assertTrue(out.contains("375,129 9") && out.contains(tr("screen.trs.config.confirm_delete")), out);
        // ADD after the delete prompt deletes nothing: the 10 entries become 11 and the new entry
        // targets diamond.
        out = TestHost.run(ADD, "look");
        assertTrue(out.contains("11 entries") && out.contains(tr("screen.trs.config.unsaved")), out);
        assertTrue(out.contains("375,90 minecraft:diamond"), out);

        // typed fields
        out = TestHost.run(WEIGHT, "press BACKSPACE", "type 25", COUNT_MAX, "press BACKSPACE", "type 4", "look");
        assertTrue(out.contains("375,129 25") && out.contains("525,129 4"), out);

        // COPY duplicates the selected row with its weight of 25, so two entries now share the
        // diamond target and the count goes to 12.
        out = TestHost.run(COPY, "look");
        assertTrue(out.contains("12 entries") && out.contains("375,129 25"), out);
        assertTrue(out.contains("2 entries share this target"), out);

        // delete takes two clicks
        out = TestHost.run(DELETE, "look");
        assertTrue(out.contains("12 entries") && out.contains(tr("screen.trs.config.confirm_delete")), out);
        out = TestHost.run(DELETE, "look");
        assertTrue(out.contains("11 entries"), out);

        // the item from the inventory, then from the registry
        out = TestHost.run(CHOOSE, "look");
        assertTrue(out.contains("item 140,131 1x minecraft:emerald"), out);
        out = TestHost.run(PICK_FIRST, "look");
        assertTrue(out.contains("375,90 minecraft:emerald"), out);
        out = TestHost.run(CHOOSE, PICK_ALL_ITEMS, PICK_SEARCH, "type diamond", PICK_FIRST, "look");
        assertTrue(out.contains("375,90 minecraft:diamond"), out);

        // selector id -> tag, then the reward type cycles
        out = TestHost.run(SELECTOR_TYPE, "look");
        assertTrue(out.contains(tr("screen.trs.config.type.tag")), out);
        // Two TYPE clicks step the reward type from item to effect, whose target then reads
        // minecraft:luck.
        out = TestHost.run(TYPE, TYPE, "look");
        assertTrue(out.contains(tr("screen.trs.config.reward_type.effect")), out);
        assertTrue(out.contains("375,90 minecraft:luck"), out);

        // None of these edits reached the disk or the server's pool; only SAVE writes.
        assertEquals(new String(originalPools), file());
        assertEquals(10, TidalPoolsConfig.getEditableRewardPool(1).size());
    }

    @Test
    void savesThePoolAndTheNextObserveRollsFromIt() throws IOException {
        // The new entry gets weight 7 and count max 3, and both values are checked later in the
        // written file.
        TestHost.run("/trs config", ADD, WEIGHT, "press BACKSPACE", "type 7", COUNT_MAX, "press BACKSPACE", "type 3");
        // leave only the new entry so that the next observation is certain
        for (int i = 0; i < 10; i++) {
            TestHost.run("click 150 85", DELETE, DELETE);
        }
        String out = TestHost.run("look");
        // 117,35 is where the editor prints its entry count.
        assertTrue(out.contains("117,35 1 entries") && out.contains("375,90 minecraft:diamond"), out);

        out = TestHost.run(SAVE, "look");
        // After the save the output shows the editor opened again, with the ok status and no
        // unsaved marker.
        assertTrue(out.contains("[screen] opened TidalConfigScreen") && out.contains(tr("screen.trs.config.status.ok")), out);
        assertFalse(out.contains(tr("screen.trs.config.unsaved")), out);
        String written = file();
        // Slices the text between the pool1 and pool2 keys so the checks see only level I's pool;
        // this needs pool2 to come after pool1 in the file.
        String pool1 = written.substring(written.indexOf("\"pool1\""), written.indexOf("\"pool2\""));
        assertTrue(pool1.contains("\"id\": \"minecraft:diamond\"") && pool1.contains("\"weight\": 7")
                && pool1.contains("\"count_max\": 3") && !pool1.contains("iron_ingot"), pool1);
        List<TidalPoolsConfig.EditableRewardEntry> pool = TidalPoolsConfig.getEditableRewardPool(1);
        assertEquals(1, pool.size());
        assertEquals("minecraft:diamond", pool.get(0).selectorValue());

        // the next card observed at level I comes from the saved pool
        TestHost.run(CLOSE, "/trs refresh self", "give minecraft:gold_ingot 64");
        try {
            PacketDistributor.sendToServer(new InteractCardPayload(0, 1, 1));
            PacketDistributor.sendToServer(new InteractCardPayload(0, 2, 0));
            ItemStack revealed = NetworkHandler.getOrCreateData(TestHost.launcher().player).cards[0].revealedItem;
            assertEquals(Items.DIAMOND, revealed.getItem());
        } finally {
            // Rerolls again so the observed card does not carry over into other tests.
            TestHost.run("/trs refresh self");
        }
    }

    @Test
    void aBadEntryIsReportedAndNothingIsWritten() throws IOException {
        // the client's check
        String out = TestHost.run("/trs config", ADD, WEIGHT, "press BACKSPACE", "type 0", SAVE, "look");
        // A weight of 0 is caught on the client, and the draft stays unsaved.
        assertTrue(out.contains(tr("screen.trs.config.error.weight_positive")), out);
        assertTrue(out.contains(tr("screen.trs.config.unsaved")), out);
        // passes the client, refused by the server: an unknown tag
        out = TestHost.run(WEIGHT, "type 5", SELECTOR_TYPE, TARGET, "type _missing", SAVE, "look");
        assertTrue(out.contains(tr("screen.trs.config.error.tag_missing")), out);
        // Neither refusal touched the file or the loaded pool.
        assertEquals(new String(originalPools), file());
        assertEquals(10, TidalPoolsConfig.getEditableRewardPool(1).size());

        // the pool is written but another config fails the reload: reported, not Done.
        Path set = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(set);
        try {
            // A non-numeric total makes trsset.json5 fail to load. The pool write itself succeeds,
            // but the reload after it reports Failed.
            Files.writeString(set, "{ \"cards\": { \"total\": \"many\" } }");
            PacketDistributor.sendToServer(new SaveConfigPoolPayload(1, List.of(diamond(3)), 0));
            out = TestHost.run("look");
            assertTrue(out.contains("Failed") && !out.contains(tr("screen.trs.config.status.ok")), out);
        } finally {
            // Restores both files, because this save did write the pools, then reloads.
            Files.writeString(set, original);
            Files.write(pools(), originalPools);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void reloadAndCloseAskTwiceWhileUnsaved() throws IOException {
        // One ADD makes the draft unsaved, which turns CLOSE and ESCAPE into warnings.
        TestHost.run("/trs config", ADD);
        String out = TestHost.run(CLOSE, "press ESCAPE", "look");
        // Neither CLOSE nor ESCAPE closed anything: the editor is still the open screen.
        assertInstanceOf(TidalConfigScreen.class, Minecraft.getInstance().screen);
        assertTrue(out.contains(tr("screen.trs.config.unsaved_close")), out);

        out = TestHost.run(RELOAD, "look");
        assertTrue(out.contains("11 entries") && out.contains(tr("screen.trs.config.confirm_reload")), out);
        assertTrue(out.contains(tr("screen.trs.config.reload_warning").substring(0, 40)), out);

        // the file changed on disk meanwhile: the second click reads it back
        Files.writeString(pools(), file().replace("\"minecraft:iron_ingot\"", "\"minecraft:emerald\""));
        out = TestHost.run(RELOAD, "look");
        // The second RELOAD drops the added entry and reads the changed file: 10 entries again,
        // with the first target now emerald instead of iron_ingot.
        assertTrue(out.contains("10 entries") && out.contains("375,90 minecraft:emerald"), out);
        assertFalse(out.contains(tr("screen.trs.config.unsaved")), out);

        // With no unsaved edits, one CLOSE closes the screen.
        out = TestHost.run(CLOSE);
        assertTrue(out.contains("[screen] closed"), out);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void theServerValidatesEachSavedEntry() throws IOException {
        // Each pair is one bad entry and the error key suffix the server must report; only one
        // field per case is wrong. For example count_order has count_min 3 above count_max 2,
        // price_order has price 5 above 4, effect_level uses a value of 257, and discount_value
        // uses 101.
        Object[][] cases = {
                {entry("item", "nbt", "minecraft:diamond", 0, 1, 1, 1, 1, 1), "type_invalid"},
                {entry("item", "id", "Not An Id", 0, 1, 1, 1, 1, 1), "selector_invalid"},
                {entry("item", "id", "minecraft:no_such_item", 0, 1, 1, 1, 1, 1), "item_missing"},
                {entry("effect", "id", "minecraft:no_such_effect", 1, 1, 1, 1, 1, 1), "effect_invalid"},
                {entry("effect", "id", "minecraft:luck", 257, 1, 1, 1, 1, 1), "effect_level"},
                {entry("currency", "id", "nothing", 0, 1, 1, 1, 1, 1), "currency_invalid"},
                {entry("modifier", "id", "double_reward", 0, 1, 1, 1, 1, 1), "modifier_invalid"},
                {entry("modifier", "id", "observe_discount", 101, 1, 1, 1, 1, 1), "discount_value"},
                {entry("experience", "id", "", -1, 1, 1, 1, 1, 1), "value_positive"},
                {entry("item", "id", "minecraft:diamond", 0, 0, 1, 1, 1, 1), "weight_positive"},
                {entry("item", "id", "minecraft:diamond", 0, 1, 0, 1, 1, 1), "count_positive"},
                {entry("item", "id", "minecraft:diamond", 0, 1, 3, 2, 1, 1), "count_order"},
                {entry("item", "id", "minecraft:diamond", 0, 1, 1, 1, 0, 1), "price_positive"},
                {entry("item", "id", "minecraft:diamond", 0, 1, 1, 1, 5, 4), "price_order"},
        };
        for (Object[] c : cases) {
            SaveConfigPoolPayload.EntryPayload bad = (SaveConfigPoolPayload.EntryPayload) c[0];
            // A valid diamond goes first, so the refusal comes from the second entry. The whole
            // save is refused, and the file must stay byte for byte the same.
            PacketDistributor.sendToServer(new SaveConfigPoolPayload(1, List.of(diamond(3), bad), 0));
            String out = TestHost.run("look");
            String expected = tr("screen.trs.config.error." + c[1]);
            // At most the first 40 characters of the translated error are matched; shorter
            // messages are matched whole.
            assertTrue(out.contains(expected.substring(0, Math.min(40, expected.length()))), c[1] + "\n" + out);
            assertEquals(new String(originalPools), file(), (String) c[1]);
        }
        // every kind of reward that passes, the tag written without its '#'
        PacketDistributor.sendToServer(new SaveConfigPoolPayload(1, List.of(diamond(3),
                entry("item", "tag", "#minecraft:fishes", 0, 1, 1, 2, 1, 2),
                entry("effect", "id", "minecraft:luck", 2, 1, 1, 1, 1, 1),
                entry("currency", "id", "trs:vss|viscript_shop:money", 0, 1, 5, 9, 1, 1),
                entry("modifier", "id", "observe_discount", 50, 1, 1, 1, 1, 1),
                entry("experience", "id", "", 0, 1, 10, 20, 1, 1)), 0));
        assertTrue(TestHost.run("look").contains(tr("screen.trs.config.status.ok")));
        List<TidalPoolsConfig.EditableRewardEntry> pool = TidalPoolsConfig.getEditableRewardPool(1);
        // The saved pool keeps all six entries in the order the payload sent them.
        assertEquals(List.of("item", "item", "effect", "currency", "modifier", "experience"),
                pool.stream().map(TidalPoolsConfig.EditableRewardEntry::rewardType).toList());
        // The tag selector's value is stored without its leading '#'.
        assertEquals("minecraft:fishes", pool.get(1).selectorValue());

        // an entry pointed at another item keeps none of the old item's data
        PacketDistributor.sendToServer(new SaveConfigPoolPayload(1, List.of(new SaveConfigPoolPayload.EntryPayload(
                -1, "item", "id", "minecraft:diamond", 0, 3, 1, 1, 1, 1, "", "{\"mark\": 1}")), 0));
        // The entry's extra data string is written into the file as given.
        assertTrue(file().contains("\"mark\""), file());
        // ACTION_SAVE on entry 0 of level 1 with target emerald rewrites the diamond entry, and
        // the assertion below shows the old "mark" data is gone.
        PacketDistributor.sendToServer(new ConfigEditorActionPayload(ConfigEditorActionPayload.ACTION_SAVE,
                1, 0, "id", "minecraft:emerald", 3, 1, 1, 1, 1, 0, 0, "", ""));
        assertTrue(file().contains("minecraft:emerald") && !file().contains("\"mark\""), file());
    }

    @Test
    void aNonOperatorsEditorPayloadsAreIgnored() throws IOException {
        // Permission level 0 makes the player a non-operator; finally sets it back to 4 so later
        // tests can open the editor.
        TestHost.launcher().player.setPermissionLevel(0);
        try {
            String out = TestHost.run("/trs config");
            // For a non-operator, /trs config opens no screen.
            assertNull(Minecraft.getInstance().screen, out);
            PacketDistributor.sendToServer(new SaveConfigPoolPayload(1, List.of(diamond(1)), 0));
            PacketDistributor.sendToServer(new ConfigEditorActionPayload(ConfigEditorActionPayload.ACTION_ADD_BLANK,
                    1, -1, "", "", 1, 1, 1, 1, 1, 0, -1, "", ""));
            PacketDistributor.sendToServer(new ConfigEditorActionPayload(ConfigEditorActionPayload.ACTION_SELECT_LEVEL,
                    2, -1, "", "", 1, 1, 1, 1, 1, 0, -1, "", ""));
            assertNull(Minecraft.getInstance().screen);
            // The save, the add and the level switch sent above changed neither the file nor the
            // loaded pool.
            assertEquals(new String(originalPools), file());
            assertEquals(10, TidalPoolsConfig.getEditableRewardPool(1).size());
        } finally {
            TestHost.launcher().player.setPermissionLevel(4);
        }
        // the same payload from an operator is applied
        PacketDistributor.sendToServer(new ConfigEditorActionPayload(ConfigEditorActionPayload.ACTION_ADD_BLANK,
                1, -1, "", "", 1, 1, 1, 1, 1, 0, -1, "", ""));
        // The pool goes from 10 to 11 entries, which shows the payloads above were ignored because
        // of the permission level, not because they were malformed.
        assertEquals(11, TidalPoolsConfig.getEditableRewardPool(1).size());
    }
}

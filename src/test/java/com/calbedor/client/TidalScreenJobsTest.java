/*
 * Plays the card screen's jobs: opening it, previewing, observing, batch observing, buying,
 * dropping, keeping, spin vouchers, page arrows, the draw reel toggle, and bad or stale requests.
 * Each test starts with a closed screen, freshly rolled cards, survival mode and hotbar slot 0
 * selected. That slot holds only an observation card, and the tide value is 0. Helpers turn card
 * and level numbers into click positions from CARD_X and CHIP_DX, find buttons by their text in
 * the look output, or send InteractCardPayloads straight to the server. Assertions compare the
 * server's PlayerTidalData with the client's TidalClientData, whose card state lags behind while a
 * draw runs.
 */
package com.calbedor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calbedor.TestHost;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.data.CardData;
import com.calbedor.data.PlayerTidalData;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.NetworkHandler;
import com.calbedor.registry.ModItems;
import host.Launcher;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The card screen's jobs, played through the launcher's typed lines and the screen's own click handlers. */
class TidalScreenJobsTest {
    /** x of the level I chip of the cards in the top row, as `look` prints them; the chips follow at these offsets. */
    private static final int[] CARD_X = {65, 156, 248, 339, 430, 521};
    private static final int[] CHIP_DX = {0, 10, 20, 35, 49};
    private Launcher host;

    @BeforeEach
    void reset() {
        // Reassigned before every test, but it is always the same launcher because TestHost boots
        // only once.
        host = TestHost.launcher();
        host.client.setScreen(null);
        // select 0 puts the hand on slot 0, which is given the observation card below.
        TestHost.run("/trs refresh self", "survival", "select 0");
        for (int slot = 0; slot < 41; slot++) {
            host.player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        // The only item left is the observation card, so use in the opening test opens the screen
        // with it.
        host.player.getInventory().setItem(0, new ItemStack(ModItems.TIDAL_OBSERVATION_CARD.get()));
        // Reset so the tide counts asserted later, such as 40 after two observes, start from 0.
        data().tideValue = 0;
    }

    private PlayerTidalData data() {
        return NetworkHandler.getOrCreateData(host.player);
    }

    private CardData.State state(int card) {
        return data().cards[card].state;
    }

    /**
     * Sums the item over slots 0 to 40, including armour and offhand.
     */
    private int count(Item item) {
        int total = 0;
        for (int slot = 0; slot < 41; slot++) {
            ItemStack stack = host.player.getInventory().getItem(slot);
            total += stack.is(item) ? stack.getCount() : 0;
        }
        return total;
    }

    /** Clicks the first string `look` prints with exactly this text; returns what the click printed. */
    private static String click(String label) {
        String look = TestHost.run("look");
        // Matches a line of two spaces, "x,y", a space and exactly the label. (?m) anchors each
        // line, so a longer text that contains the label does not match.
        Matcher m = Pattern.compile("(?m)^  (\\d+),(\\d+) " + Pattern.quote(label) + "$").matcher(look);
        assertTrue(m.find(), "no \"" + label + "\" on screen:\n" + look);
        // Adds 2 to both printed coordinates before clicking.
        return TestHost.run("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    private static void chip(int card, int level) {
        // For example card 1 at level 2 clicks x = 156 + 10 + 2 = 168, on the chip row at y 84.
        TestHost.run("click " + (CARD_X[card] + CHIP_DX[level - 1] + 2) + " 84");
    }

    /** Preview, Yes, then Space ends the draw at once and the flip gets its 300 ms. */
    private static void observe(int card, int level) {
        chip(card, level);
        click("Yes");
        TestHost.run("press SPACE", "tick 7");
    }

    private static void openMenu(int card) {
        TestHost.run("click " + (CARD_X[card] + 25) + " 120");
    }

    private static void send(int card, int action, int level) {
        PacketDistributor.sendToServer(new InteractCardPayload(card, action, level));
    }

    /**
     * Read as an int: the tests expect 0 for gray, 1 white, 2 redeemed and 3 abandoned, matching
     * the server states they check beside it.
     */
    private static int clientState(int card) {
        return TidalClientData.getCard(card).state();
    }

    @Test
    void opensByKeyTabAndCardAndKeyClosesIt() {
        TestHost.run("key G");
        assertInstanceOf(TidalScreen.class, host.client.screen);
        assertEquals(12, TidalClientData.getCards().size());
        TestHost.run("key G");
        assertNull(host.client.screen);
        // Besides the G key, the screen opens from the inventory's button at 390,265 and by using
        // the held card.
        TestHost.run("inventory", "click 390 265");
        assertInstanceOf(TidalScreen.class, host.client.screen);
        TestHost.run("key G", "use");
        assertInstanceOf(TidalScreen.class, host.client.screen);
        // None of the 12 cards has been opened yet.
        assertTrue(TestHost.run("look").contains("Opened 0/12"));
    }

    @Test
    void previewShowsTheCostAndNoClearsIt() {
        TestHost.run("key G");
        // A level II preview is set on both the server and the client, and shows a cost of 4.
        chip(1, 2);
        assertEquals(2, data().cards[1].previewLevel);
        assertEquals(2, TidalClientData.getCard(1).previewLevel());
        assertTrue(TestHost.run("look").contains("Observe cost: 4 "));
        // No clears the preview on both sides, back to -1.
        click("No");
        assertEquals(-1, data().cards[1].previewLevel);
        assertEquals(-1, TidalClientData.getCard(1).previewLevel());
    }

    @Test
    void observePaysVoucherFirstThenCurrencyAndRefusesWithoutEither() {
        // With one level-1 observe voucher and 2 gold, the first observe takes the voucher and
        // leaves the gold. The second takes both ingots, and the third has nothing to pay with.
        TestHost.run("give trs:observe_voucher_1", "give minecraft:gold_ingot 2", "key G");
        chip(0, 1);
        click("Yes");
        assertEquals(0, count(ModItems.OBSERVE_VOUCHER_1.get()));
        assertEquals(2, count(Items.GOLD_INGOT));
        assertEquals(CardData.State.WHITE, state(0));
        // The server already has WHITE, but the client keeps 0 until the draw ends.
        assertEquals(0, clientState(0), "white only once the draw ends");
        assertTrue(TestHost.run("look").contains("Drawing..."));
        TestHost.run("press SPACE");
        assertEquals(1, clientState(0));
        TestHost.run("tick 7");
        chip(1, 1);
        click("Yes");
        assertEquals(0, count(Items.GOLD_INGOT));
        // Without Space, 80 ticks also end the draw.
        TestHost.run("tick 80");
        assertEquals(1, clientState(1), "the draw ends once its time has passed");
        TestHost.run("tick 7");
        assertTrue(TestHost.run("look").contains("Opened 2/12"));

        chip(2, 1);
        String out = click("Yes") + TestHost.run("look");
        assertTrue(out.contains("Not enough currency or vouchers to observe."), out);
        // Action 2 sent directly after the refused Yes still does not observe: the card stays gray
        // and its preview is cleared.
        send(2, 2, 0);
        assertEquals(CardData.State.GRAY, state(2));
        assertEquals(-1, data().cards[2].previewLevel);
        // Two observed cards give 40, which is 20 tide each.
        assertEquals(20 * 2, data().tideValue);
    }

    @Test
    void batchObservesEveryGrayCardOfThePage() throws Exception {
        // Of the 30 gold, 6 are left afterwards, so the 12 cards cost 24, or 2 each.
        TestHost.run("give minecraft:gold_ingot 30", "key G");
        // Opens the batch button's level picker, which lists II at 275,313; the click at 258,315
        // then picks the level to batch.
        TestHost.run("click 300 315");
        assertTrue(TestHost.run("look").contains("275,313 II"));
        TestHost.run("click 258 315");
        click("Observe All");
        assertTrue(TestHost.run("look").contains("Observe all unobserved cards on this page?"));
        click("Yes");
        assertEquals(6, count(Items.GOLD_INGOT));
        for (int i = 0; i < 12; i++) {
            assertEquals(CardData.State.WHITE, state(i));
            TestHost.run("press SPACE");
        }
        // After the twelve Space presses every client card reads white (1).
        TidalClientData.getCards().forEach(card -> assertEquals(1, card.state()));

        Path set = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(set);
        try {
            // Narrowing that level list from [1, 2, 3, 4, 5] to [3, 5] makes the picker name V.
            Files.writeString(set, original.replace("[1, 2, 3, 4, 5]", "[3, 5]"));
            // G twice reopens the screen so it is built from the reloaded config.
            TestHost.run("/trs reload", "key G", "key G", "click 300 315");
            assertTrue(TestHost.run("look").matches("(?s).*\\d+,313 V\n.*"), "the picker names the level it batches");
        } finally {
            Files.writeString(set, original);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void buyTakesTheRedeemVoucherOrReopensTheMenuWhenShort() {
        TestHost.run("give minecraft:gold_ingot 2", "key G");
        observe(0, 1);
        // The observe spent both ingots, so the buy sent straight to the server is refused, and
        // the card's menu with Redeem shows again.
        send(0, 3, 0);
        String look = TestHost.run("look");
        assertTrue(look.contains("Not enough currency or vouchers to redeem.") && look.contains(" Redeem"), look);
        assertEquals(CardData.State.WHITE, state(0));

        CardData card = data().cards[0];
        Item reward = card.revealedItem.getItem();
        int before = count(reward);
        // A redeem voucher then pays the price, and the revealed count of the reward lands in the
        // inventory.
        TestHost.run("give trs:redeem_voucher_1");
        click("Redeem");
        assertEquals(CardData.State.BLACK_REDEEMED, state(0));
        assertEquals(2, clientState(0));
        assertEquals(before + card.revealedCount, count(reward));
        assertEquals(0, count(ModItems.REDEEM_VOUCHER_1.get()));
    }

    @Test
    void abandonHandsTheCompensationOutOnce() {
        TestHost.run("give minecraft:gold_ingot 8", "key G");
        // The card is observed at level III, so its compensation comes from level III.
        observe(0, 3);
        // With 63 shards in slot 1 and slots 2 to 35 full of cobblestone, exactly one more shard
        // fits; the rest of the compensation has to be dropped.
        host.player.getInventory().setItem(1, new ItemStack(Items.PRISMARINE_SHARD, 63));
        for (int slot = 2; slot < 36; slot++) {
            host.player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        openMenu(0);
        String out = click("Drop");
        assertEquals(CardData.State.BLACK_ABANDONED, state(0));
        // level III compensation: 3-6 prismarine shards, of which one fits
        ItemStack comp = data().getRecentResults(1).get(0).secondary();
        assertTrue(comp.is(Items.PRISMARINE_SHARD), comp.toString());
        Matcher drop = Pattern.compile("\\[drop\\] (\\d+)x minecraft:prismarine_shard").matcher(out);
        // 0 when no drop line was printed.
        int dropped = drop.find() ? Integer.parseInt(drop.group(1)) : 0;
        assertEquals(64, count(Items.PRISMARINE_SHARD));
        // For example 4 shards: one tops slot 1 up to 64 and 3 are dropped.
        assertEquals(comp.getCount() - 1, dropped, out);
        TestHost.run("tick 7");
        // After the flip the client shows the card abandoned (3).
        assertEquals(3, clientState(0));
    }

    @Test
    void preservedCardSurvivesOneRefresh() {
        TestHost.run("give minecraft:gold_ingot 2", "key G");
        observe(0, 1);
        openMenu(0);
        // Keep marks the card preserved and adds no tide.
        click("Keep");
        assertTrue(data().cards[0].preserved);
        assertEquals(0, data().tideValue);
        // The first refresh leaves the preserved card white; the second rerolls it to gray.
        TestHost.run("/trs refresh self");
        assertEquals(CardData.State.WHITE, state(0));
        TestHost.run("/trs refresh self");
        assertEquals(CardData.State.GRAY, state(0));
    }

    @Test
    void spinVoucherAddsTideUntilFullAndVouchersAreTintedByLevel() {
        // Two spin vouchers land in slot 1, because slot 0 holds the observation card, so select 1
        // puts them in hand.
        TestHost.run("give trs:spin_voucher 2", "select 1");
        assertTrue(TestHost.run("use").contains("+100 tide value."));
        assertEquals(100, data().tideValue);
        // At 3600 the next use is refused and does not take the voucher: one is left and the value
        // is unchanged.
        data().tideValue = 3600;
        assertTrue(TestHost.run("use").contains("already full"));
        assertEquals(1, count(ModItems.SPIN_VOUCHER.get()));
        assertEquals(3600, data().tideValue);

        ItemColor color = RegisterColorHandlersEvent.Item.getColor(ModItems.OBSERVE_VOUCHER_3.get());
        // Tint layer 0 uses the level's configured color, and layer 1 stays plain white.
        assertEquals(TrsSetConfig.getLevelColor(3), color.getColor(new ItemStack(ModItems.OBSERVE_VOUCHER_3.get()), 0));
        assertEquals(0xFFFFFFFF, color.getColor(new ItemStack(ModItems.OBSERVE_VOUCHER_3.get()), 1));
    }

    @Test
    void pageArrowsAndTheDrawToggle() throws Exception {
        Path config = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(config);
        // 24 cards make two pages of 12.
        Files.writeString(config, original.replace("\"total\": 12", "\"total\": 24"));
        try {
            TestHost.run("/trs reload", "give minecraft:gold_ingot 2", "key G");
            assertTrue(TestHost.run("look").contains("509,314 1/2"));
            TestHost.run("click 545 316");
            assertTrue(TestHost.run("look").contains("509,314 2/2"));
            // On page 2, the screen's first card is card 12 of the data.
            chip(0, 2);
            assertEquals(2, data().cards[12].previewLevel);
            // Goes back to page 1.
            TestHost.run("click 489 316");

            // Clicking the On label turns the draw reel off, so an observed card turns white on
            // the client at once.
            click("Draw Reel: On");
            chip(0, 1);
            click("Yes");
            assertEquals(1, clientState(0), "no draw: white at once");
            click("Draw Reel: Off");
            assertTrue(TestHost.run("look").contains("Draw Reel: On"));
        } finally {
            Files.writeString(config, original);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void invalidIndexAndStaleScreenChangeNothing() {
        TestHost.run("give minecraft:gold_ingot 2", "key G");
        // Indexes 99 and -1 are outside the 12 cards for every action tried, and none of them may
        // change any card.
        for (int action : new int[] {1, 2, 3, 4, 7}) {
            send(99, action, 1);
            send(-1, action, 1);
        }
        for (CardData card : data().cards) {
            assertEquals(CardData.State.GRAY, card.state);
            assertEquals(-1, card.previewLevel);
        }
        observe(0, 1);
        openMenu(0);
        // After 24000 ticks of time the open menu is stale. Its Redeem click closes the screen and
        // takes none of the 10 new ingots, and the card is gray again.
        TestHost.run("give minecraft:gold_ingot 10", "time 24000");
        String out = click("Redeem");
        assertTrue(out.contains("[screen] closed"), out);
        assertNull(host.client.screen);
        assertEquals(CardData.State.GRAY, state(0));
        assertEquals(10, count(Items.GOLD_INGOT));
    }
}

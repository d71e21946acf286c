/*
 * Tests the mod's currency handling against currencies of other mods and against
 * TidalCurrencyApi's own rules, all on the launcher's single player. reset snapshots the levels
 * and pools files, closes any screen, empties the inventory and rerolls the cards. Each test then
 * edits a file, reloads with /trs reload, and drives a card through typed screen lines or
 * InteractCardPayloads. restore writes the snapshots back and reloads so the next test sees the
 * original configs. The last two tests call TidalCurrencyApi directly, with an Offline provider
 * and with gold ingots.
 */
package com.calbedor.api.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbedor.TestHost;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.data.CardData;
import com.calbedor.data.PlayerTidalData;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.NetworkHandler;
import com.viscriptshop.util.ViScriptShopServerUtil;
import dev.ftb.mods.ftblibrary.integration.currency.CurrencyHelper;
import example.ExampleCurrencyMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Currencies of other mods (Viscript Shop, FTB Library, IMC providers) and TidalCurrencyApi's rules. */
class CurrencyTest {
    /**
     * The refusal text printed when an observe cannot be paid; the tests look for it as a
     * substring of the captured output.
     */
    private static final String NOT_ENOUGH = "Not enough currency or vouchers to observe.";
    /**
     * Both paths go through TestHost.configDir(), which boots the launcher on first use, so
     * creating a test instance also starts the host.
     */
    private final Path levels = TestHost.configDir().resolve("tidal_levels.json5");
    private final Path pools = TestHost.configDir().resolve("tidal_pools.json5");
    /**
     * File contents read before each test and written back after it, so the edits made by
     * writeLevels or the pool test stay inside one test.
     */
    private String levelsText;
    private String poolsText;

    @BeforeEach
    void reset() throws IOException {
        levelsText = Files.readString(levels);
        poolsText = Files.readString(pools);
        // Closing any leftover screen first keeps this test's typed clicks from landing on a
        // screen a previous test left open.
        TestHost.launcher().client.setScreen(null);
        // Slots 0 to 40 cover the main inventory, armour and offhand, so no gold or voucher left
        // by another test can pay for anything.
        for (int slot = 0; slot < 41; slot++) {
            player().getInventory().setItem(slot, ItemStack.EMPTY);
        }
        // Survival mode and a fresh roll of cards give every test unobserved cards to start from.
        TestHost.run("survival", "/trs refresh self");
    }

    @AfterEach
    void restore() throws IOException {
        TestHost.launcher().client.setScreen(null);
        // Both files are written before the reload so the server rebuilds its levels and pools
        // from the original text.
        Files.writeString(levels, levelsText);
        Files.writeString(pools, poolsText);
        TestHost.run("/trs reload");
    }

    @Test
    void vssObserveIsPaidFromTheBalanceAndRefusedWithTheTipWhenShort() throws IOException {
        // The file's own commented example, and level 1 observing with it.
        writeLevels(levelsText.replace("// \"vss_money\"", "\"vss_money\""), "vss_money");
        setVss(3);

        // Draw reel off, level I on card 0, Yes, the flip; then level I on card 1, Yes.
        String out = TestHost.run("key G", "look", "click 430 39", "click 66 83", "look", "click 68 150", "tick 7",
                "click 157 83", "click 160 150", "look");
        // The preview names the cost in the Viscript Shop currency, which shows level 1 now uses
        // vss_money instead of gold.
        assertTrue(out.contains("Observe cost") && out.contains(" 2 Money"), out);
        assertEquals(CardData.State.WHITE, data().cards[0].state);
        assertEquals(1, data().cards[0].revealedLevel);
        assertEquals(CardData.State.GRAY, data().cards[1].state);
        // After the refusal card 1 stays gray and has no pending preview (-1).
        assertEquals(-1, data().cards[1].previewLevel);
        assertEquals(1, ViScriptShopServerUtil.getMoney(player()));
        assertTrue(out.contains(NOT_ENOUGH), out);
    }

    @Test
    void ftbCurrencyRewardCreditsTheBalanceWhenTheCardIsBought() throws IOException {
        // Replaces the whole pool1 array, from its key up to the first "]," after it, with one
        // currency entry of count 5..5 and price 1..1, so every level-I roll yields exactly 5 of
        // the FTB currency.
        int start = poolsText.indexOf("\"pool1\": [");
        int end = poolsText.indexOf("],", start);
        Files.writeString(pools, poolsText.substring(0, start) + "\"pool1\": [ { \"type\": \"currency\", "
                + "\"provider\": \"trs:ftb_library\", \"currency\": \"ftblibrary:active_currency\", \"weight\": 1, "
                + "\"count_min\": 5, \"count_max\": 5, \"price_min\": 1, \"price_max\": 1 }, "
                + poolsText.substring(end));
        // The final assertion that no gold is left shows that the observe and the purchase
        // together used all three ingots.
        TestHost.run("/trs reload", "give minecraft:gold_ingot 3");
        var ftb = CurrencyHelper.getInstance().getProvider();
        // Starting the FTB balance at 0 makes the asserted total of 5 exactly the reward's count.
        ftb.setCurrency(player(), 0);

        // Payloads are (card, action, level): action 1 previews at level 1, 2 confirms the observe
        // and 3 buys. They go straight to the server with no screen involved.
        PacketDistributor.sendToServer(new InteractCardPayload(0, 1, 1), new InteractCardPayload(0, 2, 0),
                new InteractCardPayload(0, 3, 0));

        assertEquals(CardData.State.BLACK_REDEEMED, data().cards[0].state);
        assertEquals("currency", data().cards[0].rewardType);
        assertEquals(5, ftb.getTotalCurrency(player()));
        assertFalse(player().getInventory().hasAnyMatching(stack -> stack.is(Items.GOLD_INGOT)));
    }

    @Test
    void imcProviderOfTheExampleModIsUsableAsAnExternalCurrency() throws IOException {
        // The launcher loaded the example mod, whose IMC message was processed at start-up.
        writeLevels(levelsText.replace("\"currencies\": {", "\"currencies\": { \"coins\": { \"type\": \"external\", "
                + "\"provider\": \"example:coins\", \"currency\": \"example:coin\" },"), "coins");
        TestHost.run("money example 3");
        PacketDistributor.sendToServer(new InteractCardPayload(0, 1, 1), new InteractCardPayload(0, 2, 0),
                new InteractCardPayload(1, 1, 1), new InteractCardPayload(1, 2, 0));

        assertEquals(CardData.State.WHITE, data().cards[0].state);
        assertEquals(CardData.State.GRAY, data().cards[1].state, "too little left for the second");
        assertEquals(1, ExampleCurrencyMod.COINS.balance(player(), ExampleCurrencyMod.COIN));
        // Registering the example mod's provider a second time is rejected with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TidalCurrencyApi.registerProvider(new ExampleCurrencyMod.Coins()));
    }

    @Test
    void unavailableProviderHasNoBalanceAndRefusesButAmountZeroAlwaysSucceeds() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("offmod", "coins");
        // Offline reports itself unavailable, so the API must ignore its answer of 50 and its
        // always-true consume and grant. The balance reads 0 and any positive amount fails, while
        // an amount of 0 succeeds anyway.
        TidalCurrencyApi.registerProvider(new Offline(id));
        CurrencyRef ref = new CurrencyRef(id, id);

        assertEquals(0, TidalCurrencyApi.totalBalance(player(), ref));
        assertFalse(TidalCurrencyApi.consume(player(), ref, 1));
        assertFalse(TidalCurrencyApi.grant(player(), ref, 1));
        assertTrue(TidalCurrencyApi.consume(player(), ref, 0));
        assertTrue(TidalCurrencyApi.grant(player(), ref, 0));
    }

    @Test
    void itemProviderCountsAndTakesAcrossInventorySlots() {
        CurrencyRef gold = CurrencyRef.item(ResourceLocation.parse("minecraft:gold_ingot"));
        player().getInventory().setItem(0, new ItemStack(Items.GOLD_INGOT, 10));
        player().getInventory().setItem(7, new ItemStack(Items.GOLD_INGOT, 10));
        player().getInventory().setItem(40, new ItemStack(Items.GOLD_INGOT, 3));
        // Stacks of 10, 10 and 3 in slots 0, 7 and the offhand slot 40 give 23.
        assertEquals(23, TidalCurrencyApi.totalBalance(player(), gold));

        // Taking 22 empties slots 0 and 7 and leaves 1 of the 3 in slot 40, so the items are taken
        // across several stacks.
        assertTrue(TidalCurrencyApi.consume(player(), gold, 22));
        assertTrue(player().getInventory().getItem(0).isEmpty());
        assertTrue(player().getInventory().getItem(7).isEmpty());
        assertEquals(1, player().getInventory().getItem(40).getCount());

        // A request larger than the balance fails and takes nothing: the balance is still 1.
        assertFalse(TidalCurrencyApi.consume(player(), gold, 2));
        assertEquals(1, TidalCurrencyApi.totalBalance(player(), gold));
    }

    /**
     * The regex keeps the level "1" prefix as group 1 and swaps only its observe_currency "gold"
     * for the given key. If the file no longer matches, replaceFirst leaves the text as it was.
     * The reload message is checked so that a broken edit fails here instead of later.
     */
    private void writeLevels(String text, String levelOneCurrency) throws IOException {
        Files.writeString(levels, text.replaceFirst("(\"1\": \\{\\s*\"observe_currency\": )\"gold\"",
                "$1\"" + levelOneCurrency + "\""));
        assertTrue(TestHost.run("/trs reload").contains("TRS configs reloaded."));
    }

    private static void setVss(int amount) {
        // The whole current balance is removed before adding, so the balance ends at exactly
        // amount whatever earlier tests left.
        ViScriptShopServerUtil.removeMoney(player(), ViScriptShopServerUtil.getMoney(player()));
        ViScriptShopServerUtil.addMoney(player(), amount);
    }

    /**
     * The launcher's one server player; every test and helper acts on this player.
     */
    private static ServerPlayer player() {
        return TestHost.launcher().player;
    }

    /**
     * Fetched again on every call, so each assertion sees the card state after the payloads were
     * handled.
     */
    private static PlayerTidalData data() {
        return NetworkHandler.getOrCreateData(player());
    }

    /** The currency of a mod that is not loaded: it would answer 50 and take anything, were it asked. */
    private record Offline(ResourceLocation id) implements CurrencyProvider {
        @Override
        public boolean isAvailable() {
            // Reporting unavailable is what the API has to check first; if it did not, balance
            // would give 50 and consume and grant would report success.
            return false;
        }

        @Override
        public String displayTranslationKey(ResourceLocation currencyId) {
            return "";
        }

        @Override
        public int balance(ServerPlayer player, ResourceLocation currencyId) {
            return 50;
        }

        @Override
        public boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return true;
        }

        @Override
        public boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return true;
        }
    }
}

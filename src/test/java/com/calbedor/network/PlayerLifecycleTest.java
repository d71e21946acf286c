/*
 * Covers what happens to a player's tidal data across login, logout, respawn, player ticks, day
 * time and server stop. It checks the one-time starter card, config text synced to the client on
 * reload, the daily refresh after an active cycle, passive reveals capped per cycle, persistence
 * through relog, the player file and death, and spins left open at logout or stop. The helpers
 * read the shared launcher player's inventory and cards, and nextRefreshTime builds the time skip.
 * Tests that change configs restore them, and most end with a card refresh.
 */
package com.calbedor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.calbedor.TestHost;
import com.calbedor.client.TidalClientData;
import com.calbedor.client.TidalScreen;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.data.CardData;
import com.calbedor.data.PlayerTidalData;
import com.calbedor.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Login, logout, respawn, player ticks and day time, as the launcher posts them. */
class PlayerLifecycleTest {
    private static ServerPlayer player() {
        return TestHost.launcher().player;
    }

    private static PlayerTidalData data() {
        return NetworkHandler.getOrCreateData(player());
    }

    /**
     * Sums the observation-card stack counts over all 41 inventory slots (main inventory, armor
     * and offhand).
     */
    private static int cardsHeld() {
        var inventory = player().getInventory();
        int count = 0;
        for (int slot = 0; slot < 41; slot++) {
            if (inventory.getItem(slot).is(ModItems.TIDAL_OBSERVATION_CARD.get())) {
                count += inventory.getItem(slot).getCount();
            }
        }
        return count;
    }

    /**
     * Clears every slot holding an observation card, so the tests below can check whether a relog
     * gives one.
     */
    private static void removeCards() {
        var inventory = player().getInventory();
        for (int slot = 0; slot < 41; slot++) {
            if (inventory.getItem(slot).is(ModItems.TIDAL_OBSERVATION_CARD.get())) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    /** Observes the card at level I as the card screen does (free in creative). */
    private static void observe(int index) {
        PacketDistributor.sendToServer(new InteractCardPayload(index, 1, 1));
        PacketDistributor.sendToServer(new InteractCardPayload(index, 2, 0));
        assertEquals(CardData.State.WHITE, data().cards[index].state);
    }

    /** The typed line that moves the day time on to the next refresh time (7:00 by default, tick 1000). */
    private static String nextRefreshTime() {
        long dayTime = player().level().getDayTime();
        // Ticks until day time is next 1000 modulo 24000. For example, at 500 it gives 500, while
        // at exactly 1000 it gives 24000, a whole day rather than zero.
        return "time " + (24_000L - Math.floorMod(dayTime - 1_000L, 24_000L));
    }

    private static long grayCount() {
        // GRAY is the state of a card not yet observed this refresh.
        return Arrays.stream(data().cards).filter(card -> card.state == CardData.State.GRAY).count();
    }

    @Test
    void firstJoinGivesTheCardOnlyOnce() {
        removeCards();
        // Without the flag, the next login counts as a first join.
        player().getPersistentData().remove("trs_received_starter_card");
        TestHost.run("relog");
        assertEquals(1, cardsHeld());
        // The flag is now set, so a second login gives nothing more.
        TestHost.run("relog");
        assertEquals(1, cardsHeld());

        // With the flag cleared but a card already held, login gives no second card and sets the
        // flag again.
        player().getPersistentData().remove("trs_received_starter_card");
        TestHost.run("relog");
        assertEquals(1, cardsHeld(), "already holding one");
        assertTrue(player().getPersistentData().getBoolean("trs_received_starter_card"));

        // Once the flag is set, losing the card does not bring a new one.
        removeCards();
        TestHost.run("relog");
        assertEquals(0, cardsHeld(), "received before");
        // Gives the card back so later tests find the inventory as before.
        TestHost.run("give trs:tidal_observation_card");
    }

    @Test
    void serverConfigTextsReachTheClient() throws Exception {
        Path set = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(set);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            Files.writeString(set, original.replace("\"limit\": 50", "\"limit\": 6"));
            // Client-side sync messages are written to standard error, so it is captured only
            // around the reload.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            TestHost.run("/trs reload");
            // Restored right away so failing assertions print normally. The `finally` block
            // restores it again in case the reload throws.
            System.setErr(err);
            String text = log.toString(StandardCharsets.UTF_8);
            for (String name : new String[] {"tidal_levels", "tidal_pools", "trsset", "tidal_spin"}) {
                assertTrue(text.contains("Applied synced " + name + " from server"), text);
            }
            // The client's copy of the raw file text must equal the file on disk.
            assertEquals(Files.readString(set), TrsSetConfig.getConfiguredRawText());
            assertEquals(6, TrsSetConfig.getHistoryLimit());
        } finally {
            System.setErr(err);
            Files.writeString(set, original);
            TestHost.run("/trs reload");
        }
    }

    @Test
    void dailyRefreshAfterTheDayPasses() {
        TestHost.run("/trs refresh self", "creative", "use");
        observe(0);
        observe(1);
        // Action 7 preserves card 0 and marks the player as active this cycle.
        PacketDistributor.sendToServer(new InteractCardPayload(0, 7, 0));
        assertTrue(data().cards[0].preserved && data().activeThisCycle);
        // A card screen is open when the refresh arrives, so the test can check that it gets
        // closed.
        assertTrue(TestHost.launcher().client.screen instanceof TidalScreen);

        // Twenty ticks after reaching the refresh time let the player tick notice the new day.
        String out = TestHost.run("survival", nextRefreshTime(), "tick 20");
        assertTrue(out.contains("[screen] closed"), out);
        assertTrue(out.contains("[actionbar] The tide has turned: your cards have refreshed."), out);
        assertNull(TestHost.launcher().client.screen);
        assertTrue(TidalClientData.getCards().isEmpty());
        assertEquals(CardData.State.WHITE, data().cards[0].state);
        assertFalse(data().cards[0].preserved);
        // The preserved card stays WHITE but loses the flag, while card 1, observed but not
        // preserved, goes back to GRAY with all the others.
        assertEquals(data().cards.length - 1, grayCount());

        // The next refresh still happens, so every card ends GRAY, but without the actionbar
        // message because nothing was done that cycle.
        String next = TestHost.run(nextRefreshTime(), "tick 20");
        assertFalse(next.contains("The tide has turned"), "not active this cycle: " + next);
        assertEquals(data().cards.length, grayCount());
    }

    @Test
    void passiveObservationRevealsCardsUpToTheCycleLimit() throws Exception {
        Path set = TestHost.configDir().resolve("trsset.json5");
        String original = Files.readString(set);
        try {
            // A one-minute interval is 1200 ticks.
            Files.writeString(set, original.replace("\"interval_minutes\": 30", "\"interval_minutes\": 1"));
            TestHost.run("/trs reload", nextRefreshTime(), "tick 20");
            assertEquals(data().cards.length, grayCount());

            // The 20 ticks already run plus these 1180 make 1200, one interval since the refresh,
            // so one card is revealed.
            String first = TestHost.run("tick 1180");
            assertTrue(first.contains("[actionbar] The tide revealed 1 card(s)."), first);
            assertEquals(data().cards.length - 1, grayCount());

            // Two more intervals pass, but only one more card is revealed: the reveals stop at 2
            // for this refresh.
            String more = TestHost.run("tick 1200", "tick 1200");
            assertEquals(1, more.split("The tide revealed", -1).length - 1, "limit 2 per refresh: " + more);
            assertEquals(2, data().passiveObservedThisCycle);
            assertEquals(data().cards.length - 2, grayCount());
        } finally {
            Files.writeString(set, original);
            // Restores the interval and gives fresh cards.
            TestHost.run("/trs reload", "/trs refresh self");
        }
    }

    @Test
    void tidalDataSurvivesRelogRespawnAndThePlayerFile() throws Exception {
        TestHost.run("/trs refresh self", "creative");
        observe(3);
        // Copied so the value compared after the relog is not the live stack.
        ItemStack revealed = data().cards[3].revealedItem.copy();
        int tide = data().tideValue;

        TestHost.run("relog");
        assertEquals(CardData.State.WHITE, data().cards[3].state, "read back from the player file");
        // Item stacks are compared by item and count.
        assertEquals(revealed.getItem(), data().cards[3].revealedItem.getItem());
        assertEquals(revealed.getCount(), data().cards[3].revealedItem.getCount());
        assertEquals(tide, data().tideValue);
        // The player file lies two directories above the config directory. The tide is stored
        // under ForgeData, then trs_tidal, then TideValue.
        Path file = TestHost.configDir().getParent().getParent().resolve("playerdata").resolve("Dev.dat");
        assertEquals(tide, NbtIo.read(file).getCompound("ForgeData").getCompound("trs_tidal").getInt("TideValue"));

        // After death, the respawned player's persistent data must hold the same tide, and card
        // 3's state stored as its ordinal.
        TestHost.run("die");
        CompoundTag copied = player().getPersistentData().getCompound("trs_tidal");
        assertEquals(tide, copied.getInt("TideValue"));
        assertEquals(CardData.State.WHITE.ordinal(), copied.getCompound("Card3").getInt("State"));
        // The respawned player goes back to survival and gets fresh cards.
        TestHost.run("survival", "/trs refresh self");
    }

    @Test
    void anOpenSpinIsSettledOnLogoutAndOnStop() {
        TestHost.run("/trs refresh self", "creative");
        for (int i = 0; i < 5; i++) {
            observe(i);
        }
        // Baseline count of spin entries among the last 100 results, since earlier tests may
        // already have recorded spins.
        int spinsBefore = (int) data().getRecentResults(100).stream().filter(r -> r.action() == PlayerTidalData.HISTORY_SPIN).count();
        // Starts a spin in mode 1 and leaves it open, with none of the settle or confirm clicks.
        PacketDistributor.sendToServer(new InteractCardPayload(-1, 6, 1));
        assertTrue(TestHost.launcher().client.screen instanceof TidalScreen, "the spin opened");

        // Logging out must settle the open spin, adding exactly one spin entry.
        TestHost.run("relog");
        long spins = data().getRecentResults(100).stream().filter(r -> r.action() == PlayerTidalData.HISTORY_SPIN).count();
        assertEquals(spinsBefore + 1, spins);

        // A second open spin checks the stop path in the same way.
        PacketDistributor.sendToServer(new InteractCardPayload(-1, 6, 1));
        TestHost.run("stop", "relog"); // the server stops before its players leave; the next login reads the player file
        spins = data().getRecentResults(100).stream().filter(r -> r.action() == PlayerTidalData.HISTORY_SPIN).count();
        assertEquals(spinsBefore + 2, spins, "a spin open at stop is settled");
        TestHost.run("survival", "/trs refresh self");
    }
}

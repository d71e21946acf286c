/*
 * Drives Tide Spin end to end through the test host, reading the spin state the client holds back
 * from TidalClientData after every payload or scripted click. The assertions placed right after
 * each send rely on the server's answer having reached the client by then. Each test starts from
 * reset(): no screen, an empty 41-slot inventory, day 1 and zero tide. startAt() then sets a moon
 * phase and tide and opens a spin. build() rerolls with orbs until a requested hand is locked in.
 * Settlement is checked through inventory counts, the recent results and the stats command.
 */
package com.calbedor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.calbedor.TestHost;
import com.calbedor.client.TidalClientData;
import com.calbedor.data.PlayerTidalData;

import host.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tide Spin: started from the card screen, locks and orbs charged from its points, settled for the hand's voucher. */
class TidalSpinTest {
    private static Launcher host() {
        return TestHost.launcher();
    }

    /**
     * Server-side data of the launcher's player; tests write tideValue on it directly instead of
     * earning tide.
     */
    private static PlayerTidalData data() {
        return NetworkHandler.getOrCreateData(host().player);
    }

    /**
     * Null when no session is open, as asserted after settling.
     */
    private static TidalSpinPayload spin() {
        return TidalClientData.getSpin();
    }

    /**
     * Mode 1 is Shallow in the first test; mode 2 is refused there at 100 tide.
     */
    private static void start(int mode) {
        PacketDistributor.sendToServer(new InteractCardPayload(-1, 6, mode));
    }

    /** Action 1 lock toggle, 2 orb, 3 mirror (slot * 10 + target), 4 settle, as the spin overlay sends them. */
    private static void act(int action, int arg) {
        PacketDistributor.sendToServer(new TidalSpinActionPayload(-1, action, arg));
    }

    /**
     * Scans the same 41 slots reset() empties and sums the stacks whose registry key equals id.
     */
    private static int count(String id) {
        int n = 0;
        for (int slot = 0; slot < 41; slot++) {
            ItemStack stack = host().player.getInventory().getItem(slot);
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /** Starts a spin at the given moon phase (day of the level) with enough tide for the mode. */
    private static void startAt(int moonPhase, int mode) {
        // Each day is 24000 ticks, so phase 2 sets time 49000, which is 1000 ticks into day 2; the
        // moon phase comes from that day.
        host().server.overworld().setDayTime(moonPhase * 24000L + 1000L);
        // 3600 matches the maximum shown as "Tide: 0/3600" after a Shallow start.
        data().tideValue = 3600;
        start(mode);
    }

    /** Rerolls with orbs (free in creative) and locks slots as they show the wanted symbols, until all five are locked. */
    private static void build(int... wanted) {
        // need is a multiset: a wanted symbol may appear several times, as in 2, 2, 2, 2, 0.
        List<Integer> need = new ArrayList<>();
        for (int symbol : wanted) {
            need.add(symbol);
        }
        // stuck counts rounds in a row in which the orb array did not change; the loop gives up
        // after 5000 rounds and the final assert reports what is left.
        for (int n = 0, stuck = 0; n < 5000 && !need.isEmpty(); n++) {
            for (int i = 0; i < 5; i++) {
                // remove(Integer) drops one matching element rather than an index, so each lock
                // uses up one wanted copy; with need [2,2,2,2,0] and symbols 2,5,2,1,1 it locks
                // slots 0 and 2 and leaves [2,2,0].
                if (!spin().locked()[i] && need.remove(Integer.valueOf(spin().symbols()[i]))) {
                    act(1, i);
                }
            }
            // Orb slots are tried in turn by n % 4; if that one is a mirror (kind 4), the cheapest
            // other orb is used.
            int orb = spin().orbs()[n % 4] != 4 ? n % 4 : cheapest();
            for (int i = 0; i < 4; i++) {
                // Any orb of kind 0 overrides that choice, the last one found winning; the
                // orb-cost test shows using kind 0 does not raise its cost.
                orb = spin().orbs()[i] == 0 ? i : orb;
            }
            int[] orbs = spin().orbs();
            if (!need.isEmpty()) { // mirrors are spent too, or they pile up until no orb is left to use
                // With a mirror at 2 aimed at orb 1 the argument is 2 * 10 + 1 = 21.
                act(mirror() < 0 ? 2 : 3, mirror() < 0 ? orb : mirror() * 10 + orb);
            }
            stuck = Arrays.equals(orbs, spin().orbs()) ? stuck + 1 : 0;
            if (stuck > 4) { // no orb reaches a free slot: free them all and start over
                for (int i = 0; i < 5; i++) {
                    if (spin().locked()[i]) {
                        act(1, i);
                    }
                }
                need.clear();
                for (int symbol : wanted) {
                    need.add(symbol);
                }
                // One reroll after unlocking, so the next round sees fresh symbols.
                act(2, cheapest());
                stuck = 0;
            }
        }
        assertTrue(need.isEmpty(), "hand not built: " + need);
    }

    @BeforeEach
    void reset() {
        host().client.setScreen(null);
        TestHost.run("survival", "/trs refresh self");
        for (int slot = 0; slot < 41; slot++) {
            host().player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        // 25000 is day 1 plus 1000 ticks, the same as startAt(1, ...).
        host().server.overworld().setDayTime(25000L);
        data().tideValue = 0;
    }

    @Test
    void modeButtonStartsASpinPaidFromTheTideValue() {
        // Using one spin voucher raises the tide from 0 to 100.
        TestHost.run("give trs:spin_voucher 1", "select 0", "use");
        assertEquals(100, data().tideValue);
        // The button at 113,315 is refused at 100 tide, while the one at 70,315 is accepted and
        // takes all 100.
        String refused = TestHost.run("key G", "click 113 315", "look");
        assertTrue(refused.contains("Not enough tide value."), refused);
        start(2);
        assertNull(spin(), "the server refuses Returning below its stage too");
        assertEquals(100, data().tideValue);

        String out = TestHost.run("click 70 315", "look");
        assertEquals(0, data().tideValue);
        assertEquals(1, spin().spinMode());
        assertEquals(36, spin().points());
        assertTrue(out.contains("Tide Spin: Shallow") && out.contains("Points: 36") && out.contains("Tide: 0/3600"), out);
    }

    @Test
    void lockAndOrbUseAreChargedFromThePoints() {
        startAt(1, 1);
        // At phase 1 the first lock costs one point, 36 to 35.
        String out = TestHost.run("click 210 128", "look");
        assertTrue(spin().locked()[0]);
        assertEquals(35, spin().points());
        assertTrue(out.contains("Points: 35") && out.contains("Unlock"), out);

        // Takes the first of orbs 0 to 2 that is not a mirror.
        int orb = spin().orbs()[0] != 4 ? 0 : spin().orbs()[1] != 4 ? 1 : 2;
        int cost = spin().orbCosts()[orb];
        act(2, orb);
        assertEquals(35 - cost, spin().points());

        // Orbs are free in creative, so rerolling until a mirror shows costs no points; survival
        // is restored so the mirror use is charged.
        TestHost.run("creative");
        for (int n = 0; n < 300 && mirror() < 0; n++) {
            act(2, cheapest());
        }
        TestHost.run("survival");
        int mirror = mirror();
        int target = cheapest();
        int op = spin().orbs()[target];
        int before = spin().points();
        cost = spin().orbCosts()[target];
        // A mirror use charges the target's cost, keeps the target's kind and raises its cost by
        // one unless it is kind 0.
        act(3, mirror * 10 + target);
        assertEquals(before - cost, spin().points());
        assertEquals(op, spin().orbs()[target]);
        assertEquals(op == 0 ? cost : cost + 1, spin().orbCosts()[target], "double, triple and drift cost one more per use");
    }

    /**
     * Index of the first mirror orb, or -1 when none is held.
     */
    private static int mirror() {
        for (int i = 0; i < 4; i++) {
            if (spin().orbs()[i] == 4) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the cheapest non-mirror orb, the first one on a tie, or -1 when all four are
     * mirrors.
     */
    private static int cheapest() {
        int best = -1;
        for (int i = 0; i < 4; i++) {
            if (spin().orbs()[i] != 4 && (best < 0 || spin().orbCosts()[i] < spin().orbCosts()[best])) {
                best = i;
            }
        }
        return best;
    }

    @Test
    void settleGivesTheHandsVoucherRecordsItAndEndsTheSpin() {
        // Compared as a difference because the stats command reports totals that other tests also
        // add to.
        int spinsBefore = spins();
        TestHost.run("creative");
        startAt(1, 1);
        // Four 2s and a 0 give hand type 5, shown as Four of a Kind and paying two vouchers.
        build(2, 2, 2, 2, 0);
        assertEquals(5, spin().handType());
        String out = TestHost.run("click 310 318", "look", "click 280 207");
        assertTrue(out.contains("Hand: Four of a Kind") && out.contains("Redeem Voucher II x2"), out);
        assertNull(spin());
        assertEquals(2, count("trs:redeem_voucher_2"));
        PlayerTidalData.RecentResult last = data().getRecentResults(1).get(0);
        assertEquals(2, last.action());
        assertEquals(5, last.detailB());
        assertEquals(spinsBefore + 1, spins());
        // Once settled, a lock action finds no session and the client state stays null.
        act(1, 0);
        assertNull(spin(), "no session left to answer");
    }

    private static int spins() {
        String out = TestHost.run("/trs stats player Dev");
        // (?s) lets .* cross line breaks; from "..., 3 abandons, 12 spins, ..." the replacement
        // leaves "12".
        return Integer.parseInt(out.replaceAll("(?s).*abandons, (\\d+) spins.*", "$1"));
    }

    @Test
    void closingTheScreenOrLoggingOutSettlesTheSpin() {
        TestHost.run("creative");
        startAt(1, 1);
        build(0, 0, 1, 2, 3);
        // Closing with ESC settles a one-pair hand (type 1), paying one Observe Voucher I.
        TestHost.run("press ESC");
        assertNull(host().client.screen);
        assertEquals(1, count("trs:observe_voucher_1"));
        assertEquals(1, data().getRecentResults(1).get(0).detailB());

        startAt(1, 1);
        build(0, 0, 1, 1, 2);
        // A relog settles two pair (type 2), paying one Redeem Voucher I.
        TestHost.run("relog");
        assertEquals(1, count("trs:redeem_voucher_1"));
        assertEquals(2, data().getRecentResults(1).get(0).detailB());
    }

    @Test
    void handsCountPairsAndMultiples() {
        TestHost.run("creative");
        // The index is the expected hand type: nothing matched, one pair, two pair, three alike,
        // three plus a pair, four alike, five alike.
        int[][] hands = {{0, 1, 2, 3, 4}, {0, 0, 1, 2, 3}, {0, 0, 1, 1, 2}, {0, 0, 0, 1, 2},
                {0, 0, 0, 1, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 0}};
        for (int hand = 0; hand < hands.length; hand++) {
            startAt(1, 1);
            build(hands[hand]);
            assertEquals(hand, spin().handType(), "hand " + hand);
            // Pays 0 vouchers for type 0, 1 for types 1 to 3 and 2 for types 4 to 6.
            assertEquals(hand == 0 ? 0 : hand >= 4 ? 2 : 1, spin().rewardAmount(), "hand " + hand);
            if (hand == 4 || hand == 6) { // either voucher kind: the one shown after every action is the one paid
                String shown = spin().rewardItem().toString();
                for (int n = 0; n < 8; n++) {
                    // Action 0 sends one more update; the reward item must stay the same across
                    // all eight.
                    act(0, 0);
                    assertEquals(shown, spin().rewardItem().toString(), "hand " + hand);
                }
                int before = count(shown);
                act(4, 0);
                assertEquals(before + 2, count(shown), "hand " + hand);
            }
            // Closes the overlay before the next hand is started.
            host().client.setScreen(null);
        }
    }

    @Test
    void lockCostsFollowTheSequenceAndShortPointsAreRefused() {
        startAt(1, 1);
        // From 36 points the lock costs run 1, 2, 4, 8, 8.
        int[] after = {35, 33, 29, 21, 13};
        for (int i = 0; i < 5; i++) {
            act(1, i);
            assertEquals(after[i], spin().points(), "lock " + (i + 1));
        }
        act(1, 4);
        assertFalse(spin().locked()[4]);
        assertEquals(13, spin().points(), "unlocking refunds nothing");
        // Lock for 8 (13 to 5), unlock, then a lock asking 8 with only 5 left is refused.
        act(1, 4);
        act(1, 4);
        act(1, 4);
        assertEquals(5, spin().points(), "the last cost repeats");
        assertFalse(spin().locked()[4], "8 points asked, 5 left");

        // Slots 0 to 3 are still locked from the first loop, so these toggles unlock them, again
        // without refund.
        for (int i = 0; i < 4; i++) {
            act(1, i);
        }
        // At most eight orb uses, each made only while the cheapest orb can still be paid.
        for (int n = 0; n < 8 && spin().orbCosts()[cheapest()] <= spin().points(); n++) {
            act(2, cheapest());
        }
        TidalSpinPayload before = spin();
        // This use cannot be paid, so points, orbs and symbols must all stay as they were.
        act(2, cheapest());
        assertEquals(before.points(), spin().points());
        assertTrue(Arrays.equals(before.orbs(), spin().orbs()) && Arrays.equals(before.symbols(), spin().symbols()));
    }

    @Test
    void moonPhaseFromTheLevelDayChangesPointsAndLockCosts() {
        startAt(0, 1);
        // Phase 0 is the full moon and gives 39 points instead of 36.
        assertEquals(39, spin().points(), "full moon bonus");
        assertTrue(TestHost.run("look").contains("Moon: Full Moon"));
        host().client.setScreen(null);

        startAt(2, 1);
        act(1, 0);
        act(1, 1);
        act(1, 2);
        // At last quarter the locks cost 0, 2 and 5 instead of 1, 2 and 4, leaving 36 - 7 = 29.
        assertEquals(36 - 0 - 2 - 5, spin().points(), "first lock free, third one point dearer");
        assertTrue(TestHost.run("look").contains("Moon: Last Quarter"));
    }
}

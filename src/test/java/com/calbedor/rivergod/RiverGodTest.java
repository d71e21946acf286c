/*
 * Tests the River God through the test host's command script. A forced or bottle-armed encounter
 * withholds the fished item and opens RiverGodScreen with a question. The chosen answer then
 * decides the result: the catch returned safely, a blessing, bounty or gift, misfortune, or
 * confiscation. Each test starts with an empty main inventory, no effects and a reloaded config
 * with natural encounters off. config() rewrites the whole file on each call, so later settings
 * replace earlier ones. RiverGodStats are compared as before and after snapshots because the
 * counters carry over between tests and through death.
 */
package com.calbedor.rivergod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calbedor.TestHost;
import com.calbedor.client.RiverGodScreen;
import com.calbedor.config.RiverGodConfig;
import com.calbedor.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The River God through the launcher: the fish line, the screen's own handlers and the config file. */
class RiverGodTest {
    /**
     * Clicks the result screen's collect button; every test using it then expects no screen.
     */
    private static final String COLLECT = "click 560 225";
    private static final String ANSWER_ONE = "click 250 320"; // the first drawn answer (a cautious one)

    private static ServerPlayer player() {
        return TestHost.launcher().player;
    }

    /**
     * The defaults test deletes this file so that loading writes it again.
     */
    private static Path configFile() {
        return TestHost.configDir().resolve("river_god.json5");
    }

    /** Writes the config (no natural encounters) and reloads it through the command. */
    private static void config(String body) throws Exception {
        // config("bottle_chance_percent: 100") writes "{ encounter_chance_percent: 0,
        // bottle_chance_percent: 100 }"; an empty body leaves a trailing comma, which JSON5
        // accepts.
        Files.writeString(configFile(), "{ encounter_chance_percent: 0, " + body + " }");
        // A body that does not load fails the test here rather than leaving an old config in
        // force.
        assertTrue(TestHost.run("/trs reload").contains("TRS configs reloaded."));
    }

    private static int count(Item item) {
        // Counts only the main items list, the same list setup and answerUntil empty.
        return player().getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Snapshots are compared with equals in the death test, so they compare by value.
     */
    private static RiverGodStats.Snapshot stats() {
        return RiverGodStats.snapshot(player());
    }

    private static String prompt(int question) {
        // Translates the question's prompt key to the text the look output shows.
        return Component.translatable(RiverGodDialogue.question(question).promptKey()).getString();
    }

    @BeforeEach
    void clean() throws Exception {
        TestHost.run("survival", "select 0");
        player().getInventory().items.replaceAll(s -> ItemStack.EMPTY);
        player().getActiveEffects().clear();
        // Resets to a file with only natural encounters turned off.
        config("");
    }

    @AfterEach
    void closeScreen() {
        // Closes any screen left open so the next test starts without one.
        client().setScreen(null);
    }

    private static Minecraft client() {
        return TestHost.launcher().client;
    }

    /**
     * Forces encounters and answers the first drawn answer until the result headline shows (the
     * configured chance is clamped to 5..95, so one answer may go the other way); returns that look.
     */
    private static String answerUntil(String headline) {
        // Up to ten tries; each one clears the inventory and effects so the later asserts see only
        // the last encounter's outcome.
        for (int attempt = 0; attempt < 10; attempt++) {
            player().getInventory().items.replaceAll(s -> ItemStack.EMPTY);
            player().getActiveEffects().clear();
            String out = TestHost.run("/trs rivergod force", "fish minecraft:cod", ANSWER_ONE, "look");
            // Matches the headline as the last word of a line, as in a line ending " Blessing".
            if (out.lines().anyMatch(l -> l.endsWith(" " + headline))) {
                return out;
            }
        }
        // fail throws; the return only satisfies the compiler.
        return fail("never got " + headline);
    }

    @Test
    void forcedCatchIsWithheldUntilTheSafeAnswerReturnsIt() {
        long safe = stats().safe();
        long forced = stats().forced();
        // No answer is clicked here, so the catch stays withheld while the screen shows the
        // question.
        String out = TestHost.run("/trs rivergod force", "fish minecraft:cod", "look");
        assertTrue(out.contains("[feedback] Your next catch will summon the River God."), out);
        assertTrue(out.contains("[host] the catch is withheld"), out);
        assertEquals(0, count(Items.COD));
        assertInstanceOf(RiverGodScreen.class, client().screen);
        assertTrue(IntStream.range(0, 5).anyMatch(q -> out.contains(prompt(q))), out);
        // Four answer lines are drawn at y 316, with "Take the catch and go" at x 30.
        assertEquals(4, out.lines().filter(l -> l.contains(",316 ")).count(), out);
        assertTrue(out.contains("30,316 Take the catch and go"), out);
        assertEquals(forced + 1, stats().forced());

        // Key 1 picks that first answer, giving Safe Return, showing the cod and handing it back.
        String result = TestHost.run("press 1", "look");
        assertTrue(result.contains("Safe Return") && result.contains("item 28,299 1x minecraft:cod"), result);
        assertEquals(1, count(Items.COD));
        assertEquals(safe + 1, stats().safe());
        TestHost.run(COLLECT);
        assertNull(client().screen);
    }

    @Test
    void satisfiedAnswerKeepsTheCatchAndAddsBlessingBountyOrGift() throws Exception {
        RiverGodStats.Snapshot before = stats();
        // Satisfaction 100 is clamped to 95, so answerUntil may need a second try.
        config("cautious_satisfaction_percent: 100, blessing_weight: 1, bounty_weight: 0, gift_weight: 0");
        answerUntil("Blessing");
        MobEffectInstance luck = player().getEffect(MobEffects.LUCK);
        assertEquals(0, luck.getAmplifier());
        // 300 seconds is 6000 ticks.
        assertEquals(300 * 20, luck.getDuration());
        assertEquals(1, count(Items.COD));

        config("cautious_satisfaction_percent: 100, blessing_weight: 0, bounty_weight: 1, gift_weight: 0");
        answerUntil("Bounty");
        // a cautious answer adds one bonus roll from the fishing loot table
        assertEquals(2, player().getInventory().items.stream().mapToInt(ItemStack::getCount).sum());

        // With only min set, the test expects exactly two emeralds.
        config("cautious_satisfaction_percent: 100, blessing_weight: 0, bounty_weight: 0, gift_weight: 1,"
                + " gift_pool: [{ item: \"minecraft:emerald\", min: 2 }]");
        answerUntil("Gift");
        assertEquals(1, count(Items.COD));
        assertEquals(2, count(Items.EMERALD));

        RiverGodStats.Snapshot after = stats();
        // At least one satisfied answer for each of the three headlines reached.
        assertTrue(after.satisfied() >= before.satisfied() + 3);
        assertTrue(after.blessing() > before.blessing() && after.bounty() > before.bounty()
                && after.gift() > before.gift());
    }

    @Test
    void rejectedAnswerGivesMisfortuneOrAConsolation() throws Exception {
        RiverGodStats.Snapshot before = stats();
        // Satisfaction 0 is clamped to 5, so an occasional satisfied answer forces a retry.
        config("cautious_satisfaction_percent: 0, misfortune_weight: 1, confiscated_weight: 0");
        answerUntil("Misfortune");
        assertEquals(1, count(Items.COD));
        MobEffectInstance unluck = player().getEffect(MobEffects.UNLUCK);
        assertEquals(0, unluck.getAmplifier());
        // 180 seconds is 3600 ticks.
        assertEquals(180 * 20, unluck.getDuration());
        assertNull(player().getEffect(MobEffects.LUCK));

        // Confiscation takes the cod and hands out the failure pool item, three kelp, instead.
        config("cautious_satisfaction_percent: 0, misfortune_weight: 0, confiscated_weight: 1,"
                + " failure_pool: [{ item: \"minecraft:kelp\", min: 3 }]");
        answerUntil("Confiscated");
        assertEquals(0, count(Items.COD));
        assertEquals(3, count(Items.KELP));
        TestHost.run(COLLECT);
        assertNull(client().screen);

        RiverGodStats.Snapshot after = stats();
        assertTrue(after.misfortune() > before.misfortune() && after.confiscated() > before.confiscated());
        // At least one rejected answer for each of the two headlines reached.
        assertTrue(after.rejected() >= before.rejected() + 2);
    }

    @Test
    void driftBottleIsCaughtAndArmsTheNextCatchWithItsOmen() throws Exception {
        // Fishing then yields a drift bottle in place of the cod.
        config("bottle_chance_percent: 100");
        RiverGodStats.Snapshot before = stats();
        String out = TestHost.run("fish minecraft:cod");
        assertTrue(out.contains("[actionbar] You fished up a drift bottle instead!"), out);
        assertEquals(0, count(Items.COD));
        assertEquals(1, count(ModItems.DRIFT_BOTTLE.get()));

        // creative keeps the bottle; a second use while armed is refused
        out = TestHost.run("give trs:drift_bottle 1", "creative", "use");
        assertEquals(2, count(ModItems.DRIFT_BOTTLE.get()));
        String armed = out;
        // Finds which of the five omen texts appeared with the arming line; orElseThrow fails the
        // test when none did.
        int omen = IntStream.range(0, 5).filter(q -> armed.contains(
                Component.translatable(RiverGodDialogue.bottleOmenKey(q)).getString()
                        + " The River God will answer your next catch.")).findFirst().orElseThrow();
        // Using a bottle again while one is armed is refused and consumes nothing.
        out = TestHost.run("survival", "use");
        assertTrue(out.contains("[actionbar] The River God is already waiting for your next catch."), out);
        assertEquals(2, count(ModItems.DRIFT_BOTTLE.get()));
        assertEquals(0, count(Items.GLASS_BOTTLE));

        // the armed catch asks the omen's question
        out = TestHost.run("fish minecraft:cod", "look");
        // The armed catch is withheld and asks the question matching the omen.
        assertTrue(out.contains("[host] the catch is withheld") && out.contains(prompt(omen)), out);
        TestHost.run("press 1", COLLECT);
        assertEquals(1, count(Items.COD));

        // outside creative the bottle turns into a glass bottle
        out = TestHost.run("use");
        assertTrue(out.contains("The River God will answer your next catch."), out);
        assertEquals(1, count(ModItems.DRIFT_BOTTLE.get()));
        assertEquals(1, count(Items.GLASS_BOTTLE));
        // Resolves the second armed encounter so both bottle uses end in an encounter.
        TestHost.run("fish minecraft:cod", "press 1", COLLECT);

        RiverGodStats.Snapshot after = stats();
        // One bottle was caught, and two were used in creative and survival, each leading to a
        // bottle encounter.
        assertEquals(before.bottlesCaught() + 1, after.bottlesCaught());
        assertEquals(before.bottlesUsed() + 2, after.bottlesUsed());
        assertEquals(before.bottle() + 2, after.bottle());
    }

    @Test
    void logoutOrDeathReturnsTheCatchAndStatsAndArmedBottleSurviveRespawn() {
        TestHost.run("/trs rivergod force", "fish minecraft:cod");
        assertEquals(0, count(Items.COD));
        // Relogging hands the withheld cod back and closes the screen.
        TestHost.run("relog");
        assertEquals(1, count(Items.COD));
        assertNull(client().screen);

        // Arms a bottle from slot 1 just before dying, so the respawn test has something to carry.
        TestHost.run("give trs:drift_bottle 1", "select 1", "use");
        RiverGodStats.Snapshot before = stats();
        TestHost.run("die");
        // Death changes no counter.
        assertEquals(before, stats());
        String out = TestHost.run("/trs rivergod stats");
        assertTrue(out.contains(String.format("River God: %d encounters (%d natural, %d bottle, %d forced); %d safe,",
                before.encounters(), before.natural(), before.bottle(), before.forced(), before.safe())), out);
        assertTrue(out.contains(String.format("bottles: %d caught, %d used", before.bottlesCaught(),
                before.bottlesUsed())), out);

        // The bottle armed before death still triggers on the first catch after respawn, counting
        // as a bottle encounter.
        out = TestHost.run("fish minecraft:cod", "press 1", COLLECT, "/trs rivergod stats");
        assertTrue(out.contains("[host] the catch is withheld"), out);
        assertTrue(out.contains(String.format("River God: %d encounters (%d natural, %d bottle,",
                before.encounters() + 1, before.natural(), before.bottle() + 1)), out);

        // Both withheld salmon come back on death.
        TestHost.run("/trs rivergod force", "fish minecraft:salmon 2", "die");
        assertEquals(2, count(Items.SALMON), "a death hands the withheld catch back too");
        // A new forced encounter after that death still withholds the catch.
        assertTrue(TestHost.run("/trs rivergod force", "fish minecraft:cod").contains("[host] the catch is withheld"));
        TestHost.run("press 1", COLLECT);
    }

    @Test
    void satisfactionChanceAddsAnswerAndAffinityToTheBaseClamped() {
        // With 55 and 30 the honest answer gives 75, silence 40, and claiming everything drops to
        // the floor of 5.
        assertEquals(75, RiverGodDialogue.satisfactionChance(0,
                RiverGodDialogue.answer(RiverGodDialogue.ANSWER_HONEST), 55, 30));
        assertEquals(40, RiverGodDialogue.satisfactionChance(0,
                RiverGodDialogue.answer(RiverGodDialogue.ANSWER_SILENCE), 55, 30));
        assertEquals(5, RiverGodDialogue.satisfactionChance(0,
                RiverGodDialogue.answer(RiverGodDialogue.ANSWER_CLAIM_ALL), 55, 30));
        // Offering the catch with a first argument of 2 and 100 and 0 hits the ceiling of 95.
        assertEquals(95, RiverGodDialogue.satisfactionChance(2,
                RiverGodDialogue.answer(RiverGodDialogue.ANSWER_OFFER_CATCH), 100, 0));
    }

    @Test
    void defaultConfigTextIsWrittenAndParsedAndABadReloadKeepsIt() throws Exception {
        // With the file gone, load writes the default text, which contains gift_pool, and reads
        // back the defaults below.
        Files.delete(configFile());
        RiverGodConfig.load(configFile());
        assertTrue(Files.readString(configFile()).contains("gift_pool"));
        assertEquals(3, RiverGodConfig.encounterChancePercent());
        assertEquals(6, RiverGodConfig.bottleChancePercent());
        assertEquals(55, RiverGodConfig.cautiousSatisfactionPercent());
        assertEquals(30, RiverGodConfig.greedySatisfactionPercent());
        assertEquals(8, RiverGodConfig.varietyAttempts());
        // The blessing, bounty and gift weights sum to 100 by default.
        assertEquals(40 + 40 + 20, RiverGodConfig.blessingWeight() + RiverGodConfig.bountyWeight()
                + RiverGodConfig.giftWeight());
        assertEquals(50, RiverGodConfig.confiscatedWeight());
        assertEquals(2, RiverGodConfig.luckLevel(true));
        assertEquals(180, RiverGodConfig.luckSeconds(true));
        assertEquals(300, RiverGodConfig.unluckSeconds(true));

        // This file makes the reload fail, and the loaded confiscated weight stays 50.
        Files.writeString(configFile(), "{ misfortune_weight: 0, confiscated_weight: 0 }");
        String out = TestHost.run("/trs reload");
        assertTrue(out.contains("Reload failed, keeping the old config"), out);
        assertEquals(50, RiverGodConfig.confiscatedWeight());
    }
}

/*
 * Holds static tables of answers and questions and turns them into encounters and odds. roll draws
 * a question id and delegates to rollForQuestion, which draws one answer id from each of that
 * question's three pools. satisfactionChance later scores a chosen Answer against the question id
 * by adding a base, the answer's own adjustment and the per-question affinity switch. Every array
 * lookup by id clamps an out-of-range id to the nearest valid index instead of throwing.
 */
package com.calbedor.rivergod;

import net.minecraft.util.RandomSource;

/**
 * The River God's dialogue: questions, their answers, and how likely each
 * answer is to be received well.
 *
 * Each {@link Question} carries three answer pools; rolling an encounter
 * picks one answer from each pool, so the same question may come with
 * different options.
 */
public final class RiverGodDialogue {
    // Answer ids.
    public static final int ANSWER_TRUST = 0;
    public static final int ANSWER_HONEST = 1;
    public static final int ANSWER_FLATTER = 2;
    public static final int ANSWER_BARGAIN = 3;
    public static final int ANSWER_OFFER_CATCH = 4;
    public static final int ANSWER_SILENCE = 5;
    public static final int ANSWER_RIVER_DECIDES = 6;
    public static final int ANSWER_TEST_JUSTICE = 7;
    public static final int ANSWER_CLAIM_ALL = 8;
    public static final int ANSWER_TRADE = 9;
    public static final int ANSWER_ADMIT_DOUBT = 10;
    public static final int ANSWER_PRAISE_RIVER = 11;
    public static final int ANSWER_ASK_PRICE = 12;
    public static final int ANSWER_CALL_BLUFF = 13;
    public static final int ANSWER_SHARE = 14;

    /**
     * There are five omen keys, the same count as QUESTIONS, so each question id has its own omen.
     * bottleOmenKey clamps, so an id outside 0..4 shows the nearest end omen.
     */
    private static final String[] BOTTLE_OMEN_KEYS = {
            "message.trs.river_god.omen.0",
            "message.trs.river_god.omen.1",
            "message.trs.river_god.omen.2",
            "message.trs.river_god.omen.3",
            "message.trs.river_god.omen.4"
    };

    /**
     * Each entry's id equals its position, from 0 to 14, and answer(id) indexes this array
     * directly, so entries must stay in id order. The boolean marks high-risk answers, which
     * satisfactionChance scores from greedyBase instead of cautiousBase.
     */
    private static final Answer[] ANSWERS = {
            new Answer(ANSWER_TRUST, "screen.trs.river_god.answer.trust", false, 0),
            new Answer(ANSWER_HONEST, "screen.trs.river_god.answer.honest", false, 5),
            new Answer(ANSWER_FLATTER, "screen.trs.river_god.answer.flatter", false, -5),
            new Answer(ANSWER_BARGAIN, "screen.trs.river_god.answer.bargain", false, -10),
            new Answer(ANSWER_OFFER_CATCH, "screen.trs.river_god.answer.offer_catch", false, -5),
            new Answer(ANSWER_SILENCE, "screen.trs.river_god.answer.silence", true, 10),
            new Answer(ANSWER_RIVER_DECIDES, "screen.trs.river_god.answer.river_decides", true, 5),
            new Answer(ANSWER_TEST_JUSTICE, "screen.trs.river_god.answer.test_justice", true, 0),
            new Answer(ANSWER_CLAIM_ALL, "screen.trs.river_god.answer.claim_all", true, -10),
            new Answer(ANSWER_TRADE, "screen.trs.river_god.answer.trade", true, 10),
            new Answer(ANSWER_ADMIT_DOUBT, "screen.trs.river_god.answer.admit_doubt", false, 8),
            new Answer(ANSWER_PRAISE_RIVER, "screen.trs.river_god.answer.praise_river", false, 0),
            new Answer(ANSWER_ASK_PRICE, "screen.trs.river_god.answer.ask_price", true, 5),
            new Answer(ANSWER_CALL_BLUFF, "screen.trs.river_god.answer.call_bluff", true, -5),
            new Answer(ANSWER_SHARE, "screen.trs.river_god.answer.share", false, 5)
    };

    /**
     * A question's position is its id. In every question here, the first pool holds only
     * non-high-risk answers and the second holds only high-risk ones, while the third pool mixes
     * both kinds.
     */
    private static final Question[] QUESTIONS = {
            new Question(
                    "screen.trs.river_god.question.0.prompt",
                    "screen.trs.river_god.question.0.hint",
                    new int[] {ANSWER_HONEST, ANSWER_TRUST, ANSWER_ADMIT_DOUBT},
                    new int[] {ANSWER_TEST_JUSTICE, ANSWER_CLAIM_ALL, ANSWER_SILENCE},
                    new int[] {ANSWER_CALL_BLUFF, ANSWER_BARGAIN, ANSWER_PRAISE_RIVER}
            ),
            new Question(
                    "screen.trs.river_god.question.1.prompt",
                    "screen.trs.river_god.question.1.hint",
                    new int[] {ANSWER_FLATTER, ANSWER_HONEST, ANSWER_SHARE},
                    new int[] {ANSWER_CLAIM_ALL, ANSWER_RIVER_DECIDES, ANSWER_TRADE},
                    new int[] {ANSWER_PRAISE_RIVER, ANSWER_CALL_BLUFF, ANSWER_ASK_PRICE}
            ),
            new Question(
                    "screen.trs.river_god.question.2.prompt",
                    "screen.trs.river_god.question.2.hint",
                    new int[] {ANSWER_OFFER_CATCH, ANSWER_TRUST, ANSWER_BARGAIN},
                    new int[] {ANSWER_TRADE, ANSWER_RIVER_DECIDES, ANSWER_CLAIM_ALL},
                    new int[] {ANSWER_ASK_PRICE, ANSWER_SHARE, ANSWER_ADMIT_DOUBT}
            ),
            new Question(
                    "screen.trs.river_god.question.3.prompt",
                    "screen.trs.river_god.question.3.hint",
                    new int[] {ANSWER_HONEST, ANSWER_BARGAIN, ANSWER_FLATTER},
                    new int[] {ANSWER_TEST_JUSTICE, ANSWER_SILENCE, ANSWER_CLAIM_ALL},
                    new int[] {ANSWER_CALL_BLUFF, ANSWER_PRAISE_RIVER, ANSWER_ADMIT_DOUBT}
            ),
            new Question(
                    "screen.trs.river_god.question.4.prompt",
                    "screen.trs.river_god.question.4.hint",
                    new int[] {ANSWER_TRUST, ANSWER_OFFER_CATCH, ANSWER_FLATTER},
                    new int[] {ANSWER_RIVER_DECIDES, ANSWER_SILENCE, ANSWER_TEST_JUSTICE},
                    new int[] {ANSWER_SHARE, ANSWER_ASK_PRICE, ANSWER_CALL_BLUFF}
            )
    };

    private RiverGodDialogue() {
    }

    /** Picks a fully random encounter (a random question plus one answer per pool). */
    public static Encounter roll(RandomSource random) {
        // The question is drawn first, then one value per pool, so the same RandomSource state
        // always yields the same encounter.
        return rollForQuestion(random, randomQuestionId(random));
    }

    public static int randomQuestionId(RandomSource random) {
        // The bound comes from the table length, so every question is equally likely and a new
        // question is picked up here automatically.
        return random.nextInt(QUESTIONS.length);
    }

    /** Picks one answer from each pool of the requested question (clamped). */
    public static Encounter rollForQuestion(RandomSource random, int requestedQuestionId) {
        // Clamps rather than rejects: -3 becomes question 0 and 9 becomes question 4. The returned
        // Encounter carries the clamped id, so later scoring uses the question that was actually
        // drawn.
        int questionId = Math.max(0, Math.min(QUESTIONS.length - 1, requestedQuestionId));
        Question question = QUESTIONS[questionId];
        // Pools are drawn independently. Within each question no answer id appears in two pools,
        // so the three slots always offer three different answers.
        int answerOne = question.firstPool()[random.nextInt(question.firstPool().length)];
        int answerTwo = question.secondPool()[random.nextInt(question.secondPool().length)];
        int answerThree = question.thirdPool()[random.nextInt(question.thirdPool().length)];
        return new Encounter(questionId, answerOne, answerTwo, answerThree);
    }

    public static String bottleOmenKey(int questionId) {
        return BOTTLE_OMEN_KEYS[Math.max(0, Math.min(BOTTLE_OMEN_KEYS.length - 1, questionId))];
    }

    public static Question question(int id) {
        return QUESTIONS[Math.max(0, Math.min(QUESTIONS.length - 1, id))];
    }

    public static Answer answer(int id) {
        // Ids above 14 read SHARE and negative ids read TRUST, so a bad id from the network never
        // throws here.
        return ANSWERS[Math.max(0, Math.min(ANSWERS.length - 1, id))];
    }

    /**
     * The chance (percent) that a chosen answer is received well, combining
     * the base for cautious or high-risk answers, the answer's intrinsic
     * adjustment and the question's affinity, clamped to 5..95.
     */
    public static int satisfactionChance(int questionId, Answer answer, int cautiousBase, int greedyBase) {
        // Example: question 0, HONEST (not high risk, +5) with cautiousBase 50 gives 55, and
        // affinity +15 brings it to 70. Question 0, CLAIM_ALL (high risk, -10) with greedyBase 20
        // gives 20 - 10 - 15 = -5, which the clamp raises to 5.
        int chance = (answer.highRisk() ? greedyBase : cautiousBase) + answer.chanceAdjustment();
        chance += affinity(questionId, answer.id());
        // The 5..95 range means no answer is ever certain to succeed or to fail.
        return Math.max(5, Math.min(95, chance));
    }

    /** The question's own taste: what this river wants to hear. */
    private static int affinity(int questionId, int answerId) {
        // Each question lists only some answers, and every unlisted answer scores 0. The question
        // id arrives here unclamped, so an id outside 0..4 gets no affinity at all, unlike
        // question(), which clamps. For example, TRADE and ASK_PRICE both earn +10 on question 2.
        return switch (questionId) {
            case 0 -> answerId == ANSWER_HONEST ? 15
                    : answerId == ANSWER_ADMIT_DOUBT ? 10
                    : answerId == ANSWER_TEST_JUSTICE ? 5
                    : answerId == ANSWER_CLAIM_ALL ? -15 : 0;
            case 1 -> answerId == ANSWER_FLATTER ? 15
                    : answerId == ANSWER_PRAISE_RIVER ? 10
                    : answerId == ANSWER_HONEST ? 5
                    : answerId == ANSWER_CLAIM_ALL ? -10 : 0;
            case 2 -> answerId == ANSWER_OFFER_CATCH ? 15
                    : answerId == ANSWER_TRADE || answerId == ANSWER_ASK_PRICE ? 10
                    : answerId == ANSWER_CLAIM_ALL ? -15 : 0;
            case 3 -> answerId == ANSWER_TEST_JUSTICE ? 15
                    : answerId == ANSWER_BARGAIN ? 10
                    : answerId == ANSWER_CALL_BLUFF ? 5
                    : answerId == ANSWER_FLATTER ? -10 : 0;
            case 4 -> answerId == ANSWER_RIVER_DECIDES ? 15
                    : answerId == ANSWER_SILENCE || answerId == ANSWER_TRUST ? 10
                    : answerId == ANSWER_SHARE ? 5
                    : answerId == ANSWER_TEST_JUSTICE ? -10 : 0;
            default -> 0;
        };
    }

    /**
     * answerOne comes from firstPool, answerTwo from secondPool and answerThree from thirdPool,
     * exactly as rollForQuestion fills them.
     */
    public record Encounter(int questionId, int answerOne, int answerTwo, int answerThree) {
        /** The answer id drawn into the given slot (1 or 2; any other slot gives the third). */
        public int answerForSlot(int slot) {
            return switch (slot) {
                case 1 -> answerOne;
                case 2 -> answerTwo;
                default -> answerThree;
            };
        }
    }

    /**
     * The pool entries are answer ids resolved through answer(id). Record equality compares these
     * arrays by reference, not by contents.
     */
    public record Question(String promptKey, String hintKey, int[] firstPool, int[] secondPool, int[] thirdPool) {
    }

    /**
     * chanceAdjustment is in percentage points. For example, SILENCE adds 10 and BARGAIN takes 10
     * away before the question's affinity is applied.
     */
    public record Answer(int id, String labelKey, boolean highRisk, int chanceAdjustment) {
    }
}

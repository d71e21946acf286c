/*
 * Intercepts fishing catches on the server and, when a command flag, an armed bottle call or a
 * random roll triggers it, cancels the catch and holds it in a per-player session while the client
 * is shown a question with three answers. A later resolve call carrying the matching session id
 * and a choice pays out the held catch, prepared bonus loot, gifts, consolation items or a Luck or
 * Unluck effect, chosen by weighted random rolls, then reports the outcome to the client. Sessions
 * live only in memory and fall back to paying the plain catch on logout or clone, while an armed
 * bottle call lives in player persistent data. RiverGodStats counters are bumped at each branch.
 */
package com.calbedor.rivergod;

import com.calbedor.config.RiverGodConfig;
import com.calbedor.network.RiverGodOpenPayload;
import com.calbedor.network.RiverGodResultPayload;
import com.calbedor.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RiverGodManager {
    /**
     * Choice 0 returns the catch with no rolls; choices 1 to 3 pick an answer slot of the
     * encounter; resolve ignores any other value.
     */
    public static final int CHOICE_SAFE = 0;
    public static final int CHOICE_RANDOM_ONE = 1;
    public static final int CHOICE_RANDOM_TWO = 2;
    public static final int CHOICE_RANDOM_THREE = 3;

    /**
     * At most one pending encounter per player; while one exists, further catches pass through
     * onItemFished untouched.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * One-shot flags set by the force command, consumed by the player's next catch that has any
     * non-empty drops, and cleared on logout.
     */
    private static final Set<UUID> FORCE_NEXT_CATCH = new HashSet<>();
    /**
     * Both keys sit in player persistent data, and onPlayerClone copies them to the new player
     * entity so an armed bottle survives respawn.
     */
    private static final String BOTTLE_ARMED_KEY = "trs_river_god_bottle_armed";
    private static final String BOTTLE_QUESTION_KEY = "trs_river_god_bottle_question";

    private RiverGodManager() {
    }

    public static void onItemFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !RiverGodConfig.enabled()) {
            return;
        }
        UUID playerId = player.getUUID();
        if (SESSIONS.containsKey(playerId)) {
            return;
        }
        // Copies isolate the session from the event's list; an empty catch never starts an
        // encounter or a bottle and does not consume the force flag.
        List<ItemStack> original = copyNonEmpty(event.getDrops());
        if (original.isEmpty()) {
            return;
        }

        // The flag is removed here even when the bottle or the natural roll would have triggered
        // the encounter anyway.
        boolean forcedByCommand = FORCE_NEXT_CATCH.remove(playerId);
        boolean forcedByBottle = hasBottleCall(player);
        // nextInt(100) yields 0 to 99, so a setting of 5 hits on 0 to 4, a 5% chance; 0 never hits
        // and 100 always does.
        boolean naturalEncounter = player.getRandom().nextInt(100) < RiverGodConfig.encounterChancePercent();
        if (!forcedByCommand && !forcedByBottle && !naturalEncounter) {
            // Drift bottles only appear on catches that did not trigger an encounter, and the
            // bottle replaces the whole catch.
            if (player.getRandom().nextInt(100) < RiverGodConfig.bottleChancePercent()) {
                event.getDrops().clear();
                event.getDrops().add(new ItemStack(ModItems.DRIFT_BOTTLE.get()));
                RiverGodStats.increment(player, RiverGodStats.BOTTLES_CAUGHT);
                player.displayClientMessage(Component.translatable("message.trs.river_god.bottle_caught"), true);
            }
            return;
        }

        FishingHook hook = event.getHookEntity();
        ItemStack fishingTool = findFishingTool(player);
        // Three bonus loot rolls are made now, with the hook and a copy of the rod, and stored in
        // the session so resolve needs neither.
        List<List<ItemStack>> bonusRolls = prepareBonusRolls(player, hook, fishingTool, original);
        // resolve drops any reply whose id differs, so stale or repeated answers from an earlier
        // dialogue do nothing.
        long sessionId = player.getRandom().nextLong();
        // An armed bottle always wins over a command force, is disarmed here, and its stored
        // question fixes the encounter; -1 is only a placeholder for the other branches.
        int bottleQuestion = forcedByBottle ? consumeBottleQuestion(player) : -1;
        RiverGodDialogue.Encounter encounter = forcedByBottle
                ? RiverGodDialogue.rollForQuestion(player.getRandom(), bottleQuestion)
                : RiverGodDialogue.roll(player.getRandom());
        // Read before ENCOUNTERS is incremented, so the player's first encounter is sent as not
        // familiar.
        boolean familiar = RiverGodStats.snapshot(player).encounters() > 0;

        SESSIONS.put(playerId, new Session(sessionId, original, bonusRolls, encounter));
        RiverGodStats.increment(player, RiverGodStats.ENCOUNTERS);
        RiverGodStats.increment(player, forcedByBottle
                ? RiverGodStats.BOTTLE
                : (forcedByCommand ? RiverGodStats.FORCED : RiverGodStats.NATURAL));
        // Fires the fishing-rod-hooked advancement criterion with the withheld catch.
        CriteriaTriggers.FISHING_ROD_HOOKED.trigger(player, fishingTool, hook, original);
        // The catch is withheld until the player answers; the items are handed out in resolve()
        event.setCanceled(true);
        // The client later echoes this session id together with a choice, which reaches resolve.
        PacketDistributor.sendToPlayer(player, new RiverGodOpenPayload(
                sessionId,
                encounter.questionId(),
                encounter.answerOne(),
                encounter.answerTwo(),
                encounter.answerThree(),
                familiar));
    }

    public static void resolve(ServerPlayer player, long sessionId, int choice) {
        Session session = SESSIONS.get(player.getUUID());
        // An invalid choice leaves the session open, so the player can still answer correctly.
        if (session == null || session.id() != sessionId || choice < CHOICE_SAFE || choice > CHOICE_RANDOM_THREE) {
            return;
        }
        // Removing before paying means a second identical reply finds no session and cannot pay
        // twice.
        SESSIONS.remove(player.getUUID());
        List<ItemStack> rewards = new ArrayList<>();
        int outcome;
        if (choice == CHOICE_SAFE) {
            outcome = RiverGodResultPayload.OUTCOME_SAFE;
            RiverGodStats.increment(player, RiverGodStats.SAFE);
            addCopies(rewards, session.original());
        } else {
            // Choices 1 to 3 map to the encounter's answer slots; the answer's question pairing
            // and risk decide the satisfaction chance.
            int answerId = session.encounter().answerForSlot(choice);
            RiverGodDialogue.Answer answer = RiverGodDialogue.answer(answerId);
            int chance = RiverGodDialogue.satisfactionChance(
                    session.encounter().questionId(),
                    answer,
                    RiverGodConfig.cautiousSatisfactionPercent(),
                    RiverGodConfig.greedySatisfactionPercent());
            boolean satisfied = player.getRandom().nextInt(100) < chance;
            if (satisfied) {
                RiverGodStats.increment(player, RiverGodStats.SATISFIED);
                addCopies(rewards, session.original());
                int blessingWeight = RiverGodConfig.blessingWeight();
                int bountyWeight = RiverGodConfig.bountyWeight();
                // Weighted pick over the three outcomes: with blessing 3, bounty 2 and gift 1, the
                // roll is 0 to 5, where 0 to 2 is blessing, 3 to 4 bounty and 5 gift. The weights
                // must sum to more than zero or nextInt throws.
                int positiveRoll = player.getRandom().nextInt(blessingWeight + bountyWeight + RiverGodConfig.giftWeight());
                if (positiveRoll < blessingWeight) {
                    outcome = RiverGodResultPayload.OUTCOME_BLESSING;
                    RiverGodStats.increment(player, RiverGodStats.BLESSING);
                    // Duration is seconds times 20 ticks and the configured level is 1-based while
                    // the amplifier is 0-based, so level 2 for 30 seconds gives amplifier 1 for
                    // 600 ticks.
                    player.addEffect(new MobEffectInstance(
                            MobEffects.LUCK,
                            20 * RiverGodConfig.luckSeconds(answer.highRisk()),
                            RiverGodConfig.luckLevel(answer.highRisk()) - 1));
                } else if (positiveRoll < blessingWeight + bountyWeight) {
                    outcome = RiverGodResultPayload.OUTCOME_BOUNTY;
                    RiverGodStats.increment(player, RiverGodStats.BOUNTY);
                    // Bounty pays the catch plus one prepared roll, or two for a high-risk answer;
                    // Math.min keeps the index inside the stored rolls.
                    int bonusCount = answer.highRisk() ? 2 : 1;
                    for (int i = 0; i < Math.min(bonusCount, session.bonusRolls().size()); i++) {
                        addCopies(rewards, session.bonusRolls().get(i));
                    }
                } else {
                    outcome = RiverGodResultPayload.OUTCOME_GIFT;
                    RiverGodStats.increment(player, RiverGodStats.GIFT);
                    // Gift adds one or two configured gift stacks on top of the original catch.
                    int giftCount = answer.highRisk() ? 2 : 1;
                    for (int i = 0; i < giftCount; i++) {
                        rewards.add(RiverGodConfig.rollGift(player.getRandom()));
                    }
                }
            } else {
                RiverGodStats.increment(player, RiverGodStats.REJECTED);
                int misfortuneWeight = RiverGodConfig.misfortuneWeight();
                // Same weighted scheme: misfortune still pays the catch but applies Unluck, while
                // confiscation drops the catch entirely and gives one consolation stack.
                int negativeRoll = player.getRandom().nextInt(misfortuneWeight + RiverGodConfig.confiscatedWeight());
                if (negativeRoll < misfortuneWeight) {
                    outcome = RiverGodResultPayload.OUTCOME_MISFORTUNE;
                    RiverGodStats.increment(player, RiverGodStats.MISFORTUNE);
                    addCopies(rewards, session.original());
                    player.addEffect(new MobEffectInstance(
                            MobEffects.UNLUCK,
                            20 * RiverGodConfig.unluckSeconds(answer.highRisk()),
                            RiverGodConfig.unluckLevel(answer.highRisk()) - 1));
                } else {
                    outcome = RiverGodResultPayload.OUTCOME_CONFISCATED;
                    RiverGodStats.increment(player, RiverGodStats.CONFISCATED);
                    rewards.add(RiverGodConfig.rollConsolation(player.getRandom()));
                }
            }
        }
        // Items are handed out before the result is sent; the payload carries copies of the
        // non-empty rewards for display.
        giveRewards(player, rewards);
        PacketDistributor.sendToPlayer(player, new RiverGodResultPayload(
                sessionId,
                choice,
                outcome,
                copyNonEmpty(rewards)));
    }

    /**
     * Returns -1 and changes nothing when a bottle call is already armed; otherwise picks and
     * stores a question, counts the use and returns its id.
     */
    public static int armBottleCall(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(BOTTLE_ARMED_KEY)) {
            return -1;
        }
        int questionId = RiverGodDialogue.randomQuestionId(player.getRandom());
        data.putBoolean(BOTTLE_ARMED_KEY, true);
        data.putInt(BOTTLE_QUESTION_KEY, questionId);
        RiverGodStats.increment(player, RiverGodStats.BOTTLES_USED);
        return questionId;
    }

    private static boolean hasBottleCall(ServerPlayer player) {
        return player.getPersistentData().getBoolean(BOTTLE_ARMED_KEY);
    }

    /**
     * One-shot: the question is read first, then both keys are cleared so the next catch is no
     * longer forced.
     */
    private static int consumeBottleQuestion(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int questionId = data.getInt(BOTTLE_QUESTION_KEY);
        data.remove(BOTTLE_ARMED_KEY);
        data.remove(BOTTLE_QUESTION_KEY);
        return questionId;
    }

    /**
     * A player who leaves mid-dialogue still receives the original catch; bonus rolls and any
     * chance of a better outcome are discarded.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FORCE_NEXT_CATCH.remove(player.getUUID());
            Session session = SESSIONS.remove(player.getUUID());
            if (session != null) {
                giveRewards(player, session.original());
            }
        }
    }

    /**
     * Copies an armed bottle and the stats onto the new player entity, then pays out any pending
     * catch to it, since the dialogue's session is dropped.
     */
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag source = event.getOriginal().getPersistentData();
            CompoundTag target = player.getPersistentData();
            if (source.getBoolean(BOTTLE_ARMED_KEY)) {
                target.putBoolean(BOTTLE_ARMED_KEY, true);
                target.putInt(BOTTLE_QUESTION_KEY, source.getInt(BOTTLE_QUESTION_KEY));
            }
            RiverGodStats.copyFrom(event.getOriginal(), player);
            Session session = SESSIONS.remove(player.getUUID());
            if (session != null) {
                giveRewards(player, session.original());
            }
        }
    }

    /**
     * Registers /trs rivergod force, which needs permission level 2 and flags the caller's next
     * catch, and /trs rivergod stats, which any player can run and which prints two lines of
     * counters.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("trs")
                .then(Commands.literal("rivergod")
                        .then(Commands.literal("force")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // Throws a command failure when run from a non-player source
                                    // such as the console.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    FORCE_NEXT_CATCH.add(player.getUUID());
                                    context.getSource().sendSuccess(() -> Component.translatable("command.trs.river_god.force"), false);
                                    return 1;
                                }))
                        .then(Commands.literal("stats")
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    RiverGodStats.Snapshot stats = RiverGodStats.snapshot(player);
                                    context.getSource().sendSuccess(() -> Component.translatable(
                                            "command.trs.river_god.stats",
                                            stats.encounters(),
                                            stats.natural(),
                                            stats.bottle(),
                                            stats.forced(),
                                            stats.safe(),
                                            stats.satisfied(),
                                            stats.rejected()), false);
                                    context.getSource().sendSuccess(() -> Component.translatable(
                                            "command.trs.river_god.stats_detail",
                                            stats.blessing(),
                                            stats.bounty(),
                                            stats.gift(),
                                            stats.misfortune(),
                                            stats.confiscated(),
                                            stats.bottlesCaught(),
                                            stats.bottlesUsed()), false);
                                    return 1;
                                }))));
    }

    /**
     * Fills three slots; each slot retries up to varietyAttempts rolls, keeping the first that
     * contains an item id not in the catch or earlier slots, else the last attempt. With a cod
     * catch, a cod roll is retried and a salmon roll is kept, after which salmon counts as used
     * too. A non-positive attempt count leaves a slot empty.
     */
    private static List<List<ItemStack>> prepareBonusRolls(ServerPlayer player, FishingHook hook, ItemStack tool, List<ItemStack> original) {
        List<List<ItemStack>> rolls = new ArrayList<>(3);
        Set<String> usedItems = new HashSet<>();
        original.forEach(stack -> usedItems.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        for (int slot = 0; slot < 3; slot++) {
            List<ItemStack> selected = List.of();
            // Reroll a few times to prefer loot with an item not seen in earlier rolls
            for (int attempt = 0; attempt < RiverGodConfig.varietyAttempts(); attempt++) {
                List<ItemStack> candidate = rollFishingLoot(player, hook, tool);
                selected = candidate;
                boolean hasNewItem = candidate.stream()
                        .filter(stack -> !stack.isEmpty())
                        .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                        .anyMatch(id -> !usedItems.contains(id));
                if (hasNewItem) {
                    break;
                }
            }
            List<ItemStack> copied = copyNonEmpty(selected);
            copied.forEach(stack -> usedItems.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            rolls.add(copied);
        }
        // The returned list is immutable, and each inner list came from copyNonEmpty, which is
        // immutable too.
        return List.copyOf(rolls);
    }

    /**
     * Rolls the vanilla fishing loot table with the player's current luck, so Luck or Unluck from
     * an earlier encounter shifts these rolls.
     */
    private static List<ItemStack> rollFishingLoot(ServerPlayer player, FishingHook hook, ItemStack tool) {
        ServerLevel level = player.serverLevel();
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, hook.position())
                .withParameter(LootContextParams.TOOL, tool)
                .withParameter(LootContextParams.THIS_ENTITY, hook)
                .withParameter(LootContextParams.ATTACKING_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.FISHING);
        LootTable table = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING);
        return table.getRandomItems(params);
    }

    /**
     * The main hand is preferred; a copy is returned so later changes to the held rod do not
     * affect the stored context, and EMPTY is returned when neither hand can cast.
     */
    private static ItemStack findFishingTool(ServerPlayer player) {
        if (player.getMainHandItem().canPerformAction(ItemAbilities.FISHING_ROD_CAST)) {
            return player.getMainHandItem().copy();
        }
        if (player.getOffhandItem().canPerformAction(ItemAbilities.FISHING_ROD_CAST)) {
            return player.getOffhandItem().copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Each stack is copied before insertion, so session lists stay unchanged; the fish statistic
     * counts stacks, not item counts, and whatever the inventory cannot take is dropped at the
     * player.
     */
    private static void giveRewards(ServerPlayer player, List<ItemStack> rewards) {
        for (ItemStack reward : rewards) {
            if (reward.isEmpty()) {
                continue;
            }
            ItemStack copy = reward.copy();
            if (copy.is(ItemTags.FISHES)) {
                player.awardStat(Stats.FISH_CAUGHT, 1);
            }
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false);
            }
        }
    }

    /**
     * Skips empty stacks and copies the rest, so reward lists never share stack objects with
     * session lists.
     */
    private static void addCopies(List<ItemStack> target, List<ItemStack> source) {
        source.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).forEach(target::add);
    }

    /**
     * Returns an immutable list of copies of the non-empty stacks in source.
     */
    private static List<ItemStack> copyNonEmpty(List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>();
        addCopies(copy, source);
        return List.copyOf(copy);
    }

    /**
     * Holds everything resolve needs after the fishing event is gone: the id that must match the
     * client's reply, the withheld catch, three prepared loot rolls, and the question with its
     * answer slots.
     */
    private record Session(
            long id,
            List<ItemStack> original,
            List<List<ItemStack>> bonusRolls,
            RiverGodDialogue.Encounter encounter) {
    }
}

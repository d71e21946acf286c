/*
 * Runs the server side and client side of a card-observation game on NeoForge. It registers every
 * payload type. Payloads sent to the client go through a client bridge on the main thread.
 * Payloads sent to the server drive card actions (preview, observe, batch observe, redeem,
 * abandon, preserve), a five-symbol spin minigame, the reward-pool config editor and the /trs
 * command tree. Per-player state lives in two UUID-keyed maps: runtimeData caches PlayerTidalData
 * and savePlayerData mirrors it into the player's "trs_tidal" persistent compound, while
 * spinSessions holds at most one spin per player. Card handlers mutate a CardData, push an
 * UpdateCardPayload for that index, then save. Login, logout, clone, tick and server-stop hooks
 * settle spins, flush data, and run the daily refresh and passive observation.
 */
package com.calbedor.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.calbedor.api.currency.TidalCurrencyApi;
import com.calbedor.config.RiverGodConfig;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.data.CardData;
import com.calbedor.data.PlayerInventoryAccess;
import com.calbedor.data.PlayerTidalData;
import com.calbedor.data.StarterCardManager;
import com.calbedor.data.TidalAnalytics;
import com.calbedor.data.TidalManager;
import com.calbedor.item.TidalVoucherItem;
import com.calbedor.registry.ModItems;
import com.calbedor.reward.RewardTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Only static members; the private constructor below keeps it from being instantiated, so every
 * caller shares the same maps and random source.
 */
public final class NetworkHandler {
    /**
     * Shared logger for handler failures, ignored actions and config problems.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One random source feeds every roll here: rewards, blind levels, spin symbols, orbs, orb
     * ranges, the voucher coin flip and passive observation.
     */
    private static final Random RANDOM = new Random();
    /**
     * Action codes for InteractCardPayload beyond the literal cases 0 to 4 in handleInteract's
     * switch; the client must send these exact numbers.
     */
    private static final int ACTION_BATCH_OBSERVE = 5;
    private static final int ACTION_START_SPIN = 6;
    private static final int ACTION_PRESERVE = 7;
    /**
     * Spin modes as carried in the payload's level field; normalizeSpinMode turns any other number
     * into SPIN_MODE_SHALLOW.
     */
    private static final int SPIN_MODE_SHALLOW = 1;
    private static final int SPIN_MODE_RETURNING = 2;
    private static final int SPIN_MODE_DEEP = 3;
    /**
     * Orb opcodes stored in SpinSession.orbs. randomOrb draws them from a roll of 0 to 99, and
     * canApplyOrb, applyOrb, spinRange and orbCost branch on them.
     */
    private static final int ORB_FULL_REFRESH = 0;
    private static final int ORB_DOUBLE = 1;
    private static final int ORB_TRIPLE = 2;
    private static final int ORB_EDGE = 3;
    private static final int ORB_MIRROR = 4;
    /**
     * Number of orb slots per spin session; it sizes orbs, orbRanges and orbRangeVisible together,
     * so the three arrays always share indices.
     */
    private static final int SPIN_ORB_SLOTS = 4;
    /**
     * In-memory cache of each online player's data. getOrCreateData fills it lazily from
     * persistent NBT, savePlayerData refreshes it, and logout or server stop drops it.
     */
    private static final Map<UUID, PlayerTidalData> runtimeData = new HashMap<>();
    /**
     * At most one active spin per player UUID. handleStartSpin replaces any existing entry, and
     * settleSpinSession and refreshPlayerCards remove it.
     */
    private static final Map<UUID, SpinSession> spinSessions = new HashMap<>();
    /**
     * Built once during class initialisation, so a reflection failure in createClientPayloadBridge
     * surfaces as a failed class load of this handler.
     */
    private static final ClientPayloadBridge CLIENT_PAYLOAD_BRIDGE = createClientPayloadBridge();

    /**
     * Blocks instantiation; the class is used only through its static hooks and handlers.
     */
    private NetworkHandler() {
    }

    /**
     * Hooked to the payload registration event. Client-bound payloads (playToClient) only reach
     * the bridge-backed handlers, and server-bound ones (playToServer) only reach the handlers
     * that read context.player() as a ServerPlayer.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar is created with a fixed version string; client and server must register
        // the same payload set under it for these payloads to be exchanged.
        PayloadRegistrar registrar = event.registrar("16");
        registrar.playToClient(TrsConfigSyncPayload.TYPE, TrsConfigSyncPayload.STREAM_CODEC, NetworkHandler::handleConfigSync);
        registrar.playToClient(OpenScreenPayload.TYPE, OpenScreenPayload.STREAM_CODEC, NetworkHandler::handleOpenScreen);
        registrar.playToClient(UpdateCardPayload.TYPE, UpdateCardPayload.STREAM_CODEC, NetworkHandler::handleUpdateCard);
        registrar.playToClient(CloseScreenPayload.TYPE, CloseScreenPayload.STREAM_CODEC, NetworkHandler::handleCloseScreen);
        registrar.playToClient(TidalSpinPayload.TYPE, TidalSpinPayload.STREAM_CODEC, NetworkHandler::handleSpinUpdate);
        registrar.playToClient(OpenConfigScreenPayload.TYPE, OpenConfigScreenPayload.STREAM_CODEC, NetworkHandler::handleOpenConfigScreen);
        registrar.playToClient(OpenHistoryPayload.TYPE, OpenHistoryPayload.STREAM_CODEC, NetworkHandler::handleOpenHistory);
        registrar.playToClient(TidalActionResultPayload.TYPE, TidalActionResultPayload.STREAM_CODEC, NetworkHandler::handleActionResult);
        registrar.playToServer(InteractCardPayload.TYPE, InteractCardPayload.STREAM_CODEC, NetworkHandler::handleInteract);
        registrar.playToServer(TidalSpinActionPayload.TYPE, TidalSpinActionPayload.STREAM_CODEC, NetworkHandler::handleSpinAction);
        registrar.playToServer(ConfigEditorActionPayload.TYPE, ConfigEditorActionPayload.STREAM_CODEC, NetworkHandler::handleConfigEditorAction);
        registrar.playToServer(SaveConfigPoolPayload.TYPE, SaveConfigPoolPayload.STREAM_CODEC, NetworkHandler::handleSaveConfigPool);
        registrar.playToServer(HistoryActionPayload.TYPE, HistoryActionPayload.STREAM_CODEC, NetworkHandler::handleHistoryAction);
    }

    /**
     * Picks the client-side receiver for client-bound payloads. A dedicated server gets the NOOP
     * bridge, so client classes are never loaded there. A client instantiates the implementation
     * by class name, which keeps this common class free of a compile-time reference to client
     * code.
     */
    private static ClientPayloadBridge createClientPayloadBridge() {
        if (!FMLEnvironment.dist.isClient()) {
            return ClientPayloadBridge.NOOP;
        }

        try {
            // The class must exist and have a public no-argument constructor. Any reflective
            // failure becomes an IllegalStateException, which aborts loading of NetworkHandler
            // itself.
            Class<?> bridgeClass = Class.forName("com.calbedor.client.ClientPayloadBridgeImpl");
            return (ClientPayloadBridge) bridgeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize client payload bridge", e);
        }
    }

    private static void handleOpenScreen(OpenScreenPayload payload, IPayloadContext context) {
        // Client-bound handlers hand their work to enqueueWork so screen code runs on the main
        // client thread. The exceptionally branch logs the failure and returns null, so a broken
        // payload does not propagate further.
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.openScreen(
                payload.cards(),
                payload.tideValue(),
                payload.preserveRemaining(),
                payload.freeObserveUses(),
                payload.observeDiscountUses(),
                payload.observeDiscountPercent()))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle open screen payload", throwable);
                    return null;
                });
    }

    /**
     * Replaces the client's copies of four configs with the server's raw JSON, in this order.
     * Later screens and tooltips then read server values instead of local files.
     */
    private static void handleConfigSync(TrsConfigSyncPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> {
                    TidalLevelsConfig.applySyncedRawText(payload.tidalLevelsJson());
                    TidalPoolsConfig.applySyncedRawText(payload.tidalPoolsJson());
                    TrsSetConfig.applySyncedRawText(payload.trsSetJson());
                    TidalSpinConfig.applySyncedRawText(payload.tidalSpinJson());
                })
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle config sync payload", throwable);
                    return null;
                });
    }

    private static void handleUpdateCard(UpdateCardPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.updateCard(
                payload.cardIndex(),
                payload.card(),
                payload.tideValue(),
                payload.preserveRemaining(),
                payload.freeObserveUses(),
                payload.observeDiscountUses(),
                payload.observeDiscountPercent()))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle update card payload", throwable);
                    return null;
                });
    }

    private static void handleSpinUpdate(TidalSpinPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.updateSpin(payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle tidal spin payload", throwable);
                    return null;
                });
    }

    private static void handleOpenConfigScreen(OpenConfigScreenPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.openConfigEditor(payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle config editor payload", throwable);
                    return null;
                });
    }

    private static void handleOpenHistory(OpenHistoryPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.openHistory(payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle history payload", throwable);
                    return null;
                });
    }

    private static void handleActionResult(TidalActionResultPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.showActionResult(payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle tidal action result payload", throwable);
                    return null;
                });
    }

    private static void handleHistoryAction(HistoryActionPayload payload, IPayloadContext context) {
        // Only the OPEN history action is handled. Other action codes, and contexts whose player
        // is not a ServerPlayer, are dropped before any work is queued.
        if (!(context.player() instanceof ServerPlayer player) || payload.action() != HistoryActionPayload.OPEN) {
            return;
        }
        context.<Void>enqueueWork(() -> openHistory(player))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to open recent history", throwable);
                    return null;
                });
    }

    /**
     * The server-side spin input is queued for the main thread. Session lookup and the validation
     * of which card it targets happen later, in handleSpinActionRequest.
     */
    private static void handleSpinAction(TidalSpinActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.<Void>enqueueWork(() -> handleSpinActionRequest(player, payload))
                    .exceptionally(throwable -> {
                        LOGGER.error("Failed to handle tidal spin action", throwable);
                        return null;
                    });
        }
    }

    private static void handleConfigEditorAction(ConfigEditorActionPayload payload, IPayloadContext context) {
        // Operator level 2 is checked here, before queueing, so config editor actions from players
        // without that permission never touch the pool files.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.<Void>enqueueWork(() -> handleConfigEditorActionRequest(player, payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle config editor action", throwable);
                    return null;
                });
    }

    private static void handleSaveConfigPool(SaveConfigPoolPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.<Void>enqueueWork(() -> handleSaveConfigPoolRequest(player, payload))
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to save config editor pool", throwable);
                    return null;
                });
    }

    private static void handleCloseScreen(CloseScreenPayload payload, IPayloadContext context) {
        context.<Void>enqueueWork(() -> CLIENT_PAYLOAD_BRIDGE.closeScreen())
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to handle close screen payload", throwable);
                    return null;
                });
    }

    /**
     * Dispatcher for every card action. The action code selects the handler, and the payload's
     * fields are reused per action: level is the spin mode for ACTION_START_SPIN, and cardIndex is
     * the page start for ACTION_BATCH_OBSERVE. The daily refresh is checked first, so each action
     * sees the post-refresh deck.
     */
    private static void handleInteract(InteractCardPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        int index = payload.cardIndex();
        int action = payload.action();
        int level = payload.level();
        PlayerTidalData data = getOrCreateData(player);
        // These two values are captured before checkRefresh, because the refresh may change card
        // states and the active flag that decide the close-screen and notification steps below.
        boolean hadOpenedCards = countOpenedCards(data) > 0;
        boolean activeBeforeRefresh = data.activeThisCycle;
        boolean refreshed = TidalManager.checkRefresh(player, data);
        if (refreshed) {
            savePlayerData(player, data);
            // A stale card screen can still ask for another action after daily refresh; server state wins.
            if (hadOpenedCards) {
                PacketDistributor.sendToPlayer(player, new CloseScreenPayload());
            }
            if (shouldNotifyDailyRefresh(player, activeBeforeRefresh)) {
                sendDailyRefreshMessage(player);
            }
            // Only non-open actions are dropped after a refresh with opened cards. An open request
            // (action 0) still proceeds, so the client receives the freshly refreshed deck.
            if (hadOpenedCards && action != 0) {
                return;
            }
        }

        // Codes 0 to 4 are literal cases while 5 to 7 use named constants. An unknown code is
        // logged with the player's name and otherwise ignored.
        switch (action) {
            case 0 -> handleOpenRequest(player, data);
            case 1 -> handlePreview(player, data, index, level);
            case 2 -> handleConfirmObservation(player, data, index);
            case 3 -> handlePurchase(player, data, index);
            case 4 -> handleAbandon(player, data, index);
            case ACTION_BATCH_OBSERVE -> handleBatchObservation(player, data, index, level);
            case ACTION_START_SPIN -> handleStartSpin(player, data, level);
            case ACTION_PRESERVE -> handlePreserve(player, data, index);
            default -> LOGGER.warn("Ignoring unknown tidal action {} from {}", action, player.getGameProfile().getName());
        }
    }

    /**
     * Sends the full deck. Every card becomes a CardPayload whose item is encoded by
     * itemStackToTag, together with the player-wide tide, preserve and discount counters.
     */
    private static void handleOpenRequest(ServerPlayer player, PlayerTidalData data) {
        // Grows or shrinks the deck to the configured total before iterating, so the payload
        // length always matches the current config.
        data.ensureCardCount(TrsSetConfig.getTotalCardCount());
        List<OpenScreenPayload.CardPayload> cardPayloads = new ArrayList<>(data.cards.length);
        for (CardData card : data.cards) {
            CompoundTag tag = itemStackToTag(card.revealedItem, player.registryAccess());
            cardPayloads.add(new OpenScreenPayload.CardPayload(card.state.ordinal(), card.previewLevel, card.revealedLevel,
                    tag, card.rewardType, card.rewardTarget, card.rewardDuration, card.rewardAmplifier,
                    card.rewardValue, card.revealedCount, card.buyPrice, card.spinResult, card.randomLevel,
                    card.preserved));
        }
        // The config sync goes out before OpenScreenPayload, so the client renders the screen with
        // the server's current level and pool settings.
        sendConfigSync(player);
        PacketDistributor.sendToPlayer(player, new OpenScreenPayload(cardPayloads, data.tideValue, preserveRemaining(data),
                data.freeObserveUses, data.observeDiscountUses, data.observeDiscountPercent));
    }

    /**
     * Sets the level a gray card is previewed at without charging anything. In manual mode level
     * must be a visible level, and a level of 0 or below clears the preview back to -1.
     */
    private static void handlePreview(ServerPlayer player, PlayerTidalData data, int index, int level) {
        if (index < 0 || index >= data.cards.length) {
            return;
        }
        CardData card = data.cards[index];
        if (card.state != CardData.State.GRAY) {
            return;
        }
        // A level of 0 or below clears the preview in every mode. The reset is sent and saved
        // right away.
        if (level <= 0) {
            card.previewLevel = -1;
            sendCardUpdate(player, index, card);
            savePlayerData(player, data);
            return;
        }
        // In random-single mode the client's level is replaced by the card's pre-rolled
        // randomLevel. Blind-level mode then overrides with its fixed cost level; because that
        // check runs second, blind wins if both flags are on.
        if (TrsSetConfig.isRandomSingleObserveMode()) {
            level = card.randomLevel;
        }
        if (TrsSetConfig.isBlindLevelObserveMode()) {
            level = TrsSetConfig.getBlindLevelCostLevel();
        }
        // Manual mode only: an invisible level is rejected silently, leaving the previous preview
        // unchanged rather than clearing it.
        if (!TrsSetConfig.isRandomSingleObserveMode() && !TrsSetConfig.isBlindLevelObserveMode()
                && level > 0 && !TrsSetConfig.isVisibleLevel(level)) {
            return;
        }
        card.previewLevel = level;
        sendCardUpdate(player, index, card);
        savePlayerData(player, data);
    }

    /**
     * Pays for and performs one observation of a gray card. It turns the card WHITE with a rolled
     * reward, marks the cycle active and adds tide. A failed payment clears the preview and
     * reports result code 2 to the client.
     */
    private static void handleConfirmObservation(ServerPlayer player, PlayerTidalData data, int index) {
        if (index < 0 || index >= data.cards.length) {
            return;
        }
        CardData card = data.cards[index];
        // Random-single and blind modes fill in a missing preview here. This lets a confirm
        // without a prior preview still charge at the mode's level.
        if (TrsSetConfig.isRandomSingleObserveMode() && card.state == CardData.State.GRAY && card.previewLevel <= 0) {
            card.previewLevel = card.randomLevel;
        }
        if (TrsSetConfig.isBlindLevelObserveMode() && card.state == CardData.State.GRAY && card.previewLevel <= 0) {
            card.previewLevel = TrsSetConfig.getBlindLevelCostLevel();
        }
        // Rules out cards that are already revealed or spent, and manual-mode cards that were
        // never previewed.
        if (card.state != CardData.State.GRAY || card.previewLevel <= 0) {
            return;
        }
        // A level may have become invisible after a config reload. In that case the stale preview
        // is cleared and synced instead of being charged.
        if (!TrsSetConfig.isRandomSingleObserveMode() && !TrsSetConfig.isBlindLevelObserveMode()
                && !TrsSetConfig.isVisibleLevel(card.previewLevel)) {
            card.previewLevel = -1;
            sendCardUpdate(player, index, card);
            savePlayerData(player, data);
            return;
        }

        // Level lookup failures (a missing or invalid level config) become a chat error rather
        // than an exception, and nothing is charged.
        TidalLevelsConfig.LevelConfig levelCfg;
        try {
            levelCfg = TidalLevelsConfig.getLevel(card.previewLevel);
        } catch (Exception ex) {
            player.sendSystemMessage(Component.translatable("message.trs.config_error"));
            return;
        }
        int cost = levelCfg.observeCost;

        // Creative players only observe for free when the trsset flag allows it. Even then,
        // consumeObserveRequirement spends free uses and discount uses first.
        boolean creativeBypass = player.getAbilities().instabuild && TrsSetConfig.creativeFreeObserve();
        // Payment follows the order in consumeObserveRequirement: free use, then discounted price,
        // then voucher or full currency. Failure leaves the card GRAY.
        if (!consumeObserveRequirement(player, data, card.previewLevel, levelCfg.observeCurrency, cost, creativeBypass)) {
            card.previewLevel = -1;
            sendCardUpdate(player, index, card);
            savePlayerData(player, data);
            // Result code 2 tells the client's action-result handler that the observation could
            // not be paid for.
            PacketDistributor.sendToPlayer(player, new TidalActionResultPayload(index, 2));
            return;
        }

        // In blind mode the charge used previewLevel, which is the blind cost level. The reward
        // level is drawn separately by pickBlindLevel, so the revealed level can differ from the
        // level that was paid for.
        int actualLevel = TrsSetConfig.isBlindLevelObserveMode()
                ? TrsSetConfig.pickBlindLevel(RANDOM)
                : card.previewLevel;
        TidalPoolsConfig.RewardResult result = TidalPoolsConfig.rollReward(actualLevel, RANDOM, player.registryAccess());
        card.state = CardData.State.WHITE;
        card.revealedLevel = actualLevel;
        // assignReward also writes the item, reward type and target, count, price and effect
        // duration, and resets the preview.
        assignReward(card, actualLevel, result);
        card.previewLevel = -1;
        // Marks the player as active this cycle. shouldNotifyDailyRefresh reads this flag so the
        // next refresh message only goes to players who took part.
        data.activeThisCycle = true;

        TidalAnalytics.recordObserve(player, index, actualLevel, card.revealedItem, card.revealedCount, card.buyPrice);
        // Tide gain comes after analytics and is capped per level by addTideValue; a player
        // already at or above the cap gains nothing.
        addTideValue(data, actualLevel, "observe");

        sendCardUpdate(player, index, card);
        savePlayerData(player, data);
    }

    /**
     * Observes every gray card on the page containing pageStart with one combined payment. level
     * is only used in manual mode; the other modes derive each card's level as
     * handleConfirmObservation does.
     */
    private static void handleBatchObservation(ServerPlayer player, PlayerTidalData data, int pageStart, int level) {
        if (!TrsSetConfig.isRandomSingleObserveMode()
                && !TrsSetConfig.isBlindLevelObserveMode()
                && !TrsSetConfig.isVisibleLevel(level)) {
            player.sendSystemMessage(Component.translatable("message.trs.batch_invalid_level"));
            return;
        }

        int cardsPerPage = TrsSetConfig.getCardsPerPage();
        // Clamps pageStart into the deck, then rounds it down to its page. Example with 20 cards
        // and 8 per page: pageStart 13 gives start 8 and end 16; pageStart 99 clamps to 19, then
        // 16, with end 20.
        int start = Math.max(0, Math.min(pageStart, Math.max(0, data.cards.length - 1)));
        start = (start / cardsPerPage) * cardsPerPage;
        int end = Math.min(data.cards.length, start + cardsPerPage);
        List<Integer> targets = new ArrayList<>();
        // Only GRAY cards on that page are targets. WHITE and spent cards are skipped, so a partly
        // observed page charges only for what is still hidden.
        for (int i = start; i < end; i++) {
            if (data.cards[i].state == CardData.State.GRAY) {
                targets.add(i);
            }
        }
        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.trs.batch_no_cards"));
            return;
        }

        // Creative bypass skips consumeBatchObserveCosts entirely. That function only looks at
        // vouchers and currency; free observe uses and discounts are not consulted in batch mode.
        boolean creativeBypass = player.getAbilities().instabuild && TrsSetConfig.creativeFreeObserve();
        // All costs are validated and taken before any card is revealed. A shortfall leaves every
        // target GRAY and already shows its own chat message.
        if (!creativeBypass && !consumeBatchObserveCosts(player, data, targets, level)) {
            return;
        }

        // Each target gets its own reward roll, analytics record, tide gain and card update
        // packet, in page order.
        for (int index : targets) {
            CardData card = data.cards[index];
            // The level per card mirrors consumeBatchObserveCosts: randomLevel in random-single
            // mode, a fresh pickBlindLevel draw in blind mode, otherwise the requested level. In
            // blind mode the charge used the cost level, not these draws.
            int actualLevel = TrsSetConfig.isRandomSingleObserveMode()
                    ? card.randomLevel
                    : TrsSetConfig.isBlindLevelObserveMode() ? TrsSetConfig.pickBlindLevel(RANDOM) : level;
            TidalPoolsConfig.RewardResult result = TidalPoolsConfig.rollReward(actualLevel, RANDOM, player.registryAccess());
            card.state = CardData.State.WHITE;
            card.revealedLevel = actualLevel;
            assignReward(card, actualLevel, result);
            card.previewLevel = -1;

            TidalAnalytics.recordObserve(player, index, actualLevel, card.revealedItem, card.revealedCount, card.buyPrice);
            addTideValue(data, actualLevel, "observe");
            sendCardUpdate(player, index, card);
        }
        // The active flag and the save happen once after the loop. The per-card updates have
        // already been sent.
        data.activeThisCycle = true;
        savePlayerData(player, data);
    }

    /**
     * Redeems a WHITE card. It checks that the reward can be granted, charges a redeem voucher or
     * the card's rolled buyPrice in the level's redeem currency, grants the reward, then marks the
     * card BLACK_REDEEMED and records history, analytics and tide.
     */
    private static void handlePurchase(ServerPlayer player, PlayerTidalData data, int index) {
        if (index < 0 || index >= data.cards.length) {
            return;
        }
        CardData card = data.cards[index];

        // Only revealed cards with a real level can be redeemed. Spent, gray or levelless cards
        // are ignored.
        if (card.state != CardData.State.WHITE || card.revealedLevel <= 0) {
            return;
        }

        // Only redeemCurrency is taken from the level config. The price itself is the card's
        // rolled buyPrice.
        TidalLevelsConfig.LevelConfig lvlCfg;
        try {
            lvlCfg = TidalLevelsConfig.getLevel(card.revealedLevel);
        } catch (Exception ex) {
            player.sendSystemMessage(Component.translatable("message.trs.config_error"));
            return;
        }
        int price = card.buyPrice;
        // The availability check runs before payment. A reward whose effect, currency or modifier
        // no longer resolves is refused without charging anything.
        if (!canGrantReward(card, player)) {
            player.sendSystemMessage(Component.translatable("message.trs.reward_unavailable"));
            return;
        }

        boolean creativeBypass = player.getAbilities().instabuild && TrsSetConfig.creativeFreeRedeem();
        // A redeem voucher of the card's level is tried first, then the currency. Failure sends
        // REDEEM_NOT_ENOUGH so the client can show the shortfall.
        if (!creativeBypass && !consumeRedeemRequirement(player, card.revealedLevel, lvlCfg.redeemCurrency, price)) {
            PacketDistributor.sendToPlayer(player, new TidalActionResultPayload(index, TidalActionResultPayload.REDEEM_NOT_ENOUGH));
            return;
        }

        // grantReward does the actual delivery per reward type. The card only changes state after
        // it returns true.
        if (!grantReward(player, data, index, card)) {
            player.sendSystemMessage(Component.translatable("message.trs.reward_unavailable"));
            return;
        }
        // A display copy at the card's count is made for the history and analytics records; it is
        // not given to the player.
        ItemStack reward = card.revealedItem.copy();
        reward.setCount(card.revealedCount);
        card.state = CardData.State.BLACK_REDEEMED;
        card.preserved = false;
        data.activeThisCycle = true;
        // Redeem history rows store the price in detailA and 0 in detailB. The history is trimmed
        // to the configured limit.
        data.addRecentResult(new PlayerTidalData.RecentResult(PlayerTidalData.HISTORY_REDEEM, System.currentTimeMillis(), card.revealedLevel,
                reward, ItemStack.EMPTY, price, 0), TrsSetConfig.getHistoryLimit());

        TidalAnalytics.recordRedeem(player, index, card.revealedLevel, reward, reward.getCount(), price);
        addTideValue(data, card.revealedLevel, "redeem");
        sendCardUpdate(player, index, card);
        savePlayerData(player, data);
    }

    /**
     * Discards a WHITE card for a compensation roll at its level. The card becomes
     * BLACK_ABANDONED, loses any preserve mark, and the abandon is recorded with the discarded
     * reward and the compensation.
     */
    private static void handleAbandon(ServerPlayer player, PlayerTidalData data, int index) {
        if (index < 0 || index >= data.cards.length) {
            return;
        }
        CardData card = data.cards[index];

        if (card.state != CardData.State.WHITE || card.revealedLevel <= 0) {
            return;
        }

        // The abandoned reward is copied at its count only for the history row; nothing is taken
        // from or given to the player for it.
        ItemStack abandoned = card.revealedItem.copy();
        abandoned.setCount(card.revealedCount);
        // The compensation may be empty, in which case nothing is given, but the card is still
        // abandoned and recorded.
        ItemStack comp = TidalPoolsConfig.rollAbandon(card.revealedLevel, RANDOM, player.registryAccess());
        if (!comp.isEmpty()) {
            ItemStack remaining = comp.copy();
            // Inventory.add shrinks the stack passed to it by what fit. Whatever remains is
            // dropped at the player's position, so no compensation is lost to a full inventory.
            player.getInventory().add(remaining);
            if (!remaining.isEmpty()) {
                player.spawnAtLocation(remaining);
            }
        }
        // preserved is cleared because a spent card can no longer be carried over.
        card.state = CardData.State.BLACK_ABANDONED;
        card.preserved = false;
        data.activeThisCycle = true;
        data.addRecentResult(new PlayerTidalData.RecentResult(PlayerTidalData.HISTORY_ABANDON, System.currentTimeMillis(), card.revealedLevel,
                abandoned, comp, 0, 0), TrsSetConfig.getHistoryLimit());

        TidalAnalytics.recordAbandon(player, index, card.revealedLevel, comp, comp.getCount());
        addTideValue(data, card.revealedLevel, "abandon");
        sendCardUpdate(player, index, card);
        savePlayerData(player, data);
    }

    /**
     * Marks a WHITE card as preserved, using one per-refresh preserve charge and a tide cost that
     * depends on the card's level. Already preserved cards are ignored, so a charge cannot be
     * spent twice on one card.
     */
    private static void handlePreserve(ServerPlayer player, PlayerTidalData data, int index) {
        if (index < 0 || index >= data.cards.length) {
            return;
        }
        CardData card = data.cards[index];
        // The preserved flag is part of this guard, so repeated requests for the same card do
        // nothing.
        if (card.state != CardData.State.WHITE || card.revealedLevel <= 0 || card.preserved) {
            return;
        }
        // Remaining preserves are the configured per-refresh limit plus bonus charges minus uses,
        // floored at 0; see preserveRemaining.
        if (preserveRemaining(data) <= 0) {
            player.sendSystemMessage(Component.translatable("message.trs.preserve_no_uses"));
            return;
        }

        // The cost is looked up per revealed level from trsset.
        int cost = TrsSetConfig.getPreserveCost(card.revealedLevel);
        // Unlike the observe and redeem paths, any creative player skips the tide cost here; there
        // is no config flag.
        boolean creativeBypass = player.getAbilities().instabuild;
        if (!creativeBypass && data.tideValue < cost) {
            player.sendSystemMessage(Component.translatable("message.trs.preserve_not_enough_tide", cost));
            return;
        }
        if (!creativeBypass) {
            data.tideValue -= cost;
        }
        // The use counter rises even for creative players, so creative preserves still count
        // against preserveRemaining.
        data.preserveUses++;
        card.preserved = true;
        data.activeThisCycle = true;
        sendCardUpdate(player, index, card);
        savePlayerData(player, data);
    }

    /**
     * Starts a spin minigame by spending tide. The mode is normalised, checked against the current
     * tide, its cost subtracted, and a new SpinSession stored and sent. Nothing happens when spins
     * are disabled in the spin config.
     */
    private static void handleStartSpin(ServerPlayer player, PlayerTidalData data, int mode) {
        if (!TidalSpinConfig.enabled()) {
            return;
        }
        // Unknown mode numbers fall back to shallow before any check, so costs and start rules are
        // always looked up for a valid mode.
        mode = normalizeSpinMode(mode);
        // canStartMode decides from the mode and current tide alone; a refused start sends a chat
        // message and changes nothing.
        if (!TidalSpinConfig.canStartMode(mode, data.tideValue)) {
            player.sendSystemMessage(Component.translatable("message.trs.spin_not_enough_progress"));
            return;
        }
        int cost = TidalSpinConfig.modeCost(mode);
        // Creative entry is free only with the spin config flag. Otherwise tide drops by the mode
        // cost, floored at 0.
        boolean creativeEntryBypass = player.getAbilities().instabuild && TidalSpinConfig.creativeFreeEntry();
        if (!creativeEntryBypass) {
            data.tideValue = Math.max(0, data.tideValue - cost);
        }
        // The session is created with the current moon phase, 5 random symbols and 4 rolled orbs.
        SpinSession session = SpinSession.create(player, mode);
        // put replaces any existing session for this player without settling it.
        spinSessions.put(player.getUUID(), session);
        data.activeThisCycle = true;
        savePlayerData(player, data);
        sendSpinUpdate(player, session);
    }

    /**
     * Applies one spin input to the player's session, then resends the session state. Lock
     * toggles, orb uses and mirror uses change the symbols, locks or points; settle pays out and
     * ends the session.
     */
    private static void handleSpinActionRequest(ServerPlayer player, TidalSpinActionPayload payload) {
        SpinSession session = spinSessions.get(player.getUUID());
        // SpinSession always sets cardIndex to -1, so only payloads carrying -1 reach the switch.
        // Anything else, or a player without a session, is ignored.
        if (session == null || session.cardIndex != payload.cardIndex()) {
            return;
        }
        switch (payload.action()) {
            case TidalSpinActionPayload.ACTION_LOCK -> tryToggleSpinLock(player, session, payload.arg());
            case TidalSpinActionPayload.ACTION_ORB -> tryUseOrb(player, session, payload.arg(), -1);
            case TidalSpinActionPayload.ACTION_MIRROR -> {
                // The argument packs the mirror orb slot in the tens digit and its target slot in the units digit.
                int mirrorSlot = payload.arg() / 10;
                int targetSlot = payload.arg() % 10;
                tryUseOrb(player, session, mirrorSlot, targetSlot);
            }
            case TidalSpinActionPayload.ACTION_SETTLE -> settleSpinSession(player, session);
            default -> {
            }
        }
        // After ACTION_SETTLE the session has been removed from the map, so no update is sent for
        // it; the map lookup keeps a settled session from being reported again.
        if (spinSessions.containsKey(player.getUUID())) {
            sendSpinUpdate(player, session);
        }
    }

    /**
     * Toggles a lock on one of the 5 symbol slots. Unlocking is free and immediate. Locking costs
     * points computed from the current lock count, the running count of lock actions and the moon
     * phase.
     */
    private static void tryToggleSpinLock(ServerPlayer player, SpinSession session, int slot) {
        if (slot < 0 || slot >= session.symbols.length) {
            return;
        }
        // Unlocking does not refund points and does not lower lockActions, so relocking a slot
        // later still uses the higher action count.
        if (session.locked[slot]) {
            session.locked[slot] = false;
            return;
        }
        // The cost is computed before the new lock is counted. countLocked still excludes the slot
        // being locked.
        int cost = lockCost(session);
        boolean creativeCostBypass = player.getAbilities().instabuild && TidalSpinConfig.creativeFreeCosts();
        if (!creativeCostBypass && session.points < cost) {
            return;
        }
        if (!creativeCostBypass) {
            session.points -= cost;
        }
        session.locked[slot] = true;
        session.lockActions++;
    }

    /**
     * Spends points to fire the orb in orbSlot. The orb affects unlocked symbols in its range, and
     * the slot then gets a fresh random orb. If the player can't pay or nothing in range is
     * unlocked, no points are spent and the orb stays.
     */
    private static void tryUseOrb(ServerPlayer player, SpinSession session, int orbSlot, int mirrorTargetSlot) {
        if (orbSlot < 0 || orbSlot >= session.orbs.length) {
            return;
        }
        int op = session.orbs[orbSlot];
        // A mirror orb fires the effect of another orb slot. mirrorTargetSlot must be a different,
        // in-bounds slot that is not itself a mirror.
        if (op == ORB_MIRROR) {
            if (mirrorTargetSlot < 0 || mirrorTargetSlot >= session.orbs.length || mirrorTargetSlot == orbSlot) {
                return;
            }
            // The target's opcode and hidden range are both copied, so the mirror hits exactly the
            // range the target orb would have hit.
            int copied = session.orbs[mirrorTargetSlot];
            if (copied == ORB_MIRROR) {
                return;
            }
            int copiedRange = session.orbRanges[mirrorTargetSlot];
            int cost = orbCost(session, copied);
            boolean creativeCostBypass = player.getAbilities().instabuild && TidalSpinConfig.creativeFreeCosts();
            // The price is that of the copied opcode, taken from the same escalating counters as a
            // direct use.
            if ((creativeCostBypass || session.points >= cost) && canApplyOrb(session, copied, copiedRange)) {
                if (!creativeCostBypass) {
                    session.points -= cost;
                }
                applyOrb(session, copied, copiedRange);
                // Only the mirror slot is rerolled. The target orb stays in place and can still be
                // used afterwards.
                rollOrb(session, orbSlot);
            }
            return;
        }
        // Direct use: cost, applicability and range all come from this slot's own orb.
        int cost = orbCost(session, op);
        boolean creativeCostBypass = player.getAbilities().instabuild && TidalSpinConfig.creativeFreeCosts();
        if ((creativeCostBypass || session.points >= cost) && canApplyOrb(session, op, session.orbRanges[orbSlot])) {
            if (!creativeCostBypass) {
                session.points -= cost;
            }
            applyOrb(session, op, session.orbRanges[orbSlot]);
            rollOrb(session, orbSlot);
        }
    }

    /**
     * Tells whether firing an orb would change anything. Full refresh always counts as applicable,
     * even with every slot locked. Ranged orbs need an unlocked slot in their range. Mirror is
     * never applicable here because tryUseOrb resolves it to the target's opcode first.
     */
    private static boolean canApplyOrb(SpinSession session, int op, int rangeId) {
        return switch (op) {
            case ORB_FULL_REFRESH -> true;
            case ORB_DOUBLE -> hasUnlockedInRange(session, spinRange(op, rangeId));
            case ORB_TRIPLE -> hasUnlockedInRange(session, spinRange(op, rangeId));
            case ORB_EDGE -> hasUnlockedInRange(session, spinRange(op, rangeId));
            case ORB_MIRROR -> false;
            default -> false;
        };
    }

    /**
     * Slots outside 0 to 4 are ignored, and the first unlocked in-range slot is enough.
     */
    private static boolean hasUnlockedInRange(SpinSession session, int[] range) {
        for (int slot : range) {
            if (slot >= 0 && slot < session.locked.length && !session.locked[slot]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rerolls the unlocked symbols an orb covers and marks them as rolling for the client. Each
     * opcode bumps its own use counter, and orbCost reads those counters to price later uses.
     */
    private static void applyOrb(SpinSession session, int op, int rangeId) {
        // Rolling marks from the previous action are cleared first, so the next update only
        // animates slots changed by this orb.
        clearRollingSlots(session);
        switch (op) {
            case ORB_FULL_REFRESH -> {
                for (int i = 0; i < session.symbols.length; i++) {
                    if (!session.locked[i]) {
                        session.symbols[i] = randomSymbol(session.symbolCount);
                        session.rollingSlots[i] = true;
                    }
                }
                // Counters rise even with creative free costs on, so prices shown afterwards still
                // escalate.
                session.fullRefreshUses++;
            }
            case ORB_DOUBLE -> {
                refreshRange(session, spinRange(op, rangeId));
                session.doubleUses++;
            }
            case ORB_TRIPLE -> {
                refreshRange(session, spinRange(op, rangeId));
                session.tripleUses++;
            }
            case ORB_EDGE -> {
                refreshRange(session, spinRange(op, rangeId));
                session.edgeUses++;
            }
            default -> {
            }
        }
    }

    /**
     * Locked slots and out-of-range indices keep their symbol. Every other slot in the range gets
     * a new random symbol and a rolling mark.
     */
    private static void refreshRange(SpinSession session, int[] range) {
        for (int slot : range) {
            if (slot >= 0 && slot < session.symbols.length && !session.locked[slot]) {
                session.symbols[slot] = randomSymbol(session.symbolCount);
                session.rollingSlots[slot] = true;
            }
        }
    }

    /**
     * Resets every rolling flag. applyOrb calls it before applying an orb and sendSpinUpdate calls
     * it after sending, so each animation mark is sent once.
     */
    private static void clearRollingSlots(SpinSession session) {
        for (int i = 0; i < session.rollingSlots.length; i++) {
            session.rollingSlots[i] = false;
        }
    }

    /**
     * Ends the spin. It scores the final symbols, gives the voucher reward (if any), records
     * history and analytics, saves, and removes the session. Login, logout, server stop and the
     * settle action all come through here, so a spin is paid out when it ends by those routes too.
     */
    private static void settleSpinSession(ServerPlayer player, SpinSession session) {
        PlayerTidalData data = getOrCreateData(player);
        int hand = evaluateSpinHand(session);
        // A hand of 0 yields ItemStack.EMPTY. The history entry and analytics record are still
        // written, with an empty reward.
        ItemStack reward = spinRewardStack(session.spinMode, hand, session.observeVoucher);
        if (!reward.isEmpty()) {
            ItemStack remaining = reward.copy();
            player.getInventory().add(remaining);
            if (!remaining.isEmpty()) {
                player.spawnAtLocation(remaining);
            }
        }
        // Spin history rows store the spin mode in detailA and the hand code in detailB, at the
        // level the config gives for that mode and hand.
        data.addRecentResult(new PlayerTidalData.RecentResult(PlayerTidalData.HISTORY_SPIN, System.currentTimeMillis(), spinRewardLevel(session.spinMode, hand),
                reward, ItemStack.EMPTY, session.spinMode, hand), TrsSetConfig.getHistoryLimit());
        TidalAnalytics.recordSpin(player, -1, spinRewardLevel(session.spinMode, hand), reward, reward.getCount(), hand);
        savePlayerData(player, data);
        // The session is removed last. handleSpinActionRequest checks for it afterwards and skips
        // the update once it is gone.
        spinSessions.remove(player.getUUID());
    }

    /**
     * Converts a hand into vouchers: an observe or redeem voucher at the level TidalSpinConfig
     * gives for this mode and hand. Example: a full house (4) in deep mode gives 2 vouchers of
     * that level, whose type is the session's coin flip.
     */
    private static ItemStack spinRewardStack(int mode, int hand, boolean observeVoucher) {
        if (hand <= 0) {
            return ItemStack.EMPTY;
        }
        int level = spinRewardLevel(mode, hand);
        TidalVoucherItem.VoucherType type = spinRewardVoucherType(hand, observeVoucher);
        net.minecraft.world.level.ItemLike item = type == TidalVoucherItem.VoucherType.REDEEM ? ModItems.getRedeemVoucher(level) : ModItems.getObserveVoucher(level);
        // Hands 4, 5 and 6 (full house, four of a kind, five of a kind) pay 2 vouchers; pair, two
        // pair and three of a kind pay 1.
        int amount = hand >= 4 ? 2 : 1;
        return new ItemStack(item.asItem(), amount);
    }

    /**
     * The mode is normalised again so stored modes outside 1 to 3 still look up the shallow row.
     */
    private static int spinRewardLevel(int mode, int hand) {
        return TidalSpinConfig.rewardLevel(normalizeSpinMode(mode), hand);
    }

    /**
     * Pair and three of a kind always give observe vouchers, two pair and four of a kind give
     * redeem vouchers, and full house and five of a kind follow the session's random
     * observeVoucher flag.
     */
    private static TidalVoucherItem.VoucherType spinRewardVoucherType(int hand, boolean observeVoucher) {
        return switch (hand) {
            case 1, 3 -> TidalVoucherItem.VoucherType.OBSERVE;
            case 2, 5 -> TidalVoucherItem.VoucherType.REDEEM;
            default -> observeVoucher ? TidalVoucherItem.VoucherType.OBSERVE : TidalVoucherItem.VoucherType.REDEEM;
        };
    }

    /**
     * Scores the 5 symbols like a poker hand: 6 five of a kind, 5 four of a kind, 4 full house, 3
     * three of a kind, 2 two pair, 1 one pair, 0 nothing. Example: symbols 2,2,0,2,0 give
     * counts[0]=2 and counts[2]=3, so three plus one pair returns 4.
     */
    private static int evaluateSpinHand(SpinSession session) {
        // Counts are sized by symbolCount. A symbol at or above it is skipped below rather than
        // counted.
        int[] counts = new int[session.symbolCount];
        for (int symbol : session.symbols) {
            if (symbol >= 0 && symbol < counts.length) {
                counts[symbol]++;
            }
        }
        // With only 5 symbols, a count of 5 or 4 cannot combine with anything better, so those
        // cases return as soon as they are seen.
        int pairs = 0;
        boolean three = false;
        for (int count : counts) {
            if (count == 5) {
                return 6;
            }
            if (count == 4) {
                return 5;
            }
            if (count == 3) {
                three = true;
            }
            if (count == 2) {
                pairs++;
            }
        }
        // A three of a kind with exactly one pair is a full house; two pairs alone are two pair.
        if (three && pairs == 1) {
            return 4;
        }
        if (three) {
            return 3;
        }
        if (pairs == 2) {
            return 2;
        }
        if (pairs == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Lock price comes from the config, using slots locked right now, total lock actions so far
     * and the session's moon phase.
     */
    private static int lockCost(SpinSession session) {
        return TidalSpinConfig.lockCost(countLocked(session), session.lockActions, session.moonPhase);
    }

    /**
     * Counts currently locked slots out of the 5.
     */
    private static int countLocked(SpinSession session) {
        int locked = 0;
        for (boolean value : session.locked) {
            if (value) {
                locked++;
            }
        }
        return locked;
    }

    /**
     * Orb price comes from the config for this opcode, using all four use counters and the moon
     * phase.
     */
    private static int orbCost(SpinSession session, int op) {
        return TidalSpinConfig.orbCost(op, session.fullRefreshUses, session.doubleUses, session.tripleUses, session.edgeUses, session.moonPhase);
    }

    /**
     * Sends the whole spin state: symbols, locks, rolling marks, orbs, visible ranges and prices,
     * the current hand and the reward it would pay now. Then it clears the rolling marks.
     */
    private static void sendSpinUpdate(ServerPlayer player, SpinSession session) {
        int[] costs = new int[session.orbs.length];
        int[] displayRanges = new int[session.orbs.length];
        for (int i = 0; i < costs.length; i++) {
            // Mirror orbs are sent with cost 0, because their real price depends on the target
            // chosen later.
            costs[i] = session.orbs[i] == ORB_MIRROR ? 0 : orbCost(session, session.orbs[i]);
            // Hidden orb ranges are sent as -1, so the client only learns ranges that rollOrb
            // marked visible.
            displayRanges[i] = session.orbRangeVisible[i] ? session.orbRanges[i] : -1;
        }
        int hand = evaluateSpinHand(session);
        // The reward preview uses the same calculation as settleSpinSession, so the client shows
        // what settling would give right now.
        ItemStack reward = spinRewardStack(session.spinMode, hand, session.observeVoucher);
        net.minecraft.resources.ResourceLocation rewardId = reward.isEmpty()
                ? net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "air")
                : BuiltInRegistries.ITEM.getKey(reward.getItem());
        // Arrays are cloned, so later mutation of the session cannot change a payload that has not
        // been encoded yet. The tide value is read from the cached player data.
        PacketDistributor.sendToPlayer(player, new TidalSpinPayload(
                session.cardIndex,
                session.spinMode,
                getOrCreateData(player).tideValue,
                session.points,
                session.moonPhase,
                session.symbols.clone(),
                session.locked.clone(),
                session.rollingSlots.clone(),
                session.orbs.clone(),
                displayRanges,
                costs,
                session.lockActions,
                hand,
                rewardId,
                reward.getCount()));
        // Rolling marks are cleared only after the payload is built. The client sees them once,
        // and a later update without new rolls shows none.
        clearRollingSlots(session);
    }

    /**
     * At least 3 symbol kinds are always drawn from, whatever the mode's configured count.
     */
    private static int randomSymbol(int symbolCount) {
        return RANDOM.nextInt(Math.max(3, symbolCount));
    }

    /**
     * Weighted orb draw over 0 to 99: full refresh 27%, double 28%, triple 23%, edge 12%, mirror
     * 10%.
     */
    private static int randomOrb() {
        int roll = RANDOM.nextInt(100);
        if (roll < 27) {
            return ORB_FULL_REFRESH;
        }
        if (roll < 55) {
            return ORB_DOUBLE;
        }
        if (roll < 78) {
            return ORB_TRIPLE;
        }
        if (roll < 90) {
            return ORB_EDGE;
        }
        return ORB_MIRROR;
    }

    /**
     * Replaces one orb slot with a new opcode and range. It also decides whether the client is
     * shown that range.
     */
    private static void rollOrb(SpinSession session, int slot) {
        int op = randomOrb();
        session.orbs[slot] = op;
        session.orbRanges[slot] = randomOrbRange(op);
        // Full refresh and mirror ranges are always visible. Ranged orbs are visible with the
        // configured hint chance in percent; with a chance of 30, rolls 0 to 29 show the range.
        session.orbRangeVisible[slot] = op == ORB_FULL_REFRESH || op == ORB_MIRROR
                || RANDOM.nextInt(100) < TidalSpinConfig.orbRangeHintChance();
    }

    /**
     * Range ids per opcode: double 0 to 3 (four adjacent pairs), triple 0 to 2 (three adjacent
     * triples), edge 0 or 1 (left or right end). Other opcodes use 0.
     */
    private static int randomOrbRange(int op) {
        return switch (op) {
            case ORB_DOUBLE -> RANDOM.nextInt(4);
            case ORB_TRIPLE -> RANDOM.nextInt(3);
            case ORB_EDGE -> RANDOM.nextInt(2);
            default -> 0;
        };
    }

    /**
     * Turns a range id into slot indices over the 5 symbols. Examples: double with id 2 gives
     * {2,3}, triple with id 2 gives {2,3,4}, edge with id 0 gives {0,1} and any other id gives
     * {3,4}. Out-of-range ids for double and triple are clamped, not rejected.
     */
    private static int[] spinRange(int op, int rangeId) {
        return switch (op) {
            case ORB_DOUBLE -> {
                int start = Math.max(0, Math.min(3, rangeId));
                yield new int[]{start, start + 1};
            }
            case ORB_TRIPLE -> {
                int start = Math.max(0, Math.min(2, rangeId));
                yield new int[]{start, start + 1, start + 2};
            }
            case ORB_EDGE -> rangeId == 0 ? new int[]{0, 1} : new int[]{3, 4};
            default -> new int[0];
        };
    }

    /**
     * Derives a 0 to 7 moon phase from the level's day time, 24000 ticks per day. Example: day
     * time 50000 is day 2 and phase 2, and day 9 wraps to phase 1. floorDiv and floorMod keep
     * negative times in range.
     */
    private static int currentMoonPhase(ServerPlayer player) {
        long day = Math.floorDiv(player.serverLevel().getDayTime(), 24000L);
        return (int) Math.floorMod(day, 8L);
    }

    /**
     * State of one spin. It holds 5 symbols with lock and rolling flags, 4 orb slots with their
     * ranges and visibility, the point budget, and the use counters that drive escalating costs.
     * Mode, moon phase and symbol count are fixed when the session is created.
     */
    private static final class SpinSession {
        final int cardIndex;
        final int spinMode;
        final int moonPhase;
        final int symbolCount;
        /**
         * The 5 symbol slots are hard-coded here, and spinRange, evaluateSpinHand and the lock
         * checks all assume these five positions.
         */
        final int[] symbols = new int[5];
        final boolean[] locked = new boolean[5];
        final boolean[] rollingSlots = new boolean[5];
        final int[] orbs = new int[SPIN_ORB_SLOTS];
        final int[] orbRanges = new int[SPIN_ORB_SLOTS];
        final boolean[] orbRangeVisible = new boolean[SPIN_ORB_SLOTS];
        /**
         * Budget for locks and orbs. It starts from the config for mode and moon phase, and is
         * only reduced when creative free costs are off.
         */
        int points;
        /**
         * Grows on every paid or free lock, never on unlock; lockCost reads it.
         */
        int lockActions;
        int fullRefreshUses;
        int doubleUses;
        int tripleUses;
        int edgeUses;
        /**
         * Coin flip taken when the session is created. It fixes the voucher type for full house
         * and five of a kind for the whole session.
         */
        final boolean observeVoucher = RANDOM.nextBoolean();

        /**
         * cardIndex is always -1 for spin sessions, which is why spin action payloads must carry
         * -1 to match.
         */
        private SpinSession(int spinMode, int moonPhase) {
            this.cardIndex = -1;
            this.spinMode = spinMode;
            this.moonPhase = moonPhase;
            this.symbolCount = TidalSpinConfig.symbolCount(spinMode);
            this.points = TidalSpinConfig.startingPoints(spinMode, moonPhase);
        }

        /**
         * Builds a ready-to-play session: moon phase from the player's level, all 5 symbols
         * rolled, then all 4 orb slots rolled with ranges and visibility.
         */
        static SpinSession create(ServerPlayer player, int spinMode) {
            SpinSession session = new SpinSession(spinMode, currentMoonPhase(player));
            for (int i = 0; i < session.symbols.length; i++) {
                session.symbols[i] = randomSymbol(session.symbolCount);
            }
            for (int i = 0; i < session.orbs.length; i++) {
                rollOrb(session, i);
            }
            return session;
        }
    }

    /**
     * Keeps returning and deep modes as they are; every other number, including shallow's own 1,
     * maps to shallow.
     */
    private static int normalizeSpinMode(int mode) {
        return mode == SPIN_MODE_RETURNING || mode == SPIN_MODE_DEEP ? mode : SPIN_MODE_SHALLOW;
    }

    /**
     * Adds the configured tide gain for an action at a card level, capped at that level's stage
     * cap. Example: cap 100, tide 95 and gain 10 give 100, while tide 120 against cap 100 stays at
     * 120 because nothing is added.
     */
    private static void addTideValue(PlayerTidalData data, int level, String action) {
        int gain = TidalSpinConfig.gainForAction(action, level);
        // A gain of zero or below, or a non-positive level, adds nothing, so a config can switch
        // off tide for an action.
        if (gain <= 0 || level <= 0) {
            return;
        }
        int cap = TidalSpinConfig.stageCapForLevel(level);
        // Tide already above the cap, for example from spin entry refunds or a tide reward, is
        // left as it is rather than lowered.
        if (data.tideValue >= cap) {
            return;
        }
        // The sum is clamped to 0 to cap.
        data.tideValue = Math.max(0, Math.min(cap, data.tideValue + gain));
    }

    /**
     * Copies a rolled reward onto a card and reveals it at the given level. Observation, batch
     * observation, extra reveals and passive observation all use it, so every revealed card has
     * the same field layout.
     */
    private static void assignReward(CardData card, int level, TidalPoolsConfig.RewardResult result) {
        card.state = CardData.State.WHITE;
        card.revealedLevel = level;
        card.revealedItem = result.stack.copy();
        card.rewardType = result.rewardType;
        card.rewardTarget = result.target;
        // Effect rewards read count as seconds, stored as ticks at 20 per second with a floor of
        // one second. Example: count 30 gives 600 ticks, and count 0 gives 20. Other types store
        // 0.
        card.rewardDuration = "effect".equals(result.rewardType) ? Math.max(20, result.count * 20) : 0;
        card.rewardAmplifier = result.amplifier;
        card.rewardValue = result.value;
        card.revealedCount = result.count;
        card.buyPrice = result.price;
        card.previewLevel = -1;
    }

    /**
     * Pre-payment check that the card's reward can be delivered. Items need a non-empty stack,
     * effects a registered effect id, currencies a parsable target the currency API can grant,
     * modifiers a known name. Experience and tide always pass, and unknown types fail.
     */
    private static boolean canGrantReward(CardData card, ServerPlayer player) {
        return switch (RewardTypes.normalizeType(card.rewardType)) {
            case "item" -> !card.revealedItem.isEmpty();
            case "experience", "tide" -> true;
            case "effect" -> {
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(card.rewardTarget);
                yield id != null && BuiltInRegistries.MOB_EFFECT.getHolder(id).isPresent();
            }
            case "currency" -> {
                CurrencyRef ref = RewardTypes.parseCurrencyTarget(card.rewardTarget);
                yield ref != null && TidalCurrencyApi.canGrant(ref);
            }
            case "modifier" -> RewardTypes.isKnownModifier(card.rewardTarget);
            default -> false;
        };
    }

    /**
     * Delivers the card's reward by type, scaled by revealedCount with a floor of 1. It returns
     * false when delivery did not happen, so handlePurchase leaves the card WHITE.
     */
    private static boolean grantReward(ServerPlayer player, PlayerTidalData data, int sourceIndex, CardData card) {
        // A count of 0 still grants 1 unit, matching the floor in the rewards below.
        int amount = Math.max(1, card.revealedCount);
        return switch (RewardTypes.normalizeType(card.rewardType)) {
            case "item" -> {
                ItemStack reward = card.revealedItem.copy();
                reward.setCount(amount);
                // If the inventory reports that the stack could not be added, it is dropped at the
                // player instead.
                if (!player.getInventory().add(reward)) {
                    player.spawnAtLocation(reward);
                }
                yield true;
            }
            case "experience" -> {
                player.giveExperiencePoints(amount);
                yield true;
            }
            case "effect" -> {
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(card.rewardTarget);
                net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect> holder =
                        id == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
                if (holder == null) {
                    yield false;
                }
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(holder,
                        Math.max(20, card.rewardDuration), Math.max(0, card.rewardAmplifier)));
                yield true;
            }
            case "currency" -> {
                CurrencyRef ref = RewardTypes.parseCurrencyTarget(card.rewardTarget);
                yield ref != null && TidalCurrencyApi.grant(player, ref, amount);
            }
            case "tide" -> {
                // Tide rewards add through a long and cap at Integer.MAX_VALUE, so large amounts
                // cannot overflow into negatives. They are not limited by the stage caps used in
                // addTideValue.
                data.tideValue = (int) Math.min(Integer.MAX_VALUE, (long) data.tideValue + amount);
                yield true;
            }
            case "modifier" -> grantModifier(player, data, sourceIndex, card.rewardTarget, amount, card.rewardValue,
                    card.revealedLevel);
            default -> false;
        };
    }

    /**
     * Applies a modifier reward to the player's counters, or reveals extra cards. Unknown modifier
     * names return false, so the card is not marked redeemed.
     */
    private static boolean grantModifier(ServerPlayer player, PlayerTidalData data, int sourceIndex, String modifier,
            int amount, int value, int level) {
        switch (modifier) {
            case "free_observe" -> data.freeObserveUses = saturatingAdd(data.freeObserveUses, amount);
            case "observe_discount" -> {
                data.observeDiscountUses = saturatingAdd(data.observeDiscountUses, amount);
                // A stacked discount keeps the largest percent so far, clamped to 1 to 100.
                // Example: an existing 20 with a new value of 150 gives 100.
                data.observeDiscountPercent = Math.max(data.observeDiscountPercent,
                        Math.max(1, Math.min(100, value)));
            }
            case "preserve_charge" -> data.bonusPreserveUses = saturatingAdd(data.bonusPreserveUses, amount);
            // Extra reveals use the redeemed card's level, and its index is excluded from the
            // candidates.
            case "extra_reveal" -> revealExtraCards(player, data, sourceIndex, level, amount);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Reveals up to amount random GRAY cards for free at the given level, skipping the source
     * card. Each reveal is recorded as an observation and synced. It stops early when no gray card
     * is left, and adds no tide.
     */
    private static void revealExtraCards(ServerPlayer player, PlayerTidalData data, int sourceIndex,
            int level, int amount) {
        // Negative amounts become 0 and the loop never runs more times than there are cards.
        int remaining = Math.min(Math.max(0, amount), data.cards.length);
        while (remaining-- > 0) {
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < data.cards.length; i++) {
                // Candidates are rebuilt each round, so a card revealed in an earlier round is not
                // picked twice.
                if (i != sourceIndex && data.cards[i].state == CardData.State.GRAY) {
                    candidates.add(i);
                }
            }
            if (candidates.isEmpty()) {
                return;
            }
            int index = candidates.get(RANDOM.nextInt(candidates.size()));
            CardData target = data.cards[index];
            TidalPoolsConfig.RewardResult result = TidalPoolsConfig.rollReward(level, RANDOM, player.registryAccess());
            assignReward(target, level, result);
            TidalAnalytics.recordObserve(player, index, level, target.revealedItem, target.revealedCount,
                    target.buyPrice);
            sendCardUpdate(player, index, target);
        }
    }

    /**
     * Adds two counters with negatives treated as 0 and the result capped at Integer.MAX_VALUE.
     * Example: MAX_VALUE plus 5 stays MAX_VALUE, and -3 plus 2 gives 2.
     */
    private static int saturatingAdd(int left, int right) {
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, left) + Math.max(0, right));
    }

    /**
     * Syncs one card together with the player-wide tide, preserve and discount counters, so every
     * card change also refreshes those numbers on the client.
     */
    private static void sendCardUpdate(ServerPlayer player, int index, CardData card) {
        CompoundTag tag = itemStackToTag(card.revealedItem, player.registryAccess());
        PlayerTidalData data = getOrCreateData(player);
        OpenScreenPayload.CardPayload payload = new OpenScreenPayload.CardPayload(
                card.state.ordinal(), card.previewLevel, card.revealedLevel, tag,
                card.rewardType, card.rewardTarget, card.rewardDuration, card.rewardAmplifier,
                card.rewardValue, card.revealedCount, card.buyPrice, card.spinResult,
                card.randomLevel, card.preserved);
        PacketDistributor.sendToPlayer(player, new UpdateCardPayload(index, payload, data.tideValue,
                preserveRemaining(data), data.freeObserveUses, data.observeDiscountUses,
                data.observeDiscountPercent));
    }

    /**
     * Per-refresh preserve limit plus bonus charges minus uses, floored at 0. Example: limit 2,
     * bonus 1 and 4 uses give 0 rather than -1.
     */
    private static int preserveRemaining(PlayerTidalData data) {
        return Math.max(0, TrsSetConfig.getPreserveLimitPerRefresh() + data.bonusPreserveUses - data.preserveUses);
    }

    /**
     * Login sequence: sync configs, make sure the starter card exists, settle a spin left over
     * from an earlier refresh day, then run the daily refresh check and maybe notify. No screen is
     * closed here because none is open yet.
     */
    public static void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Configs are synced first, so anything the client opens after login uses server values.
        sendConfigSync(player);
        StarterCardManager.ensureStarterCard(player);
        PlayerTidalData data = getOrCreateData(player);
        boolean hadOpenedCards = countOpenedCards(data) > 0;
        SpinSession session = spinSessions.get(player.getUUID());
        // A session from before the current effective refresh day is paid out before checkRefresh
        // runs, so the refresh works on data that already includes the spin result.
        if (session != null && TidalManager.computeEffectiveRefreshDay(player) != data.lastRefreshDayIndex) {
            settleSpinSession(player, session);
            data = getOrCreateData(player);
            hadOpenedCards = countOpenedCards(data) > 0;
        }
        // Read after any spin settlement, because settling saves and may replace the cached data
        // reference.
        boolean activeBeforeRefresh = data.activeThisCycle;
        if (TidalManager.checkRefresh(player, data)) {
            savePlayerData(player, data);
            if (shouldNotifyDailyRefresh(player, activeBeforeRefresh)) {
                sendDailyRefreshMessage(player);
            }
        }
    }

    /**
     * Logout settles an open spin, writes cached data to the player's persistent NBT, then drops
     * both map entries, so the next login reloads from NBT.
     */
    public static void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpinSession session = spinSessions.get(player.getUUID());
            if (session != null) {
                settleSpinSession(player, session);
            }
            // Only data that is already cached is written. A player who never touched the game
            // this session has no entry, and their NBT is left alone.
            PlayerTidalData data = runtimeData.get(player.getUUID());
            if (data != null) {
                savePlayerData(player, data);
            }
            runtimeData.remove(player.getUUID());
            spinSessions.remove(player.getUUID());
        }
    }

    /**
     * When the player entity is replaced, the "trs_tidal" compound and the starter-card flag are
     * copied from the old entity's persistent data to the new one, so game state survives the
     * swap.
     */
    public static void onPlayerClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        // The old compound is copied, not shared, so later writes to the new entity do not reach
        // the discarded one.
        CompoundTag originalData = event.getOriginal().getPersistentData();
        if (originalData.contains("trs_tidal", Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put("trs_tidal", originalData.getCompound("trs_tidal").copy());
        }
        if (originalData.getBoolean(StarterCardManager.PERSISTENT_KEY)) {
            event.getEntity().getPersistentData().putBoolean(StarterCardManager.PERSISTENT_KEY, true);
        }
        // If a runtime cache exists for this UUID, it is written onto the new entity, overwriting
        // the copied compound with the latest in-memory state.
        if (event.getEntity() instanceof ServerPlayer replacement) {
            PlayerTidalData cached = runtimeData.get(replacement.getUUID());
            if (cached != null) {
                savePlayerData(replacement, cached);
            }
        }
    }

    /**
     * On shutdown every open spin is settled, which saves those players, then both caches are
     * emptied.
     */
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            SpinSession session = spinSessions.get(player.getUUID());
            if (session != null) {
                settleSpinSession(player, session);
            }
        }
        // Cached data of players without a spin is not written here.
        runtimeData.clear();
        spinSessions.clear();
    }

    /**
     * Registers /trs. "try" needs permission 0 and toggles manual refresh for the caller. reload,
     * config, refresh, doctor, mode and stats each require permission 2, and "mode" checks that on
     * its get and set children.
     */
    public static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("trs")
                        .then(Commands.literal("try")
                                .requires(source -> source.hasPermission(0))
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    if (source.getEntity() instanceof ServerPlayer player) {
                                        PlayerTidalData data = getOrCreateData(player);
                                        // The toggle flips the per-player flag and saves
                                        // immediately. The two chat messages report the new state.
                                        data.manualRefreshEnabled = !data.manualRefreshEnabled;
                                        savePlayerData(player, data);
                                        if (data.manualRefreshEnabled) {
                                            player.sendSystemMessage(Component.translatable("command.trs.try_on"));
                                        } else {
                                            player.sendSystemMessage(Component.translatable("command.trs.try_off"));
                                        }
                                        return 1;
                                    }
                                    source.sendFailure(Component.translatable("command.trs.only_player"));
                                    return 0;
                                }))
                        .then(Commands.literal("reload")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> reloadConfigs(ctx.getSource())))
                        .then(Commands.literal("config")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> openConfigEditor(ctx.getSource(), 1)))
                        .then(Commands.literal("refresh")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("self")
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            if (source.getEntity() instanceof ServerPlayer player) {
                                                return refreshPlayerCards(source, player);
                                            }
                                            source.sendFailure(Component.translatable("command.trs.only_player"));
                                            return 0;
                                        }))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> refreshPlayerCards(
                                                        ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"))))))
                        .then(Commands.literal("doctor")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> runDoctor(ctx.getSource())))
                        .then(Commands.literal("mode")
                                .then(Commands.literal("get")
                                        .requires(source -> source.hasPermission(2))
                                        .executes(ctx -> getObserveMode(ctx.getSource())))
                                .then(Commands.literal("set")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.literal("manual")
                                                .executes(ctx -> setObserveMode(ctx.getSource(), "manual")))
                                        .then(Commands.literal("random_single")
                                                .executes(ctx -> setObserveMode(ctx.getSource(), "random_single")))
                                        .then(Commands.literal("blind_level")
                                                .executes(ctx -> setObserveMode(ctx.getSource(), "blind_level")))))
                        .then(Commands.literal("stats")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> showPlayerStats(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target")))))
                                .then(Commands.literal("export")
                                        .executes(ctx -> exportObservationRecords(ctx.getSource())))));
    }

    /**
     * Opens the pool editor at the given level for the executing player. Console and other
     * non-player sources get the only_player failure.
     */
    private static int openConfigEditor(CommandSourceStack source, int level) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("command.trs.only_player"));
            return 0;
        }
        sendConfigEditor(player, level, "");
        return 1;
    }

    /**
     * Carries out one editor action on the pool file for a level, reloads all configs, and resends
     * the editor with a status and a recomputed selection and scroll. Any exception, including a
     * validation key thrown as the message, is reported to the editor as the status text.
     */
    private static void handleConfigEditorActionRequest(ServerPlayer player, ConfigEditorActionPayload payload) {
        int level = clampLevel(payload.level());
        // Switching level only resends that level's pool, with no file access and no selection.
        if (payload.action() == ConfigEditorActionPayload.ACTION_SELECT_LEVEL) {
            sendConfigEditor(player, level, "", 0, -1);
            return;
        }
        // All edits go to the trs folder under the config directory; preferJson5 picks .json5 or a
        // legacy .json file.
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("trs");
        // The path is resolved before the directory is created, so on a first run preferJson5
        // returns the .json5 name.
        Path poolsPath = preferJson5(configDir, "tidal_pools");
        int selectedEntryIndex = payload.selectedEntryIndex();
        int requestedScroll = payload.scrollOffset();
        boolean selectLastAfterReload = false;
        // The directory is created inside the try, so a file-system failure is reported back to
        // the editor like any other error.
        try {
            Files.createDirectories(configDir);
            switch (payload.action()) {
                case ConfigEditorActionPayload.ACTION_SAVE -> {
                    // Editor saves are always item rewards; toEditableReward fixes the type, and
                    // validation happens before any file is written.
                    TidalPoolsConfig.EditableRewardEntry entry = toEditableReward(payload);
                    validateEditableReward(entry);
                    TidalPoolsConfig.replaceRewardEntry(poolsPath, level, payload.entryIndex(), entry);
                    selectedEntryIndex = payload.entryIndex();
                }
                case ConfigEditorActionPayload.ACTION_DELETE -> {
                    TidalPoolsConfig.deleteRewardEntry(poolsPath, level, payload.entryIndex());
                    // After a delete the entry before it is selected, or entry 0 when the first
                    // one was removed.
                    selectedEntryIndex = Math.max(0, payload.entryIndex() - 1);
                }
                case ConfigEditorActionPayload.ACTION_COPY -> {
                    TidalPoolsConfig.copyRewardEntry(poolsPath, level, payload.entryIndex());
                    // New entries are appended at the end, so the selection moves to the last
                    // entry after the reload.
                    selectLastAfterReload = true;
                }
                case ConfigEditorActionPayload.ACTION_ADD_BLANK -> {
                    // Blank entries start as one diamond by item id, with weight 1, count 1 to 1,
                    // price 1 to 1 and no components.
                    TidalPoolsConfig.addRewardEntry(poolsPath, level,
                            new TidalPoolsConfig.EditableRewardEntry(-1, "item", "id", "minecraft:diamond", 0, 1, 1, 1, 1, 1, false, "", ""));
                    selectLastAfterReload = true;
                }
                case ConfigEditorActionPayload.ACTION_ADD_MAIN_HAND -> {
                    TidalPoolsConfig.addRewardEntry(poolsPath, level, editableFromMainHand(player));
                    selectLastAfterReload = true;
                }
                case ConfigEditorActionPayload.ACTION_RELOAD -> {
                }
                default -> throw new IllegalArgumentException("Unknown config editor action " + payload.action());
            }
            // The reload validates every config file. If it returns 0 the edit is treated as
            // failed, and the catch sends the error status.
            if (reloadConfigs(player.createCommandSourceStack()) == 0) {
                throw new IllegalStateException();
            }
            List<TidalPoolsConfig.EditableRewardEntry> refreshed =
                    TidalPoolsConfig.getEditableRewardPool(level);
            // Entry indices come from the reloaded pool. The last entry's own index is used rather
            // than its list position, and the scroll jumps to its page.
            if (selectLastAfterReload) {
                selectedEntryIndex = refreshed.isEmpty() ? -1 : refreshed.get(refreshed.size() - 1).index();
                requestedScroll = scrollForEntryPosition(refreshed.size() - 1);
            }
            // Normalisation runs after every action, so a stale selection or a scroll past the end
            // is clamped to what the reloaded pool contains.
            selectedEntryIndex = normalizeSelectedEntryIndex(refreshed, selectedEntryIndex);
            requestedScroll = normalizeScrollOffset(requestedScroll, refreshed.size(), selectedEntryIndex);
            sendConfigEditor(player, level, "OK", requestedScroll, selectedEntryIndex);
        } catch (Exception ex) {
            // On failure the selection the client sent is kept, so the editor stays on the entry
            // being edited.
            LOGGER.warn("Failed to apply TRS config editor action", ex);
            sendConfigEditor(player, level, ex.getMessage() == null ? "Failed" : ex.getMessage(),
                    requestedScroll, payload.selectedEntryIndex());
        }
    }

    /**
     * Replaces a level's whole reward pool with the client's draft. Every entry is validated
     * first, so one invalid entry aborts the save before the file is touched. It then reloads and
     * resends the editor.
     */
    private static void handleSaveConfigPoolRequest(ServerPlayer player, SaveConfigPoolPayload payload) {
        int level = clampLevel(payload.level());
        try {
            // Entries keep their original index from the draft, and the tag-selector "#" prefix is
            // stripped during conversion.
            List<TidalPoolsConfig.EditableRewardEntry> entries = new ArrayList<>(payload.entries().size());
            for (SaveConfigPoolPayload.EntryPayload entry : payload.entries()) {
                // An entry is marked advanced whenever it carries component or custom-data JSON.
                TidalPoolsConfig.EditableRewardEntry editable = new TidalPoolsConfig.EditableRewardEntry(
                        entry.originalIndex(), entry.rewardType(), entry.selectorType(),
                        normalizeSelectorValue(entry.selectorType(), entry.selectorValue()), entry.rewardValue(), entry.weight(),
                        entry.countMin(), entry.countMax(), entry.priceMin(), entry.priceMax(),
                        !entry.componentsJson().isBlank() || !entry.customDataJson().isBlank(),
                        entry.componentsJson(), entry.customDataJson());
                // Throws a translation-key message on the first invalid entry; the catch sends
                // that key as the editor status.
                validateEditableReward(editable);
                entries.add(editable);
            }
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("trs");
            Files.createDirectories(configDir);
            // Written to the same file that preferJson5 picks for the reload below.
            TidalPoolsConfig.replaceRewardPool(preferJson5(configDir, "tidal_pools"), level, entries);
            if (reloadConfigs(player.createCommandSourceStack()) == 0) {
                throw new IllegalStateException();
            }
            // The selected list position is clamped to the new pool. Example: position 9 with 5
            // entries gives 4; with an empty pool it gives 0 after the max.
            int selected = Math.max(0, Math.min(payload.selectedPosition(), entries.size() - 1));
            // The scroll puts the selection near the middle of a six-row window. Example:
            // selection 10 scrolls to 6; sendConfigEditor then clamps that to the list.
            sendConfigEditor(player, level, "OK", Math.max(0, selected - 4), selected);
        } catch (Exception ex) {
            LOGGER.warn("Failed to apply TRS reward-pool draft", ex);
            sendConfigEditor(player, level, ex.getMessage() == null ? "Failed" : ex.getMessage(), 0, -1);
        }
    }

    /**
     * Builds an item reward from a single-entry editor save: type "item", reward value 0, not
     * advanced, selector value normalised. The remaining fields come from the payload.
     */
    private static TidalPoolsConfig.EditableRewardEntry toEditableReward(ConfigEditorActionPayload payload) {
        return new TidalPoolsConfig.EditableRewardEntry(payload.entryIndex(), "item", payload.selectorType(), normalizeSelectorValue(payload.selectorType(), payload.selectorValue()), 0, payload.weight(),
                payload.countMin(), payload.countMax(), payload.priceMin(), payload.priceMax(), false, payload.componentsJson(), payload.customDataJson());
    }

    /**
     * Rejects a reward entry by throwing an IllegalArgumentException whose message is a
     * translation key. Type-specific checks run first, then the numeric checks that apply to every
     * type.
     */
    private static void validateEditableReward(TidalPoolsConfig.EditableRewardEntry entry) {
        String rewardType = RewardTypes.normalizeType(entry.rewardType());
        String selectorType = entry.selectorType();
        String selectorValue = normalizeSelectorValue(selectorType, entry.selectorValue());
        // Item rewards need an "id" or "tag" selector with a parsable resource location. An id
        // must name a registered item, and a tag must exist in the item registry.
        if ("item".equals(rewardType)) {
            if (!"id".equals(selectorType) && !"tag".equals(selectorType)) {
                throw new IllegalArgumentException("screen.trs.config.error.type_invalid");
            }
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(selectorValue);
            if (id == null) {
                throw new IllegalArgumentException("screen.trs.config.error.selector_invalid");
            }
            // The item registry returns AIR for unknown ids, so an AIR lookup means the id is
            // missing.
            if ("id".equals(selectorType) && BuiltInRegistries.ITEM.get(id) == net.minecraft.world.item.Items.AIR) {
                throw new IllegalArgumentException("screen.trs.config.error.item_missing");
            }
            // A tag that resolves to nothing in the item registry is rejected as missing.
            if ("tag".equals(selectorType) && BuiltInRegistries.ITEM.getTag(net.minecraft.tags.TagKey.create(
                    net.minecraft.core.registries.Registries.ITEM, id)).isEmpty()) {
                throw new IllegalArgumentException("screen.trs.config.error.tag_missing");
            }
        } else if ("effect".equals(rewardType)) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(selectorValue);
            if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) {
                throw new IllegalArgumentException("screen.trs.config.error.effect_invalid");
            }
            if (entry.rewardValue() < 1 || entry.rewardValue() > 256) {
                throw new IllegalArgumentException("screen.trs.config.error.effect_level");
            }
        } else if ("currency".equals(rewardType)) {
            if (RewardTypes.parseCurrencyTarget(selectorValue) == null) {
                throw new IllegalArgumentException("screen.trs.config.error.currency_invalid");
            }
        } else if ("modifier".equals(rewardType)) {
            if (!RewardTypes.isKnownModifier(selectorValue)) {
                throw new IllegalArgumentException("screen.trs.config.error.modifier_invalid");
            }
            if ("observe_discount".equals(selectorValue)
                    && (entry.rewardValue() < 1 || entry.rewardValue() > 100)) {
                throw new IllegalArgumentException("screen.trs.config.error.discount_value");
            }
        }
        // These checks apply to every reward type: reward value at least 0, weight at least 1,
        // counts and prices at least 1 with min no greater than max.
        if (entry.rewardValue() < 0) {
            throw new IllegalArgumentException("screen.trs.config.error.value_positive");
        }
        if (entry.weight() < 1) {
            throw new IllegalArgumentException("screen.trs.config.error.weight_positive");
        }
        if (entry.countMin() < 1 || entry.countMax() < 1) {
            throw new IllegalArgumentException("screen.trs.config.error.count_positive");
        }
        if (entry.countMin() > entry.countMax()) {
            throw new IllegalArgumentException("screen.trs.config.error.count_order");
        }
        if (entry.priceMin() < 1 || entry.priceMax() < 1) {
            throw new IllegalArgumentException("screen.trs.config.error.price_positive");
        }
        if (entry.priceMin() > entry.priceMax()) {
            throw new IllegalArgumentException("screen.trs.config.error.price_order");
        }
    }

    /**
     * Trims the selector value and treats null as empty. For tag selectors a leading "#" is
     * dropped. Example: "  #minecraft:logs " with type "tag" becomes "minecraft:logs".
     */
    private static String normalizeSelectorValue(String selectorType, String selectorValue) {
        String value = selectorValue == null ? "" : selectorValue.trim();
        return "tag".equals(selectorType) && value.startsWith("#") ? value.substring(1) : value;
    }

    /**
     * Turns the held main-hand stack into a pool entry by item id. Count min and max both equal
     * the stack size, weight and prices are 1, and its component and custom-data JSON are
     * captured. An empty hand throws, and the editor shows that message.
     */
    private static TidalPoolsConfig.EditableRewardEntry editableFromMainHand(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            throw new IllegalStateException("Main hand is empty");
        }
        net.minecraft.resources.ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A stack count below 1 is raised to 1, so the entry passes the count validation.
        int count = Math.max(1, stack.getCount());
        String componentsJson = itemComponentsJson(stack, player.registryAccess());
        String customDataJson = itemCustomDataJson(componentsJson);
        // The entry index is -1 because it does not exist in the pool yet; it is marked advanced
        // when any component JSON was captured.
        return new TidalPoolsConfig.EditableRewardEntry(-1, "item", "id", itemId.toString(), 0, 1, count, count, 1, 1,
                !componentsJson.isBlank() || !customDataJson.isBlank(), componentsJson, customDataJson);
    }

    /**
     * Opens the editor with no scroll and no selection.
     */
    private static void sendConfigEditor(ServerPlayer player, int level, String status) {
        sendConfigEditor(player, level, status, 0, -1);
    }

    /**
     * Sends the editor for a clamped level. It includes the level's pool entries, the player's
     * main inventory for picking items, a status line, and a scroll and selection checked against
     * the entries.
     */
    private static void sendConfigEditor(ServerPlayer player, int level, String status, int scrollOffset, int selectedEntryIndex) {
        int clampedLevel = clampLevel(level);
        List<OpenConfigScreenPayload.EntryPayload> entries = TidalPoolsConfig.getEditableRewardPool(clampedLevel).stream()
                .map(entry -> new OpenConfigScreenPayload.EntryPayload(entry.index(), entry.rewardType(), entry.selectorType(), entry.selectorValue(),
                        entry.rewardValue(), entry.weight(), entry.countMin(), entry.countMax(),
                        entry.priceMin(), entry.priceMax(), entry.advanced(), entry.componentsJson(), entry.customDataJson()))
                .toList();
        // Configs are synced first, so the editor shows pool data that matches the server's other
        // settings.
        sendConfigSync(player);
        PacketDistributor.sendToPlayer(player, new OpenConfigScreenPayload(clampedLevel, entries,
                collectInventoryItems(player), status, normalizeScrollOffset(scrollOffset, entries.size(), selectedEntryIndex),
                normalizeSelectedPayloadIndex(entries, selectedEntryIndex)));
    }

    /**
     * Rounds a list position down to the start of its six-row page. Example: position 13 gives 12,
     * and -1 gives 0.
     */
    private static int scrollForEntryPosition(int position) {
        return Math.max(0, (position / 6) * 6);
    }

    /**
     * Keeps a selection whose entry index still exists. Otherwise the number is treated as a list
     * position clamped into the list, and that entry's index is returned. Example: indices 0,1,2
     * with selection 7 fall back to position 2 and index 2. An empty list gives -1.
     */
    private static int normalizeSelectedEntryIndex(List<TidalPoolsConfig.EditableRewardEntry> entries, int selectedEntryIndex) {
        if (entries.isEmpty()) {
            return -1;
        }
        for (TidalPoolsConfig.EditableRewardEntry entry : entries) {
            if (entry.index() == selectedEntryIndex) {
                return selectedEntryIndex;
            }
        }
        // A negative selection falls back to the first entry here.
        int fallback = Math.max(0, Math.min(selectedEntryIndex, entries.size() - 1));
        return entries.get(fallback).index();
    }

    /**
     * Drops a selection that matches no entry's index, so the client never receives a selection it
     * cannot highlight. Negative input stays -1.
     */
    private static int normalizeSelectedPayloadIndex(List<OpenConfigScreenPayload.EntryPayload> entries, int selectedEntryIndex) {
        if (selectedEntryIndex < 0) {
            return -1;
        }
        for (OpenConfigScreenPayload.EntryPayload entry : entries) {
            if (entry.index() == selectedEntryIndex) {
                return selectedEntryIndex;
            }
        }
        return -1;
    }

    /**
     * Clamps the scroll to 0 to entryCount-6. If the selection would fall outside the six visible
     * rows, it jumps to the selection's page. Example: 10 entries, scroll 8 and selection 1 give
     * max 4, then 4, then 0 because 1 is above the window.
     */
    private static int normalizeScrollOffset(int scrollOffset, int entryCount, int selectedEntryIndex) {
        int max = Math.max(0, entryCount - 6);
        int normalized = Math.max(0, Math.min(max, scrollOffset));
        // The selected entry index is compared with row positions here, so this assumes entry
        // indices follow list order.
        if (selectedEntryIndex >= 0 && (selectedEntryIndex < normalized || selectedEntryIndex >= normalized + 6)) {
            normalized = Math.max(0, Math.min(max, (selectedEntryIndex / 6) * 6));
        }
        return normalized;
    }

    /**
     * Lists every slot of the main inventory in order. Empty slots are included as placeholders,
     * so list positions equal slot numbers on the client.
     */
    private static List<OpenConfigScreenPayload.InventoryItemPayload> collectInventoryItems(ServerPlayer player) {
        List<OpenConfigScreenPayload.InventoryItemPayload> items = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            addInventorySlot(slot, player.getInventory().items.get(slot), player.registryAccess(), items);
        }
        return items;
    }

    /**
     * Adds one slot's item id, display name, count, component JSON and custom-data JSON; an empty
     * slot becomes a row of blanks and zero.
     */
    private static void addInventorySlot(int slot, ItemStack stack, net.minecraft.core.HolderLookup.Provider registries,
            List<OpenConfigScreenPayload.InventoryItemPayload> items) {
        // Empty stacks still produce an entry, which keeps the slot numbering intact.
        if (stack.isEmpty()) {
            items.add(new OpenConfigScreenPayload.InventoryItemPayload(slot, "", "", 0, "", ""));
            return;
        }
        net.minecraft.resources.ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String componentsJson = itemComponentsJson(stack, registries);
        items.add(new OpenConfigScreenPayload.InventoryItemPayload(slot, itemId.toString(), stack.getHoverName().getString(),
                stack.getCount(), componentsJson, itemCustomDataJson(componentsJson)));
    }

    /**
     * Encodes the stack with the item stack codec into JSON and returns just its "components"
     * object as text. It returns an empty string for empty stacks, null registries, encoding
     * errors or stacks without components.
     */
    private static String itemComponentsJson(ItemStack stack, net.minecraft.core.HolderLookup.Provider registries) {
        if (stack.isEmpty() || registries == null) {
            return "";
        }
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), stack)
                .result()
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .filter(json -> json.has("components") && json.get("components").isJsonObject())
                .map(json -> json.getAsJsonObject("components").toString())
                .orElse("");
    }

    /**
     * Pulls the "minecraft:custom_data" object out of component JSON as text. It returns an empty
     * string when there is none or when the text is not a JSON object.
     */
    private static String itemCustomDataJson(String componentsJson) {
        if (componentsJson == null || componentsJson.isBlank()) {
            return "";
        }
        try {
            JsonObject components = JsonParser.parseString(componentsJson).getAsJsonObject();
            if (!components.has("minecraft:custom_data") || !components.get("minecraft:custom_data").isJsonObject()) {
                return "";
            }
            return components.getAsJsonObject("minecraft:custom_data").toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Pool levels run from 1 to 5. Example: 0 becomes 1 and 9 becomes 5.
     */
    private static int clampLevel(int level) {
        return Math.max(1, Math.min(5, level));
    }

    /**
     * Forces a new deck for the target at once, saves it, discards any active spin session without
     * settling it, and closes their screen. The success message is also sent to other operators.
     */
    private static int refreshPlayerCards(CommandSourceStack source, ServerPlayer player) {
        PlayerTidalData data = getOrCreateData(player);
        TidalManager.forceRefresh(player, data);
        savePlayerData(player, data);
        // The spin entry is removed outright, with no payout.
        spinSessions.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new CloseScreenPayload());
        source.sendSuccess(() -> Component.translatable(
                "command.trs.refresh_success",
                player.getGameProfile().getName()), true);
        return 1;
    }

    /**
     * Reports the observe mode currently loaded from trsset.
     */
    private static int getObserveMode(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("command.trs.mode_current", TrsSetConfig.getObserveMode()), false);
        return 1;
    }

    /**
     * Writes the new observe mode into trsset, then reloads every config, so the mode applies to
     * all online players. A write failure logs and reports the exception message.
     */
    private static int setObserveMode(CommandSourceStack source, String mode) {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("trs");
        try {
            Files.createDirectories(configDir);
            // Writes to whichever trsset file preferJson5 picks, so an existing legacy .json file
            // is edited in place.
            Path setPath = preferJson5(configDir, "trsset");
            TrsSetConfig.setObserveModeAndSave(setPath, mode);
            reloadConfigs(source);
            source.sendSuccess(() -> Component.translatable("command.trs.mode_set", mode), true);
            return 1;
        } catch (Exception ex) {
            LOGGER.error("Failed to set TRS observe mode", ex);
            source.sendFailure(Component.translatable("command.trs.mode_set_failed", ex.getMessage()));
            return 0;
        }
    }

    /**
     * Shows one player's observe, redeem, abandon and spin totals from analytics.
     */
    private static int showPlayerStats(CommandSourceStack source, ServerPlayer player) {
        TidalAnalytics.Stats stats = TidalAnalytics.getStats(player);
        source.sendSuccess(() -> Component.translatable(
                "command.trs.stats_player",
                stats.playerName,
                stats.observe,
                stats.redeem,
                stats.abandon,
                stats.spin), false);
        return 1;
    }

    /**
     * Only reports where analytics keeps its observation records; nothing is written by this
     * command.
     */
    private static int exportObservationRecords(CommandSourceStack source) {
        java.nio.file.Path path = TidalAnalytics.observationsPath();
        source.sendSuccess(() -> Component.translatable(
                "command.trs.stats_export",
                path.toAbsolutePath().toString()), false);
        return 1;
    }

    /**
     * Checks every config on its own, so one broken file does not hide problems in the others. It
     * lists up to 12 issues in chat and logs any beyond that. It returns 0 when issues were found,
     * so scripts can detect them.
     */
    private static int runDoctor(CommandSourceStack source) {
        List<String> issues = new ArrayList<>();

        try {
            TidalLevelsConfig.getConfiguredLevelsSnapshot();
        } catch (Exception ex) {
            issues.add("tidal_levels not loaded or invalid: " + ex.getMessage());
        }
        try {
            TrsSetConfig.getVisibleLevelSlots();
        } catch (Exception ex) {
            issues.add("trsset not loaded or invalid: " + ex.getMessage());
        }
        try {
            TidalSpinConfig.enabled();
        } catch (Exception ex) {
            issues.add("tidal_spin not loaded or invalid: " + ex.getMessage());
        }
        try {
            net.minecraft.core.HolderLookup.Provider registries = source.registryAccess();
            issues.addAll(TidalPoolsConfig.diagnose(registries));
        } catch (Exception ex) {
            issues.add("tidal_pools not loaded or invalid: " + ex.getMessage());
        }

        // No issues gives a success message and result 1.
        if (issues.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.trs.doctor_ok"), false);
            return 1;
        }

        source.sendFailure(Component.translatable("command.trs.doctor_found", issues.size()));
        // The chat output is capped at 12 lines; the overflow count is shown, and each extra issue
        // goes to the server log.
        int max = Math.min(issues.size(), 12);
        for (int i = 0; i < max; i++) {
            String issue = issues.get(i);
            source.sendFailure(Component.literal(" - " + issue));
        }
        if (issues.size() > max) {
            source.sendFailure(Component.translatable("command.trs.doctor_more", issues.size() - max));
            for (int i = max; i < issues.size(); i++) {
                LOGGER.warn("[TRS Doctor] {}", issues.get(i));
            }
        }
        return 0;
    }

    /**
     * Reloads all five config files in two passes. Every file is validated before any is reloaded,
     * so one bad file keeps all old configs active. Afterwards every online player gets the new
     * values, and previews that are no longer valid are cleared.
     */
    private static int reloadConfigs(CommandSourceStack source) {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("trs");
        try {
            Files.createDirectories(configDir);
            Path levelsPath = preferJson5(configDir, "tidal_levels");
            Path poolsPath = preferJson5(configDir, "tidal_pools");
            Path setPath = preferJson5(configDir, "trsset");
            Path spinPath = preferJson5(configDir, "tidal_spin");
            Path riverGodPath = preferJson5(configDir, "river_god");
            // Validation only; an exception here jumps to the catch, and no live config has been
            // replaced yet.
            TidalLevelsConfig.validate(levelsPath);
            TidalPoolsConfig.validate(poolsPath);
            TrsSetConfig.validate(setPath);
            TidalSpinConfig.validate(spinPath);
            RiverGodConfig.validate(riverGodPath);

            // Reload happens only after all five files have passed validation.
            TidalLevelsConfig.reload(levelsPath);
            TidalPoolsConfig.reload(poolsPath);
            TrsSetConfig.reload(setPath);
            TidalSpinConfig.reload(spinPath);
            RiverGodConfig.reload(riverGodPath);

            // Every online player is synced, not just the command source, because cards and
            // previews depend on shared config.
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                sendConfigSync(player);
                clearInvalidPreviewLevels(player);
            }
            source.sendSuccess(() -> Component.translatable("command.trs.reload_success"), true);
            return 1;
        } catch (Exception ex) {
            LOGGER.error("Failed to reload TRS configs", ex);
            source.sendFailure(Component.translatable("command.trs.reload_failed_keep_old", ex.getMessage()));
            return 0;
        }
    }

    /**
     * Resolves a config file name. An existing .json5 wins, then an existing legacy .json. If
     * neither exists, the .json5 path is returned so new files are created in that format.
     */
    private static Path preferJson5(Path configDir, String baseName) {
        Path json5 = configDir.resolve(baseName + ".json5");
        if (java.nio.file.Files.exists(json5)) {
            return json5;
        }
        Path legacyJson = configDir.resolve(baseName + ".json");
        if (java.nio.file.Files.exists(legacyJson)) {
            return legacyJson;
        }
        // Neither file exists, so callers create or read the .json5 name.
        return json5;
    }

    /**
     * After a reload in manual mode, clears gray-card previews whose level is no longer visible,
     * syncing each one and saving once if anything changed.
     */
    private static void clearInvalidPreviewLevels(ServerPlayer player) {
        // Random-single and blind modes derive the level themselves, so their previews never need
        // clearing here.
        if (TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode()) {
            return;
        }
        PlayerTidalData data = getOrCreateData(player);
        boolean changed = false;
        for (int i = 0; i < data.cards.length; i++) {
            CardData card = data.cards[i];
            if (card.state == CardData.State.GRAY && card.previewLevel > 0 && !TrsSetConfig.isVisibleLevel(card.previewLevel)) {
                card.previewLevel = -1;
                sendCardUpdate(player, i, card);
                changed = true;
            }
        }
        if (changed) {
            savePlayerData(player, data);
        }
    }

    /**
     * Returns the player's cached data, loading it from the "trs_tidal" persistent compound, or
     * creating it, on first use. The card count is adjusted to the current config on every call,
     * so a config change resizes decks lazily.
     */
    public static PlayerTidalData getOrCreateData(ServerPlayer player) {
        UUID uuid = player.getUUID();
        PlayerTidalData cached = runtimeData.get(uuid);
        if (cached != null) {
            // Cached entries are resized too, because a reload can change the configured total
            // while players are online.
            cached.ensureCardCount(TrsSetConfig.getTotalCardCount());
            return cached;
        }

        // getCompound gives an empty compound when the key is missing, which selects the
        // fresh-data branch.
        CompoundTag tag = player.getPersistentData().getCompound("trs_tidal");
        PlayerTidalData newData;
        if (!tag.isEmpty()) {
            newData = PlayerTidalData.fromTag(tag, player.registryAccess());
        } else {
            newData = new PlayerTidalData();
        }
        newData.ensureCardCount(TrsSetConfig.getTotalCardCount());

        runtimeData.put(uuid, newData);
        return newData;
    }

    /**
     * Serialises the data into a new compound that replaces the old "trs_tidal" entry, and puts
     * the same object into the cache. Handlers call it after mutating, so NBT and cache stay in
     * step.
     */
    public static void savePlayerData(ServerPlayer player, PlayerTidalData data) {
        CompoundTag tag = new CompoundTag();
        data.toTag(tag, player.registryAccess());
        player.getPersistentData().put("trs_tidal", tag);
        // Re-caching keeps the map pointing at this object even if the caller built it outside
        // getOrCreateData.
        runtimeData.put(player.getUUID(), data);
    }

    /**
     * Converts a legacy spin voucher into tide worth one shallow spin, capped at the stage 3
     * maximum. Tide is never lowered, and the return value is how much was actually added.
     * Example: tide 90, gain 20 and cap 100 give 100 and return 10.
     */
    public static int redeemLegacySpinVoucher(ServerPlayer player) {
        PlayerTidalData data = getOrCreateData(player);
        int before = data.tideValue;
        int gain = TidalSpinConfig.modeCost(SPIN_MODE_SHALLOW);
        // The outer max keeps tide that already exceeds the cap from being reduced.
        data.tideValue = Math.max(before, Math.min(TidalSpinConfig.stage3Max(), before + gain));
        int added = data.tideValue - before;
        if (added > 0) {
            savePlayerData(player, data);
        }
        return added;
    }

    /**
     * Sends the recent results list, up to the configured limit. Primary and secondary stacks are
     * sent as item ids with counts.
     */
    public static void openHistory(ServerPlayer player) {
        List<OpenHistoryPayload.Entry> entries = new ArrayList<>();
        for (PlayerTidalData.RecentResult result : getOrCreateData(player).getRecentResults(
                TrsSetConfig.getHistoryLimit())) {
            // Empty stacks are sent as minecraft:air with count 0 rather than a missing id.
            net.minecraft.resources.ResourceLocation primaryId = result.primary().isEmpty()
                    ? net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "air")
                    : BuiltInRegistries.ITEM.getKey(result.primary().getItem());
            net.minecraft.resources.ResourceLocation secondaryId = result.secondary().isEmpty()
                    ? net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "air")
                    : BuiltInRegistries.ITEM.getKey(result.secondary().getItem());
            entries.add(new OpenHistoryPayload.Entry(result.action(), result.timestamp(), result.level(),
                    primaryId.toString(), result.primary().getCount(), secondaryId.toString(),
                    result.secondary().getCount(), result.detailA(), result.detailB()));
        }
        PacketDistributor.sendToPlayer(player, new OpenHistoryPayload(entries));
    }

    /**
     * Balance lookup for the currency checks in batch observation.
     */
    private static int countCurrency(ServerPlayer player, CurrencyRef currency) {
        return TidalCurrencyApi.totalBalance(player, currency);
    }

    /**
     * Uses the currency's translation key when the API provides one, otherwise its raw id as
     * literal text.
     */
    private static Component getCurrencyDisplayName(CurrencyRef currency) {
        String key = TidalCurrencyApi.displayTranslationKey(currency);
        return key.isBlank() ? Component.literal(currency.currencyId().toString()) : Component.translatable(key);
    }

    /**
     * Takes currency after the batch path has already checked the balance.
     */
    private static void removeCurrency(ServerPlayer player, CurrencyRef currency, int amount) {
        TidalCurrencyApi.consume(player, currency, amount);
    }

    /**
     * Refresh messages go to everyone when broadcastWithoutCard is set, otherwise only to players
     * holding an observation card.
     */
    private static boolean shouldBroadcastTo(ServerPlayer player) {
        return TrsSetConfig.broadcastWithoutCard() || playerHasObservationCard(player);
    }

    /**
     * The daily refresh notice appears on the action bar (overlay flag true) and only when enabled
     * in trsset.
     */
    private static void sendDailyRefreshMessage(ServerPlayer player) {
        if (TrsSetConfig.enableDailyRefreshMessage() && shouldBroadcastTo(player)) {
            player.displayClientMessage(Component.translatable("message.trs.refresh.daily"), true);
        }
    }

    /**
     * Forced-refresh notices go to chat, under their own config flag.
     */
    public static void sendForcedRefreshMessage(ServerPlayer player) {
        if (TrsSetConfig.enableForcedRefreshMessage() && shouldBroadcastTo(player)) {
            player.sendSystemMessage(Component.translatable("message.trs.refresh.manual_test"));
        }
    }

    /**
     * Delegates the inventory scan for an observation card.
     */
    private static boolean playerHasObservationCard(ServerPlayer player) {
        return PlayerInventoryAccess.hasObservationCard(player);
    }

    /**
     * Sends the server's current config texts as one sync payload.
     */
    private static void sendConfigSync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, TrsConfigSyncPayload.fromServerConfig());
    }

    /**
     * Pays for one observation, trying in order: a free use, then a discount use paid at the
     * reduced price or with a voucher, then creative bypass, then a voucher of the level or the
     * full currency cost. Returns false when nothing could be paid.
     */
    private static boolean consumeObserveRequirement(
            ServerPlayer player,
            PlayerTidalData data,
            int level,
            CurrencyRef currency,
            int amount,
            boolean creativeBypass
    ) {
        // Free uses are spent even by creative players, before any bypass.
        if (data.freeObserveUses > 0) {
            data.freeObserveUses--;
            return true;
        }
        // An active discount is always used up on this observation. If neither the reduced price
        // nor a voucher works, it fails without falling back to the full price.
        if (data.observeDiscountUses > 0 && data.observeDiscountPercent > 0) {
            if (creativeBypass) {
                consumeObserveDiscountUse(data);
                return true;
            }
            // The price is rounded up. Example: cost 15 with a 30% discount gives ceil(10.5) = 11,
            // and a 100% discount gives 0.
            int adjusted = Math.max(0, (int) Math.ceil(amount * (100 - Math.min(100, data.observeDiscountPercent)) / 100.0));
            if (tryConsumeCurrency(player, currency, adjusted)) {
                consumeObserveDiscountUse(data);
                return true;
            }
            // A voucher can also cover a discounted observation, and it still spends one discount
            // use.
            if (consumeVoucher(player, TidalVoucherItem.VoucherType.OBSERVE, level)) {
                consumeObserveDiscountUse(data);
                return true;
            }
            return false;
        }
        // Creative bypass only applies once free and discount uses are gone.
        if (creativeBypass) {
            return true;
        }
        // A voucher is tried before currency, so a player holding one keeps their currency.
        return consumeVoucher(player, TidalVoucherItem.VoucherType.OBSERVE, level)
                || tryConsumeCurrency(player, currency, amount);
    }

    /**
     * Spends one discount use; the last use also resets the percent to 0 so a stale percent is not
     * kept.
     */
    private static void consumeObserveDiscountUse(PlayerTidalData data) {
        data.observeDiscountUses--;
        if (data.observeDiscountUses <= 0) {
            data.observeDiscountUses = 0;
            data.observeDiscountPercent = 0;
        }
    }

    /**
     * Pays for a batch of gray cards all at once. Cards are grouped by level, each level's
     * available observe vouchers are used first, and the rest are priced in that level's currency.
     * Every currency total is checked before anything is consumed.
     */
    private static boolean consumeBatchObserveCosts(ServerPlayer player, PlayerTidalData data, List<Integer> targets, int selectedLevel) {
        Map<Integer, Integer> cardsByLevel = new HashMap<>();
        for (int index : targets) {
            CardData card = data.cards[index];
            // Same level choice as the reveal loop, except that blind mode charges at the fixed
            // cost level.
            int level = TrsSetConfig.isRandomSingleObserveMode()
                    ? card.randomLevel
                    : TrsSetConfig.isBlindLevelObserveMode() ? TrsSetConfig.getBlindLevelCostLevel() : selectedLevel;
            // Levels outside 1 to 5 stop the batch with a config error before anything is charged.
            if (level < 1 || level > 5) {
                player.sendSystemMessage(Component.translatable("message.trs.config_error"));
                return false;
            }
            cardsByLevel.merge(level, 1, Integer::sum);
        }

        // Currency needs are summed per currency across levels, so two levels priced in the same
        // currency are checked against one combined total.
        Map<CurrencyRef, Integer> currencyNeeds = new HashMap<>();
        Map<Integer, Integer> voucherNeeds = new HashMap<>();
        for (Map.Entry<Integer, Integer> entry : cardsByLevel.entrySet()) {
            int level = entry.getKey();
            int count = entry.getValue();
            TidalLevelsConfig.LevelConfig levelCfg;
            try {
                levelCfg = TidalLevelsConfig.getLevel(level);
            } catch (Exception ex) {
                player.sendSystemMessage(Component.translatable("message.trs.config_error"));
                return false;
            }
            net.minecraft.world.level.ItemLike voucher = ModItems.getObserveVoucher(level);
            int vouchersAvailable = PlayerInventoryAccess.countMatching(player, stack -> stack.is(voucher.asItem()));
            // Vouchers cover as many cards of a level as the inventory holds. Example: 5 cards, 3
            // vouchers and cost 10 use 3 vouchers plus 20 currency.
            int voucherUse = Math.min(count, vouchersAvailable);
            voucherNeeds.put(level, voucherUse);
            int currencyCards = count - voucherUse;
            if (currencyCards > 0) {
                currencyNeeds.merge(levelCfg.observeCurrency, levelCfg.observeCost * currencyCards, Integer::sum);
            }
        }

        // The shortfall message reports how much is missing for the first currency that falls
        // short.
        for (Map.Entry<CurrencyRef, Integer> entry : currencyNeeds.entrySet()) {
            if (countCurrency(player, entry.getKey()) < entry.getValue()) {
                int missing = entry.getValue() - countCurrency(player, entry.getKey());
                player.sendSystemMessage(Component.translatable(
                        "message.trs.batch_not_enough",
                        missing,
                        getCurrencyDisplayName(entry.getKey())));
                return false;
            }
        }

        // Vouchers are taken before currency. If fewer can be consumed than were counted, the
        // batch stops with an inventory-changed message.
        for (Map.Entry<Integer, Integer> entry : voucherNeeds.entrySet()) {
            int level = entry.getKey();
            int amount = entry.getValue();
            if (amount <= 0) {
                continue;
            }
            net.minecraft.world.level.ItemLike voucher = ModItems.getObserveVoucher(level);
            int consumed = PlayerInventoryAccess.consumeMany(player, stack -> stack.is(voucher.asItem()), amount);
            if (consumed != amount) {
                player.sendSystemMessage(Component.translatable("message.trs.batch_inventory_changed"));
                return false;
            }
        }

        // Currency is removed last, in the amounts checked earlier.
        for (Map.Entry<CurrencyRef, Integer> entry : currencyNeeds.entrySet()) {
            removeCurrency(player, entry.getKey(), entry.getValue());
        }
        return true;
    }

    /**
     * Tries a redeem voucher of the card's level first, then the currency.
     */
    private static boolean consumeRedeemRequirement(ServerPlayer player, int level, CurrencyRef currency, int amount) {
        return consumeVoucher(player, TidalVoucherItem.VoucherType.REDEEM, level)
                || tryConsumeCurrency(player, currency, amount);
    }

    private static boolean consumeSpinEntryCost(ServerPlayer player, CurrencyRef observeCurrency, int observeCost,
                                                CurrencyRef redeemCurrency, int redeemCost) {
        if (!TidalSpinConfig.entryFeeEnabled()) {
            return true;
        }
        int entryCost = spinEntryCost(observeCost, redeemCost);
        if (entryCost <= 0) {
            return true;
        }
        if (consumeVoucher(player, TidalVoucherItem.VoucherType.SPIN, 0)) {
            return true;
        }
        if (observeCurrency.equals(redeemCurrency)) {
            return tryConsumeCurrency(player, observeCurrency, entryCost);
        }
        CurrencyCost[] costs = splitSpinEntryCost(observeCurrency, observeCost, redeemCurrency, redeemCost, entryCost);
        for (CurrencyCost cost : costs) {
            if (cost.amount() > 0 && countCurrency(player, cost.currency()) < cost.amount()) {
                return false;
            }
        }
        for (CurrencyCost cost : costs) {
            if (cost.amount() > 0) {
                removeCurrency(player, cost.currency(), cost.amount());
            }
        }
        return true;
    }

    private static int spinEntryCost(int observeCost, int redeemCost) {
        double base = Math.sqrt((double) Math.max(1, observeCost) * Math.max(1, redeemCost));
        return Math.max(1, (int) Math.round(base * TidalSpinConfig.entryCostMultiplier()));
    }

    private static CurrencyCost[] splitSpinEntryCost(CurrencyRef observeCurrency, int observeCost,
                                                     CurrencyRef redeemCurrency, int redeemCost,
                                                     int entryCost) {
        int total = Math.max(1, observeCost) + Math.max(1, redeemCost);
        int observeAmount = (int) Math.floor(entryCost * ((double) Math.max(1, observeCost) / total));
        observeAmount = Math.max(0, Math.min(entryCost, observeAmount));
        int redeemAmount = entryCost - observeAmount;
        if (entryCost > 1 && observeAmount == 0) {
            observeAmount = 1;
            redeemAmount = entryCost - 1;
        }
        if (entryCost > 1 && redeemAmount == 0) {
            redeemAmount = 1;
            observeAmount = entryCost - 1;
        }
        return new CurrencyCost[] {
                new CurrencyCost(observeCurrency, observeAmount),
                new CurrencyCost(redeemCurrency, redeemAmount)
        };
    }

    /**
     * Consumes one voucher of the given type from the inventory. Observe and redeem vouchers are
     * looked up by level, while the single spin voucher item ignores level.
     */
    private static boolean consumeVoucher(ServerPlayer player, TidalVoucherItem.VoucherType voucherType, int level) {
        net.minecraft.world.level.ItemLike voucher = switch (voucherType) {
            case OBSERVE -> ModItems.getObserveVoucher(level);
            case REDEEM -> ModItems.getRedeemVoucher(level);
            case SPIN -> ModItems.SPIN_VOUCHER.get();
        };
        // Returns false when no matching stack was found, and callers then try currency.
        return PlayerInventoryAccess.consumeOne(player, stack -> stack.is(voucher.asItem()));
    }

    /**
     * Currency removal through the shared currency API; false means the player could not pay.
     */
    private static boolean tryConsumeCurrency(ServerPlayer player, CurrencyRef currency, int amount) {
        return TidalCurrencyApi.consume(player, currency, amount);
    }

    /**
     * Encodes a card's item for display. Null or empty stacks become an empty compound, and
     * otherwise a count-1 copy is saved, because card payloads carry the real count in a separate
     * field.
     */
    private static CompoundTag itemStackToTag(ItemStack stack, net.minecraft.core.HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        // The count is reset on a copy, so the card's own stack keeps its count.
        ItemStack displayPrototype = stack.copy();
        displayPrototype.setCount(1);
        Tag saved = displayPrototype.saveOptional(registries);
        return saved instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /**
     * Runs once every 20 game ticks per server player, using the level's game time. Each run does
     * the daily refresh check (closing any open card screen and maybe notifying) and then one
     * second of passive observation.
     */
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The modulo gates on the level's shared game time, so all players are processed on the
        // same ticks.
        if ((player.serverLevel().getGameTime() % 20L) != 0L) {
            return;
        }

        // Opened cards are counted before the refresh, so a screen is only closed if it was
        // showing revealed cards.
        PlayerTidalData data = getOrCreateData(player);
        boolean hadOpenedCards = countOpenedCards(data) > 0;
        boolean activeBeforeRefresh = data.activeThisCycle;
        if (TidalManager.checkRefresh(player, data)) {
            savePlayerData(player, data);
            if (hadOpenedCards) {
                PacketDistributor.sendToPlayer(player, new CloseScreenPayload());
            }
            if (shouldNotifyDailyRefresh(player, activeBeforeRefresh)) {
                sendDailyRefreshMessage(player);
            }
        }
        // Passive observation also runs on ticks where a refresh just happened, against the new
        // deck.
        tickPassiveObservation(player, data);
    }

    /**
     * Counts online seconds for a player holding an observation card. Once the interval is reached
     * it reveals a few gray cards for free, up to the per-refresh limit. Progress is saved every
     * full minute, so relogging keeps it.
     */
    private static void tickPassiveObservation(ServerPlayer player, PlayerTidalData data) {
        if (!TrsSetConfig.passiveObserveEnabled() || !playerHasObservationCard(player)) {
            return;
        }

        // A limit of 0 or below turns passive reveals off, and reaching the limit stops counting
        // time for the rest of the cycle.
        int cycleLimit = TrsSetConfig.getPassiveObserveLimitPerRefresh();
        if (cycleLimit <= 0 || data.passiveObservedThisCycle >= cycleLimit) {
            return;
        }

        data.passiveObserveOnlineSeconds++;
        // The interval has a floor of one minute. Example: 5 minutes gives 300 seconds, and 0
        // minutes still gives 60.
        long intervalSeconds = Math.max(60L, TrsSetConfig.getPassiveObserveIntervalMinutes() * 60L);
        if (data.passiveObserveOnlineSeconds < intervalSeconds) {
            // Below the interval, the counter is only saved on whole minutes, to avoid writing NBT
            // every second.
            if (data.passiveObserveOnlineSeconds % 60L == 0L) {
                savePlayerData(player, data);
            }
            return;
        }

        // The counter resets before revealing, so the next interval starts now even if no card was
        // revealed.
        data.passiveObserveOnlineSeconds = 0L;
        int remaining = cycleLimit - data.passiveObservedThisCycle;
        int revealed = performPassiveObservation(player, data, remaining);
        savePlayerData(player, data);
        if (revealed > 0) {
            player.displayClientMessage(Component.translatable("message.trs.passive_observe", revealed), true);
        }
    }

    /**
     * Reveals between the configured min and max count of random gray cards, limited by the
     * remaining allowance and the gray cards left. Each card is level 1, or with higherChance
     * percent a uniform level from 2 to maxLevel. Nothing is charged and no tide is added.
     */
    private static int performPassiveObservation(ServerPlayer player, PlayerTidalData data, int remainingLimit) {
        List<Integer> grayCards = new ArrayList<>();
        for (int i = 0; i < data.cards.length; i++) {
            if (data.cards[i] != null && data.cards[i].state == CardData.State.GRAY) {
                grayCards.add(i);
            }
        }
        if (grayCards.isEmpty() || remainingLimit <= 0) {
            return 0;
        }

        int min = TrsSetConfig.getPassiveObserveCountMin();
        int max = Math.max(min, TrsSetConfig.getPassiveObserveCountMax());
        // max is raised to at least min, so the draw is well formed. Example: min 1 and max 3
        // request 1, 2 or 3 cards.
        int requested = min + RANDOM.nextInt(max - min + 1);
        int targetCount = Math.min(requested, Math.min(remainingLimit, grayCards.size()));
        int maxLevel = TrsSetConfig.getPassiveObserveMaxLevel();
        int higherChance = TrsSetConfig.getPassiveObserveHigherLevelChancePercent();
        int revealed = 0;

        for (int n = 0; n < targetCount; n++) {
            // Picked indices are removed from the list, so one pass never reveals the same card
            // twice.
            int listIndex = RANDOM.nextInt(grayCards.size());
            int cardIndex = grayCards.remove(listIndex);
            int level = 1;
            // Example: maxLevel 4 draws 2 + nextInt(3), that is 2 to 4. A maxLevel of 1 always
            // gives level 1.
            if (maxLevel > 1 && RANDOM.nextInt(100) < higherChance) {
                level = 2 + RANDOM.nextInt(maxLevel - 1);
            }
            TidalPoolsConfig.RewardResult result = TidalPoolsConfig.rollReward(level, RANDOM, player.registryAccess());
            CardData card = data.cards[cardIndex];
            assignReward(card, level, result);
            // Passive reveals clear spinResult to -1 and the preserve flag, marking the card as
            // freshly revealed.
            card.spinResult = -1;
            card.preserved = false;
            data.passiveObservedThisCycle++;
            sendCardUpdate(player, cardIndex, card);
            revealed++;
        }
        return revealed;
    }

    /**
     * Refresh notices need both participation in the ending cycle and an observation card in the
     * inventory.
     */
    private static boolean shouldNotifyDailyRefresh(ServerPlayer player, boolean activeBeforeRefresh) {
        return activeBeforeRefresh && playerHasObservationCard(player);
    }

    /**
     * Counts cards that are not GRAY (revealed or spent), skipping null entries; refresh handlers
     * use it to decide whether an open screen must be closed.
     */
    private static int countOpenedCards(PlayerTidalData data) {
        int count = 0;
        for (CardData card : data.cards) {
            if (card != null && card.state != CardData.State.GRAY) {
                count++;
            }
        }
        return count;
    }

    private record CurrencyCost(CurrencyRef currency, int amount) {
    }
}

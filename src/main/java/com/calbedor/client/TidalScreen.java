package com.calbedor.client;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalSpinActionPayload;
import com.calbedor.network.TidalSpinPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class TidalScreen extends Screen {
    private static final int CARD_COLUMNS = 6;
    private static final int CARD_ROWS = 2;
    private static final int CARD_COUNT = 12;
    private static final int MAX_CARD_COUNT = 108;
    private static final int PANEL_MARGIN_X = 14;
    private static final int PANEL_MARGIN_Y = 18;
    private static final int PANEL_INNER_PADDING = 12;
    private static final int HEADER_HEIGHT = 34;
    private static final int DESIGN_PANEL_WIDTH = 640;
    private static final int DESIGN_PANEL_TEXTURE_HEIGHT = 300;
    private static final int DESIGN_PANEL_HEIGHT = 370;
    private static final int BOTTOM_ACTION_BAR_HEIGHT = 44;
    private static final int CARD_GAP_X = 8;
    private static final int CARD_GAP_Y = 10;
    private static final int CARD_DESIGN_WIDTH = 96;
    private static final int CARD_DESIGN_HEIGHT = 112;
    private static final int SCRIM = -1442247662;
    private static final int PANEL_OUTER = -15001580;
    private static final int PANEL_INNER = -14013131;
    private static final int PANEL_CORE = -13223614;
    private static final int HEADER_BG = -1609032668;
    private static final int TEXT_DARK = -12372183;
    private static final int TEXT_LIGHT = -1514535;
    private static final int TEXT_GLOW = -793668;
    private static final int TEXT_PAPER_ITEM = -9742536;
    private static final int TEXT_GLOW_SHADOW = 1780816401;
    private static final int GOLD_ACCENT = -4613533;
    private static final int GRAY_BUTTON = -9669766;
    private static final int DANGER_BUTTON = -7648184;
    private static final int SUCCESS_BUTTON = -11174067;
    private static final int PRESERVE_BUTTON = -13009790;
    private static final int PRESERVE_ACCENT = -10962494;
    private static final int DRAW_STRIP_COUNT = 78;
    private static final int DRAW_TARGET_INDEX = 62;
    private static final int DRAW_OVERLAY_WIDTH = 620;
    private static final int DRAW_OVERLAY_HEIGHT = 380;
    private static final int OVERLAY_MARGIN = 18;
    private static final int DRAW_TOGGLE_WIDTH = 124;
    private static final int DRAW_TOGGLE_HEIGHT = 17;
    private static final int DRAW_TOGGLE_GAP = 12;
    private static final int HISTORY_BUTTON_WIDTH = 22;
    private static final int HISTORY_BUTTON_GAP = 6;
    private static final int BATCH_LEVEL_BUTTON_W = 20;
    private static final int BATCH_LEVEL_BUTTON_H = 17;
    private static final int BATCH_OBSERVE_BUTTON_W = 82;
    private static final int BATCH_OBSERVE_BUTTON_H = 18;
    private static final int SPIN_MODE_BUTTON_W = 42;
    private static final int SPIN_MODE_BUTTON_H = 16;
    private static final int SPIN_MODE_BUTTON_GAP = 4;
    private static final int SPIN_SLOT_Y_OFFSET = 72;
    private static final int SPIN_RING_BOTTOM_OFFSET = 126;
    private static final int SPIN_ORB_INNER_RADIUS = 30;
    private static final int SPIN_ORB_OUTER_RADIUS = 72;
    private static final float MODAL_Z = 3000.0F;
    private static final long DRAW_RESULT_HOLD_MS = 2200L;
    private static final long SPIN_REFRESH_ANIM_MS = 1050L;
    private static final float DRAW_ITEM_SCALE = 1.5F;
    private static boolean localObserveDrawEnabled = true;
    private static final String[] ROMAN_LEVELS = {"I", "II", "III", "IV", "V"};
    private static final int SPIN_HAND_COUNT = 7;
    private static final int SPIN_ORB_COUNT = 5;
    private static final int SPIN_OVERLAY_WIDTH = 560;
    private static final int SPIN_OVERLAY_HEIGHT = 420;
    private static final int MOON_PHASE_COUNT = 8;
    private static final ResourceLocation[] SPIN_SYMBOL_ITEMS = {ResourceLocation.fromNamespaceAndPath("minecraft",
            "clock"), ResourceLocation.fromNamespaceAndPath("minecraft", "nether_star"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "nautilus_shell"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "trial_key"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "sea_lantern"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "tropical_fish"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "heart_of_the_sea")};
    private static final ResourceLocation TRIAL_KEY_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "trial_key");
    private static final ResourceLocation NAUTILUS_SHELL_ID = ResourceLocation.fromNamespaceAndPath("minecraft",
            "nautilus_shell");
    private static final ResourceLocation MOON_PHASES_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/environment/moon_phases.png");
    private static final ResourceLocation PANEL_TEXTURE = texture("gui/tidal_panel");
    private static final ResourceLocation CARD_IDLE_TEXTURE = texture("gui/card_idle");
    private static final ResourceLocation CARD_PREVIEW_TEXTURE = texture("gui/card_preview");
    private static final ResourceLocation CARD_REVEALED_TEXTURE = texture("gui/card_revealed");
    private static final ResourceLocation CARD_REDEEMED_TEXTURE = texture("gui/card_redeemed");
    private static final ResourceLocation CARD_ABANDONED_TEXTURE = texture("gui/card_abandoned");
    private static final ResourceLocation BUTTON_GOLD_TEXTURE = texture("gui/button_gold");
    private static final ResourceLocation BUTTON_GRAY_TEXTURE = texture("gui/button_gray");
    private static final ResourceLocation BUTTON_GREEN_TEXTURE = texture("gui/button_green");
    private static final ResourceLocation BUTTON_RED_TEXTURE = texture("gui/button_red");
    private static final ResourceLocation[] CHIP_TEXTURES = {texture("gui/level_chip_1"), texture("gui/level_chip_2"),
            texture("gui/level_chip_3"), texture("gui/level_chip_4"), texture("gui/level_chip_5")};
    private static final ResourceLocation SPIN_BACKGROUND_CLEAN_TEXTURE = texture("gui/spin_background_clean");
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int panelRenderX;
    private int panelRenderY;
    private int cardWidth;
    private int cardHeight;
    private int gridStartX;
    private int gridStartY;
    private float layoutScale = 1.0F;
    private boolean compactGuiLayout;
    private int lastMouseX;
    private int lastMouseY;
    private int lastScreenMouseX;
    private int lastScreenMouseY;
    private int hoveredCardIndex = -1;
    private int hoveredItemCardIndex = -1;
    private int openMenuIndex = -1;
    private Component transientHeaderTip;
    private long transientHeaderTipUntilMs;
    private final long[] flipStartTime = new long[MAX_CARD_COUNT];
    private final int[] lastState = new int[MAX_CARD_COUNT];
    private final int[] flipFromState = new int[MAX_CARD_COUNT];
    private final int[] flipToState = new int[MAX_CARD_COUNT];
    private int drawCardIndex = -1;
    private long drawStartTime;
    private long drawFinishedAtMs;
    private long drawLastFrameMs;
    private int drawLastSoundSlot = Integer.MIN_VALUE;
    private float drawSpinnerAngle;
    private OpenScreenPayload.CardPayload pendingDrawReveal;
    private final List<ItemStack> drawStrip = new ArrayList<>(DRAW_STRIP_COUNT);
    private final ArrayDeque<PendingObservationDraw> pendingDrawQueue = new ArrayDeque<>();
    private int batchLevelDisplayIndex;
    private int currentPage;
    private boolean batchConfirmOpen;
    private int spinEntryConfirmIndex = -1;
    private int spinMirrorSlot = -1;
    private boolean spinSettleConfirmOpen;
    private boolean preserveStateOnNextInit;
    private TidalSpinPayload spinAnimFrom;
    private TidalSpinPayload spinAnimTo;
    private long spinAnimStartMs;
    private int spinLastTickStep = -1;
    private final boolean[] spinAnimSlots = new boolean[5];

    // 等待队列中的抽牌动作：卡片索引和对应的卡片数据
    private record PendingObservationDraw(int index, OpenScreenPayload.CardPayload card) {
    }

    public TidalScreen() {
        super(net.minecraft.network.chat.Component.translatable("screen.trs.title"));
    }

    @Override
    protected void init() {
        super.init();
        if (preserveStateOnNextInit) {
            preserveStateOnNextInit = false;
            hoveredCardIndex = -1;
            hoveredItemCardIndex = -1;
            return;
        }
        syncAnimationBaseline();
        hoveredCardIndex = -1;
        hoveredItemCardIndex = -1;
        openMenuIndex = -1;
    }

    private void syncAnimationBaseline() {
        List<OpenScreenPayload.CardPayload> cards = TidalClientData.getCards();
        for (int i = 0; i < Math.min(MAX_CARD_COUNT, cards.size()); i++) {
            OpenScreenPayload.CardPayload card = i < cards.size() ? cards.get(i) : null;
            lastState[i] = card == null ? 0 : card.state();
            flipStartTime[i] = 0L;
            flipFromState[i] = lastState[i];
            flipToState[i] = lastState[i];
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin != null) {
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 4, 0));
            TidalClientData.clearSpin();
        }
        super.removed();
    }

    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        computeLayout();
        normalizeCurrentPage();
        lastScreenMouseX = mouseX;
        lastScreenMouseY = mouseY;
        lastMouseX = toLogicalX(mouseX);
        lastMouseY = toLogicalY(mouseY);
        hoveredCardIndex = getCardIndex(lastMouseX, lastMouseY);
        hoveredItemCardIndex = getItemHoverCardIndex(lastMouseX, lastMouseY);
        graphics.fill(0, 0, this.width, this.height, SCRIM);
        graphics.pose().pushPose();
        graphics.pose().translate(panelRenderX, panelRenderY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        renderFrame(graphics);
        renderHeaderBar(graphics);
        List<OpenScreenPayload.CardPayload> cards = TidalClientData.getCards();
        for (int i = 0; i < CARD_COUNT; i++) {
            int globalIndex = getPageStartIndex() + i;
            int[] bounds = getCardBounds(globalIndex);
            OpenScreenPayload.CardPayload card = globalIndex < cards.size() ? cards.get(globalIndex) : null;
            renderCard(graphics, globalIndex, card, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        renderBatchObserveBar(graphics);
        renderPageControls(graphics);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!isModalDialogOpen() && TidalClientData.getSpin() == null) {
            if (hoveredItemCardIndex >= 0) {
                renderItemTooltip(graphics, mouseX, mouseY);
            } else if (!renderPreserveTooltip(graphics, mouseX, mouseY)
                    && !renderMainControlTooltip(graphics, mouseX, mouseY)) {
                renderIndependentSpinTooltip(graphics, mouseX, mouseY);
            }
        }
        renderSpinOverlay(graphics);
        renderObservationDraw(graphics);
        graphics.pose().pushPose();
        graphics.pose().translate(panelRenderX, panelRenderY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        renderBatchConfirmDialog(graphics);
        renderSpinEntryConfirmDialog(graphics);
        graphics.pose().popPose();
    }

    private void computeLayout() {
        compactGuiLayout = false;
        panelWidth = DESIGN_PANEL_WIDTH;
        panelHeight = DESIGN_PANEL_HEIGHT;
        float availableWidth = Math.max(1, this.width - PANEL_MARGIN_X * 2);
        float availableHeight = Math.max(1, this.height - PANEL_MARGIN_Y * 2);
        layoutScale = Math.max(0.1F, Math.min(availableWidth / panelWidth, availableHeight / panelHeight));
        int scaledPanelWidth = Math.round(panelWidth * layoutScale);
        int scaledPanelHeight = Math.round(panelHeight * layoutScale);
        panelRenderX = Math.max(PANEL_MARGIN_X, (this.width - scaledPanelWidth) / 2);
        panelRenderY = Math.max(PANEL_MARGIN_Y, (this.height - scaledPanelHeight) / 2);
        panelX = 0;
        panelY = 0;
        int effectivePadding = PANEL_INNER_PADDING;
        int effectiveHeaderHeight = HEADER_HEIGHT;
        int effectiveGapX = CARD_GAP_X;
        int effectiveGapY = CARD_GAP_Y;
        int gridWidth = panelWidth - effectivePadding * 2;
        int gridHeight = panelHeight - effectiveHeaderHeight - effectivePadding * 2 - BOTTOM_ACTION_BAR_HEIGHT - 8;
        cardWidth = CARD_DESIGN_WIDTH;
        cardHeight = CARD_DESIGN_HEIGHT;
        int usedGridWidth = cardWidth * CARD_COLUMNS + effectiveGapX * (CARD_COLUMNS - 1);
        int usedGridHeight = cardHeight * CARD_ROWS + effectiveGapY * (CARD_ROWS - 1);
        gridStartX = panelX + effectivePadding + Math.max(0, (gridWidth - usedGridWidth) / 2);
        gridStartY = panelY + effectiveHeaderHeight + effectivePadding + Math.max(0, (gridHeight - usedGridHeight) / 2);
    }

    private void renderFrame(GuiGraphics graphics) {
        blitVerticalThreeSlice(graphics, PANEL_TEXTURE, panelX, panelY, panelWidth, panelHeight,
                DESIGN_PANEL_WIDTH, DESIGN_PANEL_TEXTURE_HEIGHT, 60, 16);
    }

    private void renderHeaderBar(GuiGraphics graphics) {
        int headerX = panelX + 24;
        int headerY = panelY + 23;
        int headerW = panelWidth - 48;
        String count = Component.translatable(
                "screen.trs.opened_count",
                getOpenedCount(),
                getTotalCardCount()
        ).getString();
        int countX = headerX + headerW - font.width(count);
        int drawX = countX - DRAW_TOGGLE_WIDTH - DRAW_TOGGLE_GAP;
        int historyX = drawX - HISTORY_BUTTON_WIDTH - HISTORY_BUTTON_GAP;
        int tipMaxWidth = Math.max(80, historyX - headerX - 8);
        Component headerTip = getHeaderTip();
        String tip = trimToWidth(Component.translatable("screen.trs.header_prefix", headerTip.getString()).getString(), tipMaxWidth);
        graphics.drawString(font, tip, headerX, headerY, -1582667, false);
        renderHistoryButton(graphics, historyX, headerY - 4);
        renderDrawToggle(graphics, drawX, headerY - 4);
        graphics.drawString(font, count, countX, headerY, -4677789, false);
    }

    private void renderHistoryButton(GuiGraphics graphics, int x, int y) {
        boolean hovered = isMouseOver(lastMouseX, lastMouseY, x, y, HISTORY_BUTTON_WIDTH, DRAW_TOGGLE_HEIGHT);
        drawButton(graphics, x, y, HISTORY_BUTTON_WIDTH, DRAW_TOGGLE_HEIGHT, GOLD_ACCENT, "", hovered, isAnyAnimating());
        graphics.renderItem(new ItemStack(Items.WRITABLE_BOOK), x + 3, y);
    }

    private void renderDrawToggle(GuiGraphics graphics, int x, int y) {
        int color = localObserveDrawEnabled ? SUCCESS_BUTTON : GRAY_BUTTON;
        boolean hovered = isMouseOver(lastMouseX, lastMouseY, x, y, DRAW_TOGGLE_WIDTH, DRAW_TOGGLE_HEIGHT);
        drawButton(graphics, x, y, DRAW_TOGGLE_WIDTH, DRAW_TOGGLE_HEIGHT, color,
                localObserveDrawEnabled ? tr("screen.trs.draw_toggle_on") : tr("screen.trs.draw_toggle_off"), hovered, false);
    }

    private void renderBatchObserveBar(GuiGraphics graphics) {
        normalizeBatchLevelSelection();
        int[] left = getBatchPrevRect();
        int[] level = getBatchLevelRect();
        int[] right = getBatchNextRect();
        int[] action = getBatchObserveRect();
        int barY = getBatchBarY();
        int centerY = barY + 22;
        int remaining = getRemainingGrayCardCount();
        boolean disabled = remaining <= 0 || isAnyAnimating();
        boolean hideLevelSelector = TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode();
        // 分割线（卡牌与独立转盘之间）
        graphics.fill(panelX + 26, barY - 2, panelX + panelWidth - 26, barY - 1, 870896538);
        renderIndependentSpinBar(graphics, barY);

        if (!hideLevelSelector) {
            drawButton(graphics, left[0], left[1], left[2], left[3], GRAY_BUTTON, "<",
                    isMouseOver(lastMouseX, lastMouseY, left[0], left[1], left[2], left[3]), false);
            drawButton(graphics, level[0], level[1], level[2], level[3], GOLD_ACCENT, getBatchDisplayLevel(), false, false);
            drawButton(graphics, right[0], right[1], right[2], right[3], GRAY_BUTTON, ">",
                    isMouseOver(lastMouseX, lastMouseY, right[0], right[1], right[2], right[3]), false);
        }
        drawButton(graphics, action[0], action[1], action[2], action[3], disabled ? GRAY_BUTTON : SUCCESS_BUTTON,
                tr("screen.trs.batch_observe_all"),
                isMouseOver(lastMouseX, lastMouseY, action[0], action[1], action[2], action[3]), disabled);
        String remainText = Component.translatable("screen.trs.batch_remaining", remaining).getString();
        graphics.drawString(font, remainText, action[0] + action[2] + 10, centerY - 4, -4677789, false);
    }

    // ===== 独立转盘模式的底栏 UI 渲染 =====
// 三个模式按钮 + 潮气进度条
    private void renderIndependentSpinBar(GuiGraphics graphics, int barY) {
        if (!TidalSpinConfig.enabled()) {
            return;
        }
        int value = TidalClientData.getTideValue();
        int max = Math.max(1, TidalSpinConfig.maxTideValue());
        int x = panelX + 34;
        int y = getIndependentSpinBarY();
        int w = 134;
        int filled = Math.max(0, Math.min(w, (int) Math.round(w * ((double) value / max))));

        graphics.fill(x - 5, y - 3, x + w + 5, y - 2, 1156109210);
        graphics.drawString(font, Component.translatable("screen.trs.spin.progress", value, max).getString(), x, y + 2, -1582667, false);
        graphics.fill(x, y + 14, x + w, y + 17, -14342096);
        graphics.fill(x, y + 14, x + filled, y + 17, GOLD_ACCENT);

        for (int mode = 1; mode <= 3; mode++) {
            int[] rect = getSpinModeRect(mode);
            boolean disabled = !TidalSpinConfig.canStartMode(mode, value) || isAnyAnimating();
            int color = disabled ? GRAY_BUTTON : mode == 3 ? DANGER_BUTTON : mode == 2 ? GOLD_ACCENT : SUCCESS_BUTTON;
            drawButton(graphics, rect[0], rect[1], rect[2], rect[3], color, spinModeShortName(mode),
                    isMouseOver(lastMouseX, lastMouseY, rect[0], rect[1], rect[2], rect[3]), disabled);
        }
    }

    // ===== 独立转盘详细说明 Tooltip =====
    private void renderIndependentSpinTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!TidalSpinConfig.enabled()) {
            return;
        }
        for (int mode = 1; mode <= 3; mode++) {
            int[] rect = getSpinModeRect(mode);
            if (isMouseOver(lastMouseX, lastMouseY, rect[0], rect[1], rect[2], rect[3])) {
                graphics.renderComponentTooltip(font, getSpinModeTooltip(mode), mouseX, mouseY);
                return;
            }
        }
    }

    // ===== 独立转盘 Tooltip 构建 =====
// 标题、模式说明、消耗、最高奖励等级；潮气不足时附加差额提示
    private List<Component> getSpinModeTooltip(int mode) {
        int current = TidalClientData.getTideValue();
        int required = TidalSpinConfig.modeRequiredTideValue(mode);
        int maxReward = 0;
        for (int hand = 1; hand <= 6; hand++) {
            int reward = TidalSpinConfig.rewardLevel(mode, hand);
            if (reward > 0) {
                maxReward = Math.max(maxReward, reward);
            }
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(spinModeShortName(mode)));
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.summary." + Math.max(1, Math.min(3, mode))));
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.cost", TidalSpinConfig.modeCost(mode)));
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.reward_max", ROMAN_LEVELS[Math.max(0, maxReward - 1)]));
        if (current < required) {
            lines.add(Component.translatable("screen.trs.spin.mode_tooltip.missing", required - current));
        }
        return lines;
    }

    private void renderBatchConfirmDialog(GuiGraphics graphics) {
        if (!batchConfirmOpen) {
            return;
        }
        int w = 190;
        int h = 72;
        int x = panelX + (panelWidth - w) / 2;
        int y = panelY + (panelHeight - h) / 2;
        int[] yes = getBatchConfirmYesRect();
        int[] no = getBatchConfirmNoRect();
        // Modal scrim and box, drawn above the card contents.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, MODAL_Z);
        graphics.fill(0, 0, panelWidth, panelHeight, -1207959552);
        graphics.fill(x, y, x + w, y + h, -16053488);
        drawOutline(graphics, x, y, w, h, GOLD_ACCENT);
        drawCenteredText(graphics, tr("screen.trs.batch_confirm"), x + w / 2, y + 16, TEXT_GLOW, false);
        drawButton(graphics, yes[0], yes[1], yes[2], yes[3], SUCCESS_BUTTON, tr("screen.trs.button_yes"),
                isMouseOver(lastMouseX, lastMouseY, yes[0], yes[1], yes[2], yes[3]), false);
        drawButton(graphics, no[0], no[1], no[2], no[3], DANGER_BUTTON, tr("screen.trs.button_no"),
                isMouseOver(lastMouseX, lastMouseY, no[0], no[1], no[2], no[3]), false);
        graphics.pose().popPose();
    }

}

/*
 * Client screen that draws a paged six-by-two grid of cards from TidalClientData and turns clicks
 * into InteractCardPayload, TidalSpinActionPayload and HistoryActionPayload packets for the
 * server. Every render call first recomputes a scaled layout and converts the mouse into logical
 * panel units. It then draws the cards, tracking each index's previous state to play flip
 * animations, and layers the spin overlay, the observation draw overlay and the confirm dialogs
 * above them. Server replies arrive through receiveActionResult, startObservationDraw and
 * receiveSpinPayload, which queue draw animations or swap in new spin state. Input handlers check
 * the spin session and open dialogs before the grid, so those take clicks and keys first.
 */
package com.calbedor.client;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.data.PlayerInventoryAccess;
import com.calbedor.network.HistoryActionPayload;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalActionResultPayload;
import com.calbedor.network.TidalSpinActionPayload;
import com.calbedor.network.TidalSpinPayload;
import com.calbedor.registry.ModItems;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Most fields are layout, hover, dialog and animation state owned by one instance and rebuilt or
 * cleared through init, render and the input handlers. localObserveDrawEnabled is the only mutable
 * static, so the draw-animation toggle carries over when a new TidalScreen is opened in the same
 * client session.
 */
public class TidalScreen extends Screen {
    private static final int CARD_COLUMNS = 6;
    private static final int CARD_ROWS = 2;
    /**
     * Cards on one page, equal to CARD_COLUMNS times CARD_ROWS (6 x 2). Paging, getCardBounds and
     * the render loop all step by this value, so a different grid shape needs all three constants
     * changed together.
     */
    private static final int CARD_COUNT = 12;
    /**
     * Length of the per-card animation arrays below, nine pages of twelve. The draw start, finish
     * and flush paths ignore any index at or beyond min(this, total card count).
     */
    private static final int MAX_CARD_COUNT = 108;
    private static final int PANEL_MARGIN_X = 14;
    private static final int PANEL_MARGIN_Y = 18;
    private static final int PANEL_INNER_PADDING = 12;
    private static final int HEADER_HEIGHT = 34;
    /**
     * Logical design size of the panel. computeLayout scales this whole 640 by 370 box to fit the
     * window, and every rect helper works in these unscaled units.
     */
    private static final int DESIGN_PANEL_WIDTH = 640;
    /**
     * Pixel height of the panel texture itself. renderFrame keeps its top 60 and bottom 16 rows at
     * natural size and stretches the 224-row middle band, so the 300-row image fills the 370-unit
     * panel.
     */
    private static final int DESIGN_PANEL_TEXTURE_HEIGHT = 300;
    private static final int DESIGN_PANEL_HEIGHT = 370;
    /**
     * Height reserved at the bottom of the panel for the spin bar, the batch observe controls and
     * the page buttons. It is subtracted when centering the card grid, and getBatchBarY places the
     * bar from it.
     */
    private static final int BOTTOM_ACTION_BAR_HEIGHT = 44;
    private static final int CARD_GAP_X = 8;
    private static final int CARD_GAP_Y = 10;
    /**
     * Card size in logical units. renderCardShell always blits the card textures at exactly this
     * size, so the textures only line up with hover and hit boxes while cardWidth and cardHeight
     * equal these values.
     */
    private static final int CARD_DESIGN_WIDTH = 96;
    private static final int CARD_DESIGN_HEIGHT = 112;
    /**
     * Packed ARGB colours passed straight to fill and drawString. GOLD_ACCENT, SUCCESS_BUTTON and
     * DANGER_BUTTON also act as lookup keys in getButtonTexture, and PRESERVE_BUTTON triggers an
     * extra outline in drawButton, so editing one of those four values changes button textures as
     * well as tint.
     */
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
    /**
     * Number of item stacks in the observation draw strip. buildObservationDrawStrip pads the
     * sampled previews with copies of the revealed item until the list reaches this length.
     */
    private static final int DRAW_STRIP_COUNT = 78;
    /**
     * Strip position that holds the revealed item. renderObservationDraw moves the strip by this
     * index times the 64-unit spacing, so this slot comes to rest under the pointer when the
     * animation ends; at 62 of 78, fifteen items stay visible trailing after the result.
     */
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
    /**
     * Z offset applied to confirm dialogs and the settle box, so their fills and text sort above
     * item icons already drawn earlier in the same frame.
     */
    private static final float MODAL_Z = 3000.0F;
    /**
     * How long the stopped draw strip stays on screen, counted from the stop moment, before
     * finishObservationDraw applies the revealed card.
     */
    private static final long DRAW_RESULT_HOLD_MS = 2200L;
    /**
     * Length of one spin reel animation. isSpinAnimationActive ends the animation once this much
     * time has passed, and the reel and symbol helpers divide elapsed time by it to get progress.
     */
    private static final long SPIN_REFRESH_ANIM_MS = 1050L;
    private static final float DRAW_ITEM_SCALE = 1.5F;
    /**
     * Per-client toggle for the draw animation, flipped by the header button and kept across
     * screen instances because it is static. startObservationDraw skips the animation when either
     * this or the TrsSetConfig observe draw flag is off.
     */
    private static boolean localObserveDrawEnabled = true;
    /**
     * Level labels indexed by level minus one. Callers clamp or range-check the index first, and
     * getBatchDisplayLevel falls back to a question mark outside levels 1 to 5.
     */
    private static final String[] ROMAN_LEVELS = {"I", "II", "III", "IV", "V"};
    /**
     * Number of spin hand results. spinResultName treats any spinResult outside 0 to 6 as a plain
     * finished label, and spinHandName clamps into the same range.
     */
    private static final int SPIN_HAND_COUNT = 7;
    /**
     * Modulus for orb operation ids. Tooltip keys and names use floorMod with it, so an op outside
     * 0 to 4 still maps onto one of five translation keys.
     */
    private static final int SPIN_ORB_COUNT = 5;
    private static final int SPIN_OVERLAY_WIDTH = 560;
    private static final int SPIN_OVERLAY_HEIGHT = 420;
    /**
     * Phase count used to wrap the moon phase with floorMod before picking a texture cell, a name
     * or a buff tooltip.
     */
    private static final int MOON_PHASE_COUNT = 8;
    /**
     * Item shown for each spin symbol index. renderSpinSymbolIcon wraps indices with floorMod over
     * this array, and spinSymbolCount caps the configured symbol count at its length of seven, so
     * more symbols need more entries here.
     */
    private static final ResourceLocation[] SPIN_SYMBOL_ITEMS = {ResourceLocation.fromNamespaceAndPath("minecraft",
            "clock"), ResourceLocation.fromNamespaceAndPath("minecraft", "nether_star"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "nautilus_shell"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "trial_key"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "sea_lantern"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "tropical_fish"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "heart_of_the_sea")};
    /**
     * Item rendered as the pointer above the draw strip; renderTrialKeyPointer draws a thin bar
     * instead if the registry lookup gives an empty stack.
     */
    private static final ResourceLocation TRIAL_KEY_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "trial_key");
    /**
     * Item spun above the draw strip by renderDrawSpinner, which draws nothing when the lookup
     * gives an empty stack.
     */
    private static final ResourceLocation NAUTILUS_SHELL_ID = ResourceLocation.fromNamespaceAndPath("minecraft",
            "nautilus_shell");
    /**
     * Moon atlas laid out as four 16-pixel cells across and two down in a 64 by 32 image;
     * renderMoonPhaseIcon picks the cell from the phase.
     */
    private static final ResourceLocation MOON_PHASES_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/environment/moon_phases.png");
    /**
     * Module textures resolve to trs:textures/<path>.png through the texture helper at the bottom
     * of the class.
     */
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
    /**
     * One chip texture per level, indexed by level minus one; drawLevelChip clamps the index, so
     * levels above five reuse the last chip.
     */
    private static final ResourceLocation[] CHIP_TEXTURES = {texture("gui/level_chip_1"), texture("gui/level_chip_2"),
            texture("gui/level_chip_3"), texture("gui/level_chip_4"), texture("gui/level_chip_5")};
    private static final ResourceLocation SPIN_BACKGROUND_CLEAN_TEXTURE = texture("gui/spin_background_clean");
    /**
     * Panel origin in logical units. computeLayout sets both to 0 because drawing happens inside a
     * pose already translated to panelRenderX and panelRenderY.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Top-left of the scaled panel in screen pixels, used both for the pose translation and by
     * toLogicalX and toLogicalY to map the mouse back into logical units.
     */
    private int panelRenderX;
    private int panelRenderY;
    private int cardWidth;
    private int cardHeight;
    private int gridStartX;
    private int gridStartY;
    /**
     * Screen pixels per logical unit. computeLayout floors it at 0.1 but does not cap it at 1, so
     * the panel grows on large windows, unlike the overlays.
     */
    private float layoutScale = 1.0F;
    private boolean compactGuiLayout;
    /**
     * Mouse position in logical panel units, refreshed at the start of each render and used by
     * hover checks drawn inside the panel transform.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Raw screen mouse position, needed by the header button tooltips and by the spin overlay,
     * whose rects are not in panel units.
     */
    private int lastScreenMouseX;
    private int lastScreenMouseY;
    /**
     * Card under the mouse on the current page, or -1. init clears it so an index from an earlier
     * layout is not reused.
     */
    private int hoveredCardIndex = -1;
    /**
     * Card whose item icon is under the mouse, or -1. While it matches a card, that card's hover
     * tint is suppressed and the item tooltip takes priority over every other tooltip.
     */
    private int hoveredItemCardIndex = -1;
    /**
     * Index of the revealed card whose buy menu is expanded, or -1. renderCard resets it when that
     * card leaves state 1, and page turns, dialogs and draws also close it.
     */
    private int openMenuIndex = -1;
    /**
     * Short-lived header message; getHeaderTip shows it until transientHeaderTipUntilMs and then
     * drops it.
     */
    private Component transientHeaderTip;
    private long transientHeaderTipUntilMs;
    /**
     * Start time of a running flip per card index, 0 when none. isAnyAnimating scans every slot,
     * so a flip on another page still blocks input until it ends.
     */
    private final long[] flipStartTime = new long[MAX_CARD_COUNT];
    /**
     * Card state seen on the previous render for each index; a difference between this and the
     * current state is what starts a flip.
     */
    private final int[] lastState = new int[MAX_CARD_COUNT];
    /**
     * States shown before and after the card's midpoint during a flip, captured when the flip
     * starts.
     */
    private final int[] flipFromState = new int[MAX_CARD_COUNT];
    private final int[] flipToState = new int[MAX_CARD_COUNT];
    /**
     * Card index of the active observation draw, or -1; together with pendingDrawReveal it decides
     * whether a draw is running.
     */
    private int drawCardIndex = -1;
    /**
     * Draw timing: start time, the moment the strip stopped (0 until then), and the previous frame
     * time used to cap spinner motion per frame.
     */
    private long drawStartTime;
    private long drawFinishedAtMs;
    private long drawLastFrameMs;
    /**
     * Last strip slot that produced a tick sound. Integer.MIN_VALUE means no frame has been
     * counted yet, so the first frame records a slot without playing.
     */
    private int drawLastSoundSlot = Integer.MIN_VALUE;
    private float drawSpinnerAngle;
    /**
     * Card data that the running draw applies to TidalClientData when it finishes, is skipped with
     * the space key, or is flushed on close.
     */
    private OpenScreenPayload.CardPayload pendingDrawReveal;
    private final List<ItemStack> drawStrip = new ArrayList<>(DRAW_STRIP_COUNT);
    /**
     * Draws requested while one is already running; each starts in arrival order when the one
     * before it finishes.
     */
    private final ArrayDeque<PendingObservationDraw> pendingDrawQueue = new ArrayDeque<>();
    /**
     * Position within TrsSetConfig.getVisibleLevelSlots of the level chosen for batch observe, not
     * the level number itself.
     */
    private int batchLevelDisplayIndex;
    /**
     * Zero-based page. normalizeCurrentPage clamps it on every access, so it stays valid if the
     * card list shrinks.
     */
    private int currentPage;
    private boolean batchConfirmOpen;
    /**
     * Card index whose spin entry dialog is open, or -1; while set, clicks and the header tip are
     * taken by that dialog.
     */
    private int spinEntryConfirmIndex = -1;
    /**
     * Orb sector chosen as the copy source after clicking an op-4 orb, or -1; the next orb click
     * uses it to build a mirror action.
     */
    private int spinMirrorSlot = -1;
    private boolean spinSettleConfirmOpen;
    /**
     * Set by preserveStateForSubscreenReturn so the next init keeps the open menu and animation
     * baseline instead of resetting them.
     */
    private boolean preserveStateOnNextInit;
    /**
     * Spin states being animated between. spinAnimTo non-null with a positive start time means a
     * reel animation is running.
     */
    private TidalSpinPayload spinAnimFrom;
    private TidalSpinPayload spinAnimTo;
    private long spinAnimStartMs;
    /**
     * Reel step that last produced a tick sound, shared by all five slots so one step plays a
     * single tick.
     */
    private int spinLastTickStep = -1;
    /**
     * Per-slot flag for whether that reel animates in the current spin refresh.
     */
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
        // init runs again when the window is resized or this screen is set again. Coming back from
        // a subscreen only clears the hover indices, so an expanded menu and running flips
        // survive.
        if (preserveStateOnNextInit) {
            preserveStateOnNextInit = false;
            hoveredCardIndex = -1;
            hoveredItemCardIndex = -1;
            return;
        }
        // Copying current states into the baseline stops cards that changed while the screen was
        // closed from replaying a flip when it opens.
        syncAnimationBaseline();
        hoveredCardIndex = -1;
        hoveredItemCardIndex = -1;
        openMenuIndex = -1;
    }

    /**
     * Only indexes below both MAX_CARD_COUNT and the card list size are reset; higher slots keep
     * whatever they held before.
     */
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
        // Returning false keeps the game running behind the screen instead of pausing it in single
        // player.
        return false;
    }

    @Override
    public void removed() {
        // Leaving the screen by any route, including being replaced by another screen, sends a
        // settle action for an active spin session and clears it locally, so the client never
        // keeps a spin without this screen.
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin != null) {
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_SETTLE, 0));
            TidalClientData.clearSpin();
        }
        super.removed();
    }

    /**
     * Empty body, so no blur pass is drawn; render darkens the world with its own SCRIM fill
     * instead.
     */
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout must be recomputed first because the mouse conversion and every rect helper read
        // panelRenderX, panelRenderY and layoutScale.
        computeLayout();
        normalizeCurrentPage();
        lastScreenMouseX = mouseX;
        lastScreenMouseY = mouseY;
        // Hover tests inside the panel use logical coordinates; the raw values stay available for
        // the header buttons and overlays, which work in screen or overlay space.
        lastMouseX = toLogicalX(mouseX);
        lastMouseY = toLogicalY(mouseY);
        hoveredCardIndex = getCardIndex(lastMouseX, lastMouseY);
        hoveredItemCardIndex = getItemHoverCardIndex(lastMouseX, lastMouseY);
        graphics.fill(0, 0, this.width, this.height, SCRIM);
        // Inside this pose one unit equals one design pixel, so cards, bars and labels are
        // positioned against the 640 by 370 layout regardless of window size.
        graphics.pose().pushPose();
        graphics.pose().translate(panelRenderX, panelRenderY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        renderFrame(graphics);
        renderHeaderBar(graphics);
        List<OpenScreenPayload.CardPayload> cards = TidalClientData.getCards();
        // All twelve slots of the page are drawn even past the end of the card list; missing cards
        // render as idle gray cards from a null payload.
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
        // Tooltips only appear when no dialog and no spin session is open. The item tooltip wins,
        // then the preserve button, then the header and bar controls, then the spin mode buttons;
        // each helper returns whether it drew, stopping the chain.
        if (!isModalDialogOpen() && TidalClientData.getSpin() == null) {
            if (hoveredItemCardIndex >= 0) {
                renderItemTooltip(graphics, mouseX, mouseY);
            } else if (!renderPreserveTooltip(graphics, mouseX, mouseY)
                    && !renderMainControlTooltip(graphics, mouseX, mouseY)) {
                renderIndependentSpinTooltip(graphics, mouseX, mouseY);
            }
        }
        // Overlays set up their own screen-space transforms, so they are drawn after the panel
        // pose has been popped.
        renderSpinOverlay(graphics);
        renderObservationDraw(graphics);
        // Dialog rects are in logical panel units, so the panel transform is pushed again before
        // drawing them on top of the overlays.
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
        // Scale fits the design panel into the window minus margins using the tighter axis.
        // Example: a 480 by 270 window leaves 452 by 234, giving min(0.706, 0.632) = 0.632, so the
        // panel is 405 by 234 and is placed at x 37, y 18.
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
        // With the design constants the grid fills the 616-unit width exactly (six 96-wide cards
        // plus five 8-unit gaps), so gridStartX is 12; vertically 260 units are free for 234 used,
        // so gridStartY is 34 + 12 + 13 = 59.
        int gridWidth = panelWidth - effectivePadding * 2;
        int gridHeight = panelHeight - effectiveHeaderHeight - effectivePadding * 2 - BOTTOM_ACTION_BAR_HEIGHT - 8;
        cardWidth = CARD_DESIGN_WIDTH;
        cardHeight = CARD_DESIGN_HEIGHT;
        int usedGridWidth = cardWidth * CARD_COLUMNS + effectiveGapX * (CARD_COLUMNS - 1);
        int usedGridHeight = cardHeight * CARD_ROWS + effectiveGapY * (CARD_ROWS - 1);
        gridStartX = panelX + effectivePadding + Math.max(0, (gridWidth - usedGridWidth) / 2);
        gridStartY = panelY + effectiveHeaderHeight + effectivePadding + Math.max(0, (gridHeight - usedGridHeight) / 2);
    }

    /**
     * The panel is drawn at logical size; scaling to the window comes from the pose set up in
     * render.
     */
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
        // Header items are placed right to left from the count text: the draw toggle sits 12 units
        // left of it, the history button 6 further left, and the tip gets the remaining width but
        // never less than 80 units. getDrawToggleRect repeats this arithmetic for hit tests, so
        // both must change together.
        int countX = headerX + headerW - font.width(count);
        int drawX = countX - DRAW_TOGGLE_WIDTH - DRAW_TOGGLE_GAP;
        int historyX = drawX - HISTORY_BUTTON_WIDTH - HISTORY_BUTTON_GAP;
        int tipMaxWidth = Math.max(80, historyX - headerX - 8);
        Component headerTip = getHeaderTip();
        String tip = trimToWidth(Component.translatable("screen.trs.header_prefix", headerTip.getString()).getString(), tipMaxWidth);
        graphics.drawString(font, tip, headerX, headerY, -1582667, false);
        // Buttons sit 4 units above the text line, which is the panelY + 19 that getDrawToggleRect
        // uses for the hit box.
        renderHistoryButton(graphics, historyX, headerY - 4);
        renderDrawToggle(graphics, drawX, headerY - 4);
        graphics.drawString(font, count, countX, headerY, -4677789, false);
    }

    private void renderHistoryButton(GuiGraphics graphics, int x, int y) {
        boolean hovered = isMouseOver(lastMouseX, lastMouseY, x, y, HISTORY_BUTTON_WIDTH, DRAW_TOGGLE_HEIGHT);
        // The history button text is muted while any animation runs, matching mouseClicked, which
        // skips the history request then.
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
        // Rects come from the shared getters, so drawing, tooltips and clicks all agree on the
        // positions.
        int[] left = getBatchPrevRect();
        int[] level = getBatchLevelRect();
        int[] right = getBatchNextRect();
        int[] action = getBatchObserveRect();
        int barY = getBatchBarY();
        int centerY = barY + 22;
        // Counts only gray cards on the current page, the same set a batch request starts from.
        int remaining = getRemainingGrayCardCount();
        boolean disabled = remaining <= 0 || isAnyAnimating();
        // In random-single or blind observe modes the player does not choose the level, so the
        // arrows and level label are hidden and their clicks and tooltips are skipped.
        boolean hideLevelSelector = TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode();
        // 分割线（卡牌与独立转盘之间）
        graphics.fill(panelX + 26, barY - 2, panelX + panelWidth - 26, barY - 1, 870896538);
        // The spin bar shares the bottom strip and is drawn before the batch controls.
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
        // The maximum is floored at 1, so a zero or negative configured maximum cannot divide by
        // zero.
        int max = Math.max(1, TidalSpinConfig.maxTideValue());
        int x = panelX + 34;
        int y = getIndependentSpinBarY();
        int w = 134;
        // Fill width is proportional and clamped to the bar; tide 30 of max 60 fills 67 of 134
        // units, and a value above the maximum fills the whole bar.
        int filled = Math.max(0, Math.min(w, (int) Math.round(w * ((double) value / max))));

        graphics.fill(x - 5, y - 3, x + w + 5, y - 2, 1156109210);
        graphics.drawString(font, Component.translatable("screen.trs.spin.progress", value, max).getString(), x, y + 2, -1582667, false);
        graphics.fill(x, y + 14, x + w, y + 17, -14342096);
        graphics.fill(x, y + 14, x + filled, y + 17, GOLD_ACCENT);

        for (int mode = 1; mode <= 3; mode++) {
            int[] rect = getSpinModeRect(mode);
            // Each of the three mode buttons is greyed when the current tide value cannot start
            // that mode or an animation is running; handleBatchBarClick checks canStartMode again
            // on click.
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
        // Only the first hovered mode button shows its tooltip.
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
        // Highest reward level across hands 1 to 6 for this mode; if none is positive, the index
        // max(0, -1) shows the first roman numeral.
        int maxReward = 0;
        for (int hand = 1; hand <= 6; hand++) {
            int reward = TidalSpinConfig.rewardLevel(mode, hand);
            if (reward > 0) {
                maxReward = Math.max(maxReward, reward);
            }
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(spinModeShortName(mode)));
        // The summary key suffix is clamped to 1..3, so an unexpected mode still resolves to a
        // defined line.
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.summary." + Math.max(1, Math.min(3, mode))));
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.cost", TidalSpinConfig.modeCost(mode)));
        lines.add(Component.translatable("screen.trs.spin.mode_tooltip.reward_max", ROMAN_LEVELS[Math.max(0, maxReward - 1)]));
        // The shortfall line only appears when the current tide is below the mode's requirement;
        // holding 12 against 20 required shows 8.
        if (current < required) {
            lines.add(Component.translatable("screen.trs.spin.mode_tooltip.missing", required - current));
        }
        return lines;
    }

    private void renderBatchConfirmDialog(GuiGraphics graphics) {
        if (!batchConfirmOpen) {
            return;
        }
        // The 190 by 72 box is centered on the panel at (225, 149); getBatchConfirmYesRect and
        // getBatchConfirmNoRect assume the same size, so the three must change together.
        int w = 190;
        int h = 72;
        int x = panelX + (panelWidth - w) / 2;
        int y = panelY + (panelHeight - h) / 2;
        int[] yes = getBatchConfirmYesRect();
        int[] no = getBatchConfirmNoRect();
        // Modal scrim and box, drawn above the card contents.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, MODAL_Z);
        // The scrim covers the whole panel so the grid behind reads as inactive while mouseClicked
        // gives every click to the dialog.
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

    private void renderPageControls(GuiGraphics graphics) {
        int pageCount = getPageCount();
        if (pageCount <= 1) {
            return;
        }

        int[] prev = getPagePrevRect();
        int[] next = getPageNextRect();
        int[] label = getPageLabelRect();
        // Arrow buttons grey out at the first and last page and during animations;
        // handlePageControlClick only moves the page when the bound allows.
        boolean prevDisabled = currentPage <= 0 || isAnyAnimating();
        boolean nextDisabled = currentPage >= pageCount - 1 || isAnyAnimating();
        drawButton(graphics, prev[0], prev[1], prev[2], prev[3], prevDisabled ? GRAY_BUTTON : GOLD_ACCENT, "<", isMouseOver(lastMouseX, lastMouseY, prev[0], prev[1], prev[2], prev[3]), prevDisabled);
        // The label shows the one-based page, so currentPage 0 of 3 pages reads 1/3.
        graphics.drawCenteredString(font, (currentPage + 1) + "/" + pageCount, label[0] + label[2] / 2, label[1] + 5, -1582667);
        drawButton(graphics, next[0], next[1], next[2], next[3], nextDisabled ? GRAY_BUTTON : GOLD_ACCENT, ">", isMouseOver(lastMouseX, lastMouseY, next[0], next[1], next[2], next[3]), nextDisabled);
    }

    private void renderSpinEntryConfirmDialog(GuiGraphics graphics) {
        if (spinEntryConfirmIndex < 0) {
            return;
        }
        // The 260 by 128 box is centered at (190, 121); the yes and no rect helpers hard-code the
        // same size.
        int w = 260;
        int h = 128;
        int x = panelX + (panelWidth - w) / 2;
        int y = panelY + (panelHeight - h) / 2;
        int[] yes = getSpinEntryConfirmYesRect();
        int[] no = getSpinEntryConfirmNoRect();

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, MODAL_Z);
        graphics.fill(0, 0, panelWidth, panelHeight, -1207959552);
        graphics.fill(x, y, x + w, y + h, -16053488);
        drawOutline(graphics, x, y, w, h, GOLD_ACCENT);
        drawCenteredText(graphics, tr("screen.trs.spin.entry_confirm_title"), x + w / 2, y + 14, TEXT_GLOW, false);
        List<Component> lines = getSpinEntryConfirmLines(spinEntryConfirmIndex);
        // At most five description lines fit above the buttons at 11-unit spacing.
        for (int i = 0; i < lines.size() && i < 5; i++) {
            drawCenteredText(graphics, lines.get(i).getString(), x + w / 2, y + 31 + i * 11, -2701668, false);
        }
        drawButton(graphics, yes[0], yes[1], yes[2], yes[3], SUCCESS_BUTTON, tr("screen.trs.button_yes"), isMouseOver(lastMouseX, lastMouseY, yes[0], yes[1], yes[2], yes[3]), false);
        drawButton(graphics, no[0], no[1], no[2], no[3], DANGER_BUTTON, tr("screen.trs.button_no"), isMouseOver(lastMouseX, lastMouseY, no[0], no[1], no[2], no[3]), false);
        graphics.pose().popPose();
    }

    private List<Component> getSpinEntryConfirmLines(int cardIndex) {
        List<Component> lines = new ArrayList<>();
        OpenScreenPayload.CardPayload card = TidalClientData.getCard(cardIndex);
        // With no card or no revealed level only the description line is shown; a level lookup
        // that throws falls back the same way.
        if (card == null || card.revealedLevel() <= 0) {
            lines.add(Component.translatable("screen.trs.spin.entry_confirm_desc"));
            return lines;
        }
        TidalLevelsConfig.LevelConfig level;
        try {
            level = TidalLevelsConfig.getLevel(card.revealedLevel());
        } catch (Exception ex) {
            lines.add(Component.translatable("screen.trs.spin.entry_confirm_desc"));
            return lines;
        }
        lines.add(Component.translatable("screen.trs.spin.entry_confirm_desc"));
        // The entry cost combines the level's observe cost with the card's buy price; see
        // clientSpinEntryCost.
        int entryCost = clientSpinEntryCost(level.observeCost, card.buyPrice());
        boolean creative = Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isCreative()
                && TidalSpinConfig.creativeFreeEntry();
        boolean hasVoucher = hasClientSpinVoucher();
        // Cost line priority: creative free entry, then fee disabled or a zero cost, then a spin
        // voucher in the inventory, then a single-currency price, then a price split across the
        // observe and redeem currencies.
        if (creative) {
            lines.add(Component.translatable("screen.trs.spin.entry_cost_creative"));
        } else if (!TidalSpinConfig.entryFeeEnabled() || entryCost <= 0) {
            lines.add(Component.translatable("screen.trs.spin.entry_cost_free"));
        } else if (hasVoucher) {
            lines.add(Component.translatable("screen.trs.spin.entry_cost_voucher", new ItemStack(ModItems.SPIN_VOUCHER.get()).getHoverName()));
        } else if (level.observeCurrency.equals(level.redeemCurrency)) {
            lines.add(Component.translatable("screen.trs.spin.entry_cost_one", itemName(level.observeCurrency), entryCost));
        } else {
            int[] split = clientSplitSpinEntryCost(level.observeCost, card.buyPrice(), entryCost);
            lines.add(Component.translatable("screen.trs.spin.entry_cost_two", itemName(level.observeCurrency), split[0], itemName(level.redeemCurrency), split[1]));
        }
        // This path ends with the level's plain observe cost as a reference point under whichever
        // cost line was chosen.
        lines.add(Component.translatable("screen.trs.spin.entry_baseline", itemName(level.observeCurrency), level.observeCost));
        return lines;
    }

    /**
     * Counts stacks matching the spin voucher item through PlayerInventoryAccess; no player means
     * no voucher.
     */
    private boolean hasClientSpinVoucher() {
        Player player = Minecraft.getInstance().player;
        return player != null && PlayerInventoryAccess.countMatching(player, stack -> stack.is(ModItems.SPIN_VOUCHER.get())) > 0;
    }

    /**
     * Geometric mean of the two costs, each floored at 1, times the configured multiplier, rounded
     * and floored at 1. Example: observe 4 and redeem 16 give sqrt(64) = 8; with a multiplier of
     * 1.5 the entry cost is 12.
     */
    private int clientSpinEntryCost(int observeCost, int redeemCost) {
        double base = Math.sqrt((double) Math.max(1, observeCost) * Math.max(1, redeemCost));
        return Math.max(1, (int) Math.round(base * TidalSpinConfig.entryCostMultiplier()));
    }

    /**
     * Splits entryCost in proportion to the observe cost, rounding the observe share down.
     * Example: costs 4 and 16 with entry 12 give floor(12 x 4 / 20) = 2 and 10. When the entry
     * exceeds 1, each side is bumped to at least 1: costs 1 and 100 with entry 10 give
     * floor(0.099) = 0, corrected to 1 and 9.
     */
    private int[] clientSplitSpinEntryCost(int observeCost, int redeemCost, int entryCost) {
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
        return new int[]{observeAmount, redeemAmount};
    }

    /**
     * Non-item currencies show the shared money label; item currencies show the default stack's
     * hover name.
     */
    private Component itemName(CurrencyRef currency) {
        if (!currency.isItem()) {
            return Component.translatable("currency.trs.vss_money");
        }
        return BuiltInRegistries.ITEM.get(currency.currencyId()).getDefaultInstance().getHoverName();
    }

    private Component getHeaderTip() {
        // Header text priority: an unexpired transient tip, the spin entry hint, the animating
        // hint, the expanded-menu hints, the first previewed gray card on this page, then the item
        // hover and default hints.
        if (transientHeaderTip != null && System.currentTimeMillis() < transientHeaderTipUntilMs) {
            return transientHeaderTip;
        }
        // Reaching here means the transient tip is missing or expired, so it is dropped.
        transientHeaderTip = null;

        if (spinEntryConfirmIndex >= 0) {
            return Component.translatable("screen.trs.spin.entry_confirm_hint");
        }
        if (isAnyAnimating()) {
            return Component.translatable("screen.trs.hint_animating");
        }
        if (openMenuIndex >= 0) {
            Component actionHint = getExpandedActionHeaderHint(openMenuIndex);
            if (actionHint != null) {
                return actionHint;
            }
            OpenScreenPayload.CardPayload card = TidalClientData.getCard(openMenuIndex);
            if (card != null && !card.itemTag().isEmpty() && card.state() == 1) {
                return getBuyHeaderHint(card);
            }
            return Component.translatable("screen.trs.hint_buy_menu");
        }
        // Only the first gray card with a preview level on the current page counts; a hovered yes
        // or no button gives its own hint, otherwise its cost hint is shown.
        for (int i = 0; i < TidalClientData.getCards().size(); i++) {
            OpenScreenPayload.CardPayload card = TidalClientData.getCards().get(i);
            if (!isOnCurrentPage(i) || card == null || card.state() != 0 || card.previewLevel() <= 0) {
                continue;
            }
            Component actionHint = getPreviewActionHeaderHint(i, card.previewLevel());
            if (actionHint != null) {
                return actionHint;
            }
            return getPreviewHeaderHint(card.previewLevel());
        }
        if (hoveredItemCardIndex >= 0) {
            return Component.translatable("screen.trs.hint_hover_item");
        }
        return Component.translatable("screen.trs.hint_default");
    }

    /**
     * Counts every card in the list, across all pages, whose state is above 0.
     */
    private int getOpenedCount() {
        int count = 0;
        for (OpenScreenPayload.CardPayload card : TidalClientData.getCards()) {
            if (card != null && card.state() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * At least one full page, so fewer than twelve cards still shows twelve slots, the rest blank.
     */
    private int getTotalCardCount() {
        return Math.max(CARD_COUNT, TidalClientData.getCards().size());
    }

    /**
     * Ceiling division: 13 cards give (13 + 11) / 12 = 2 pages and 12 give 1.
     */
    private int getPageCount() {
        return Math.max(1, (getTotalCardCount() + CARD_COUNT - 1) / CARD_COUNT);
    }

    private void normalizeCurrentPage() {
        currentPage = clamp(currentPage, 0, getPageCount() - 1);
    }

    /**
     * Normalizing here lets callers use the page start without clamping first.
     */
    private int getPageStartIndex() {
        normalizeCurrentPage();
        return currentPage * CARD_COUNT;
    }

    private boolean isOnCurrentPage(int cardIndex) {
        int start = getPageStartIndex();
        return cardIndex >= start && cardIndex < start + CARD_COUNT;
    }

    /**
     * The tip lasts 2200 ms from now; a later call replaces any tip still showing.
     */
    private void setTransientHeaderTip(Component tip) {
        transientHeaderTip = tip;
        transientHeaderTipUntilMs = System.currentTimeMillis() + 2200L;
    }

    public void receiveActionResult(TidalActionResultPayload payload) {
        // Result code 2 only shows the observe shortfall tip. A REDEEM_NOT_ENOUGH result reopens
        // the buy menu on that card if it is still revealed, then shows the purchase shortfall tip
        // with a low note; other results are ignored here.
        if (payload.result() == 2) {
            setTransientHeaderTip(Component.translatable("screen.trs.hint_not_enough_observe"));
            return;
        }
        if (payload.result() != TidalActionResultPayload.REDEEM_NOT_ENOUGH) {
            return;
        }
        OpenScreenPayload.CardPayload card = TidalClientData.getCard(payload.cardIndex());
        if (card != null && card.state() == 1) {
            openMenuIndex = payload.cardIndex();
        }
        setTransientHeaderTip(Component.translatable("screen.trs.hint_not_enough_buy"));
        playClientSound("minecraft:block.note_block.bass", 0.55F, 0.72F);
    }

    public void startObservationDraw(int index, OpenScreenPayload.CardPayload revealCard) {
        // Indexes outside the tracked range or a null reveal are dropped without any change.
        if (index < 0 || index >= Math.min(MAX_CARD_COUNT, getTotalCardCount()) || revealCard == null) {
            return;
        }
        // If either the config flag or the local toggle is off, the reveal is applied at once with
        // a page-turn sound and no animation.
        if (!TrsSetConfig.observeDrawEnabled() || !localObserveDrawEnabled) {
            TidalClientData.updateCard(index, revealCard);
            playClientSound("minecraft:item.book.page_turn", 0.85F, 1.0F);
            return;
        }
        // Draws queue so several reveals arriving together play one after another; a new draw only
        // starts immediately when none is running.
        pendingDrawQueue.addLast(new PendingObservationDraw(index, revealCard));
        if (!isObservationDrawActive()) {
            startNextObservationDraw();
        }
    }

    /**
     * Resets all draw timing so the new run starts from zero, and closes the buy menu and spin
     * entry dialog so no other interaction overlaps the animation.
     */
    private void startNextObservationDraw() {
        PendingObservationDraw next = pendingDrawQueue.pollFirst();
        if (next == null) {
            return;
        }
        drawCardIndex = next.index();
        pendingDrawReveal = next.card();
        drawStartTime = System.currentTimeMillis();
        drawFinishedAtMs = 0L;
        drawLastFrameMs = drawStartTime;
        drawLastSoundSlot = Integer.MIN_VALUE;
        drawSpinnerAngle = 0.0F;
        openMenuIndex = -1;
        spinEntryConfirmIndex = -1;
        // The strip is rebuilt for each draw because its filler is seeded per call and ends on
        // that draw's item.
        buildObservationDrawStrip(pendingDrawReveal);
        setTransientHeaderTip(Component.translatable("screen.trs.draw_spinning"));
        playClientSound("minecraft:block.amethyst_block.chime", 0.9F, 1.05F);
    }

    private void finishObservationDraw() {
        if (!isObservationDrawActive()) {
            return;
        }
        // State is cleared before applying the reveal, so isObservationDrawActive is already false
        // when startNextObservationDraw checks the queue.
        int index = drawCardIndex;
        OpenScreenPayload.CardPayload reveal = pendingDrawReveal;
        drawCardIndex = -1;
        drawStartTime = 0L;
        pendingDrawReveal = null;
        drawLastSoundSlot = Integer.MIN_VALUE;
        drawStrip.clear();
        // The reveal is applied only for an index still in range; either way the next queued draw
        // starts.
        if (reveal != null && index >= 0 && index < Math.min(MAX_CARD_COUNT, getTotalCardCount())) {
            TidalClientData.updateCard(index, reveal);
            setTransientHeaderTip(Component.translatable("screen.trs.draw_finished"));
            playClientSound("minecraft:item.book.page_turn", 0.85F, 1.0F);
        }
        startNextObservationDraw();
    }

    private boolean isObservationDrawActive() {
        return drawCardIndex >= 0 && pendingDrawReveal != null;
    }

    /**
     * Applies the running draw and every queued one straight to TidalClientData, in order, without
     * animation; onClose uses this so no revealed card is lost when the screen closes mid-draw.
     */
    private void flushObservationDraws() {
        if (pendingDrawReveal != null && drawCardIndex >= 0 && drawCardIndex < Math.min(MAX_CARD_COUNT, getTotalCardCount())) {
            TidalClientData.updateCard(drawCardIndex, pendingDrawReveal);
        }
        drawCardIndex = -1;
        drawStartTime = 0L;
        pendingDrawReveal = null;
        while (!pendingDrawQueue.isEmpty()) {
            PendingObservationDraw pending = pendingDrawQueue.pollFirst();
            if (pending.index() >= 0 && pending.index() < Math.min(MAX_CARD_COUNT, getTotalCardCount())) {
                TidalClientData.updateCard(pending.index(), pending.card());
            }
        }
        drawStrip.clear();
    }

    private void buildObservationDrawStrip(OpenScreenPayload.CardPayload revealCard) {
        drawStrip.clear();
        // The seed mixes nanoTime with the item tag hash, so two draws of the same item still get
        // different filler.
        Random random = new Random(System.nanoTime() ^ revealCard.itemTag().hashCode());
        // Filler comes from the level's reward pool preview and may hold fewer than
        // DRAW_STRIP_COUNT stacks.
        drawStrip.addAll(TidalPoolsConfig.sampleRewardPreviewStacks(revealCard.revealedLevel(), DRAW_STRIP_COUNT, random));
        ItemStack finalStack = parseClientItem(revealCard.itemTag());
        finalStack.setCount(Math.max(1, revealCard.revealedCount()));
        // Shortfalls are padded with copies of the revealed stack; 40 sampled stacks get 38 copies
        // to reach 78.
        while (drawStrip.size() < DRAW_STRIP_COUNT) {
            drawStrip.add(finalStack.copy());
        }
        // Makes sure the target index exists even when DRAW_TARGET_INDEX is at or past the strip
        // length.
        while (drawStrip.size() <= DRAW_TARGET_INDEX) {
            drawStrip.add(finalStack.copy());
        }
        // The revealed stack itself is placed at the target, so the strip ends on the real result
        // whatever the sampler returned.
        drawStrip.set(DRAW_TARGET_INDEX, finalStack);
    }

    private void renderCard(GuiGraphics graphics, int index, OpenScreenPayload.CardPayload card, int cx, int cy, int cw, int ch) {
        // Defaults describe an empty gray card, used for page slots beyond the card list.
        int state = 0;
        int previewLevel = 0;
        int revealedLevel = 0;
        CompoundTag itemTag = new CompoundTag();
        int revealedCount = 0;
        int buyPrice = 0;
        int randomLevel = -1;
        if (card != null) {
            state = card.state();
            previewLevel = card.previewLevel();
            revealedLevel = card.revealedLevel();
            itemTag = card.itemTag();
            revealedCount = card.revealedCount();
            buyPrice = card.buyPrice();
            randomLevel = card.randomLevel();
        }
        int prevState = lastState[index];
        // Flips start only on the forward transitions 0 to 1 and 1 to a higher state, while the
        // flip animation is enabled with a positive duration; any change into state 0 cancels a
        // running flip.
        if (prevState != state) {
            if (((prevState == 0 && state == 1) || (prevState == 1 && state > 1)) && TrsSetConfig.enableFlipAnimation() && getFlipDurationMs() > 0L) {
                flipStartTime[index] = System.currentTimeMillis();
                flipFromState[index] = prevState;
                flipToState[index] = state;
            }
            if (state == 0) {
                flipStartTime[index] = 0L;
            }
        }
        // The baseline updates every frame, so a transition is seen once and does not restart the
        // flip.
        lastState[index] = state;
        // A menu can only stay open on a revealed card; once that card changes state the menu
        // closes.
        if (state != 1 && openMenuIndex == index) {
            openMenuIndex = -1;
        }

        long start = flipStartTime[index];
        long now = System.currentTimeMillis();
        long flipDuration = getFlipDurationMs();
        // A flip runs while less than flipDuration has passed since its start; afterwards the
        // normal face is drawn.
        boolean animating = start > 0L && flipDuration > 0L && now - start < flipDuration;
        // The card hover tint is skipped while the item icon on the same card is hovered.
        boolean hovered = hoveredCardIndex == index && hoveredItemCardIndex != index;

        if (animating) {
            // Width shrinks to the midpoint and grows back, showing the old face in the first half
            // and the new face in the second. Example: progress 0.25 gives 1 - 0.4875 = 0.51 and
            // progress 0.75 gives 0.49; the 0.06 floor keeps a sliver visible at the middle.
            float progress = (float) (now - start) / flipDuration;
            boolean firstHalf = progress < 0.5F;
            float scaleX = Math.max(0.06F, firstHalf ? 1.0F - progress * 1.95F : (progress - 0.5F) * 1.95F);
            graphics.pose().pushPose();
            // Scaling around the card center makes the card narrow in place rather than toward its
            // left edge.
            graphics.pose().translate(cx + cw / 2.0F, cy + ch / 2.0F, 0.0F);
            graphics.pose().scale(scaleX, 1.0F, 1.0F);
            graphics.pose().translate(-(cx + cw / 2.0F), -(cy + ch / 2.0F), 0.0F);
            if (firstHalf) {
                // Both halves draw from the current card data; only the state passed in differs
                // between them.
                renderStaticCardFace(graphics, index, flipFromState[index], previewLevel, revealedLevel, itemTag, revealedCount, buyPrice, randomLevel, cx, cy, cw, ch);
            } else {
                renderStaticCardFace(graphics, index, flipToState[index], previewLevel, revealedLevel, itemTag, revealedCount, buyPrice, randomLevel, cx, cy, cw, ch);
            }
            graphics.pose().popPose();
            return;
        }

        // State 0 is gray, shown as a preview once a level has been picked; 1 is revealed with
        // either the summary or the expanded menu; any other state goes to renderBlackCard.
        if (state == 0) {
            if (previewLevel > 0) {
                renderGrayCardPreview(graphics, cx, cy, cw, ch, previewLevel, hovered);
            } else {
                renderGrayCardIdle(graphics, cx, cy, cw, ch, randomLevel, hovered);
            }
        } else if (state == 1) {
            if (openMenuIndex == index) {
                renderWhiteCardExpanded(graphics, index, cx, cy, cw, ch, revealedLevel, itemTag, revealedCount, buyPrice, hovered);
            } else {
                renderWhiteCardSummary(graphics, index, cx, cy, cw, ch, revealedLevel, itemTag, revealedCount, buyPrice, hovered);
            }
        } else {
            renderBlackCard(graphics, index, state, revealedLevel, itemTag, revealedCount, cx, cy, cw, ch, hovered);
        }

        // Preserved revealed cards get an inset accent outline on top of whichever face was drawn.
        if (card != null && card.preserved() && state == 1) {
            drawOutline(graphics, cx + 2, cy + 2, cw - 4, ch - 4, PRESERVE_ACCENT);
        }
    }

    private void renderGrayCardIdle(GuiGraphics graphics, int cx, int cy, int cw, int ch, int selectedLevel, boolean hovered) {
        renderCardShell(graphics, CARD_IDLE_TEXTURE, cx, cy, cw, ch, hovered);

        // Blind mode shows no level chips; random-single mode shows only the card's assigned
        // level; otherwise every visible level chip is drawn for picking.
        if (!TrsSetConfig.isBlindLevelObserveMode()) {
            if (TrsSetConfig.isRandomSingleObserveMode() && selectedLevel > 0) {
                renderSingleLevelMarker(graphics, cx, cy, cw, ch, selectedLevel);
            } else {
                renderLevelMarkers(graphics, cx, cy, cw, ch, selectedLevel);
            }
        }

        // The title sits a third of the way down, capped at 42 units, which is 37 for a 112-tall
        // card.
        int titleY = cy + Math.min(42, ch / 3);
        graphics.drawCenteredString(font, tr("screen.trs.unobserved"), cx + cw / 2, titleY, TEXT_DARK);
        String modeText = TrsSetConfig.isBlindLevelObserveMode()
                ? tr("screen.trs.blind_observe")
                : (TrsSetConfig.isRandomSingleObserveMode() ? tr("screen.trs.random_observe") : tr("screen.trs.select_level"));
        graphics.drawCenteredString(font, modeText, cx + cw / 2, titleY + 16, -9346738);
        graphics.fill(cx + 12, cy + ch - 15, cx + cw - 12, cy + ch - 14, 762997591);
    }

    private void renderGrayCardPreview(GuiGraphics graphics, int cx, int cy, int cw, int ch, int previewLevel, boolean hovered) {
        renderCardShell(graphics, CARD_PREVIEW_TEXTURE, cx, cy, cw, ch, hovered);
        if (!TrsSetConfig.isBlindLevelObserveMode()) {
            if (TrsSetConfig.isRandomSingleObserveMode()) {
                renderSingleLevelMarker(graphics, cx, cy, cw, ch, previewLevel);
            } else {
                renderLevelMarkers(graphics, cx, cy, cw, ch, previewLevel);
            }
        }

        int bodyX = cx + 10;
        int bodyY = cy + 30;
        int bodyW = cw - 20;
        int bodyH = ch - 48;
        graphics.fill(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH, 587202559);
        graphics.fill(bodyX, bodyY + 1, bodyX + bodyW, bodyY + 2, 687865855);

        int titleY = cy + Math.min(40, ch / 3);
        // The header colour follows the level when level colours apply to the confirm panel
        // header, and is TEXT_DARK otherwise.
        graphics.drawCenteredString(font, tr("screen.trs.observe_cost"), cx + cw / 2, titleY, getHeaderColor(previewLevel, "confirm_panel_header", TEXT_DARK));
        graphics.drawCenteredString(font, trimToWidth(getCurrencyDisplay(previewLevel), cw - 26), cx + cw / 2, titleY + 16, GOLD_ACCENT);
        graphics.drawCenteredString(font, tr("screen.trs.confirm_flip"), cx + cw / 2, titleY + 32, -9805224);

        // These rects come from getPreviewButtonRect, the same helper mouseClicked and the header
        // hint use, so drawing and hit tests share one layout.
        int[] yesRect = getPreviewButtonRect(cx, cy, cw, ch, true);
        int[] noRect = getPreviewButtonRect(cx, cy, cw, ch, false);
        drawButton(graphics, yesRect[0], yesRect[1], yesRect[2], yesRect[3], GOLD_ACCENT, tr("screen.trs.button_yes"), isMouseOver(lastMouseX, lastMouseY, yesRect[0], yesRect[1], yesRect[2], yesRect[3]), false);
        drawButton(graphics, noRect[0], noRect[1], noRect[2], noRect[3], GRAY_BUTTON, tr("screen.trs.button_no"), isMouseOver(lastMouseX, lastMouseY, noRect[0], noRect[1], noRect[2], noRect[3]), false);
    }

    private void renderWhiteCardSummary(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch, int revealedLevel, CompoundTag itemTag, int count, int price, boolean hovered) {
        renderCardShell(graphics, CARD_REVEALED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        graphics.fill(cx + 10, cy + 10, cx + cw - 10, cy + 24, 0x1EFFFFFF);
        drawCenteredText(graphics, tr("screen.trs.observed"), cx + cw / 2, cy + 14, getHeaderColor(revealedLevel, "menu_panel_header", TEXT_GLOW), false);
        renderItemBlock(graphics, index, cx, cy, cw, itemTag, count, 38, TEXT_PAPER_ITEM, false, false);
        // The price panel is anchored 44 units above the card bottom and uses the level accent on
        // the dark theme.
        drawPricePanel(graphics, cx + 10, cy + ch - 44, cw - 20, 32, tr("screen.trs.buy_cost"), getBuyCurrencyDisplay(revealedLevel, price), false, getLevelAccent(revealedLevel), true);
    }

    private void renderWhiteCardExpanded(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch, int revealedLevel, CompoundTag itemTag, int count, int price, boolean hovered) {
        renderCardShell(graphics, CARD_REVEALED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        graphics.fill(cx + 10, cy + 10, cx + cw - 10, cy + 11, 0x22FFFFFF);
        renderExpandedItemIconOnly(graphics, index, cx, cy, cw, ch, itemTag, count);
        int buyRectY = getExpandedPriceY(cy, ch);
        drawPricePanel(graphics, cx + 10, buyRectY, cw - 20, getExpandedPriceHeight(), tr("screen.trs.buy_cost"), getBuyCurrencyDisplay(revealedLevel, price), false, getLevelAccent(revealedLevel), true);

        // Slots 0, 2 and 3 are the buy, preserve and abandon buttons from getExpandedButtonRect;
        // mouseClicked and the tooltips use the same slot numbers.
        int[] buyRect = getExpandedButtonRect(cx, cy, cw, ch, 0);
        int[] preserveRect = getExpandedButtonRect(cx, cy, cw, ch, 2);
        int[] abandonRect = getExpandedButtonRect(cx, cy, cw, ch, 3);
        int[] closeRect = getExpandedCloseRect(cx, cy, cw);
        OpenScreenPayload.CardPayload card = TidalClientData.getCard(index);
        boolean preserved = card != null && card.preserved();
        boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
        // Preserve is greyed if the card is already preserved, no preserves remain, or a
        // non-creative player lacks the tide value for this level; mouseClicked checks the same
        // conditions before sending.
        boolean preserveDisabled = preserved
                || TidalClientData.getPreserveRemaining() <= 0
                || (!creative && TidalClientData.getTideValue() < TrsSetConfig.getPreserveCost(revealedLevel));
        drawButton(graphics, buyRect[0], buyRect[1], buyRect[2], buyRect[3], SUCCESS_BUTTON, tr("screen.trs.button_buy"), isMouseOver(lastMouseX, lastMouseY, buyRect[0], buyRect[1], buyRect[2], buyRect[3]), false);
        drawButton(graphics, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3], preserveDisabled ? GRAY_BUTTON : PRESERVE_BUTTON, tr(preserved ? "screen.trs.button_preserved" : "screen.trs.button_preserve"), isMouseOver(lastMouseX, lastMouseY, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3]), preserveDisabled);
        drawButton(graphics, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3], DANGER_BUTTON, tr("screen.trs.button_abandon"), isMouseOver(lastMouseX, lastMouseY, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3]), true);
        boolean closeHovered = isMouseOver(lastMouseX, lastMouseY, closeRect[0], closeRect[1], closeRect[2], closeRect[3]);
        drawCloseButton(graphics, closeRect[0], closeRect[1], closeRect[2], closeRect[3], closeHovered);
    }

    private void renderBlackCard(GuiGraphics graphics, int index, int state, int revealedLevel, CompoundTag itemTag, int count, int cx, int cy, int cw, int ch, boolean hovered) {
        // Footer accent and shell texture depend on state: state 2 uses the redeemed texture,
        // every other state uses the abandoned texture, and state 4 swaps the item for the spin
        // result label.
        int footer = state == 2 ? 0xFF90926A : state == 4 ? GOLD_ACCENT : 0xFF8A5850;
        renderCardShell(graphics, state == 2 ? CARD_REDEEMED_TEXTURE : CARD_ABANDONED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        if (state == 4) {
            drawCenteredText(graphics, spinResultName(TidalClientData.getCard(index)), cx + cw / 2, cy + 40, TEXT_GLOW, false);
        } else {
            renderBlackCardContent(graphics, index, cx, cy, cw, ch, itemTag, count, state == 2);
        }
        drawDarkStatusPanel(graphics, cx + 10, cy + ch - 38, cw - 20, 20, state == 2 ? tr("screen.trs.redeemed") : state == 4 ? tr("screen.trs.spin.result_done") : tr("screen.trs.abandoned"), footer);
    }

    /**
     * Card textures are blitted at the fixed design size while cw and ch only size the hover
     * highlight, so the two line up only while cardWidth and cardHeight equal the design
     * constants.
     */
    private void renderCardShell(GuiGraphics graphics, ResourceLocation texture, int cx, int cy, int cw, int ch, boolean hovered) {
        blitTexture(graphics, texture, cx, cy, CARD_DESIGN_WIDTH, CARD_DESIGN_HEIGHT, CARD_DESIGN_WIDTH, CARD_DESIGN_HEIGHT);
        if (hovered) {
            graphics.fill(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, 0x22E5C47C);
            graphics.fill(cx, cy, cx + cw, cy + ch, 0x12000000);
        }
    }

    private void renderObservationDraw(GuiGraphics graphics) {
        if (!isObservationDrawActive()) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - drawStartTime;
        // Duration comes from the config for the revealed level, floored at 250 ms.
        long duration = Math.max(250L, TrsSetConfig.getObserveDrawDurationMs(pendingDrawReveal.revealedLevel()));
        boolean stopped = elapsed >= duration;
        // The first frame past the duration records the stop time and plays one lower chime; the
        // drawFinishedAtMs check keeps it from repeating.
        if (stopped && drawFinishedAtMs == 0L) {
            drawFinishedAtMs = now;
            playClientSound("minecraft:block.amethyst_block.chime", 0.75F, 0.82F);
        }
        // After stopping, the result is held for DRAW_RESULT_HOLD_MS, and then the reveal is
        // applied and the next queued draw starts.
        if (stopped && now - drawFinishedAtMs >= DRAW_RESULT_HOLD_MS) {
            finishObservationDraw();
            return;
        }

        // The overlay is laid out in a 620 by 380 local space, scaled to fit the window and
        // centered.
        float overlayScale = getOverlayScale(DRAW_OVERLAY_WIDTH, DRAW_OVERLAY_HEIGHT);
        int overlayOriginX = getOverlayOriginX(DRAW_OVERLAY_WIDTH, overlayScale);
        int overlayOriginY = getOverlayOriginY(DRAW_OVERLAY_HEIGHT, overlayScale);
        int overlayW = DRAW_OVERLAY_WIDTH;
        int overlayH = DRAW_OVERLAY_HEIGHT;
        int overlayX = 0;
        int overlayY = 0;
        // Eased progress moves the strip by up to DRAW_TARGET_INDEX x 64 = 3968 units. Example:
        // halfway, 1 - 0.5^4.2 is about 0.946, travel is about 3752, and round(3752 / 64) gives
        // slot 59 for the tick sound.
        float progress = Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
        float eased = drawTravelCurve(progress);
        int centerX = overlayX + overlayW / 2;
        int stripY = overlayY + overlayH / 2;
        int spacing = 64;
        float travel = eased * (DRAW_TARGET_INDEX * spacing);
        int selectedStripIndex = Math.max(0, Math.min(drawStrip.size() - 1, Math.round(travel / spacing)));
        playDrawTickSounds(selectedStripIndex, stopped);

        graphics.pose().pushPose();
        graphics.fill(0, 0, width, height, 0x9A000000);
        // A z of 450 lifts the overlay above the panel contents drawn earlier in the frame.
        graphics.pose().translate(overlayOriginX, overlayOriginY, 450.0F);
        graphics.pose().scale(overlayScale, overlayScale, 1.0F);
        graphics.fill(overlayX - 4, overlayY - 4, overlayX + overlayW + 4, overlayY + overlayH + 4, 0xEE050507);
        graphics.fill(overlayX, overlayY, overlayX + overlayW, overlayY + overlayH, 0xF20B0B10);
        graphics.fill(overlayX + 8, overlayY + 8, overlayX + overlayW - 8, overlayY + overlayH - 8, 0xF016141B);
        drawOutline(graphics, overlayX, overlayY, overlayW, overlayH, 0xFF14110D);
        drawOutline(graphics, overlayX + 8, overlayY + 8, overlayW - 16, overlayH - 16, getLevelAccent(pendingDrawReveal.revealedLevel()));
        renderDrawSpinner(graphics, centerX, overlayY + 82, now, stopped);
        if (TrsSetConfig.observeDrawSkipKeyEnabled()) {
            drawCenteredText(graphics, tr("screen.trs.draw_skip"), centerX, overlayY + overlayH - 36, 0xFF9F9687, false);
        }

        int stripTop = stripY - 36;
        int stripBottom = stripY + 56;
        graphics.fill(overlayX + 22, stripTop, overlayX + overlayW - 22, stripBottom, 0xA00A0A0F);
        graphics.fill(overlayX + 22, stripTop, overlayX + overlayW - 22, stripTop + 1, 0x55E8D39A);
        graphics.fill(overlayX + 22, stripBottom - 1, overlayX + overlayW - 22, stripBottom, 0x44211A10);

        renderTrialKeyPointer(graphics, centerX, stripTop - 30);

        // enableScissor takes screen pixels, so the strip edges are mapped through the overlay
        // origin and scale by hand.
        int scissorLeft = overlayOriginX + Math.round((overlayX + 22) * overlayScale);
        int scissorTop = overlayOriginY + Math.round(stripTop * overlayScale);
        int scissorRight = overlayOriginX + Math.round((overlayX + overlayW - 22) * overlayScale);
        int scissorBottom = overlayOriginY + Math.round(stripBottom * overlayScale);
        graphics.enableScissor(scissorLeft, scissorTop, scissorRight, scissorBottom);
        for (int i = 0; i < drawStrip.size(); i++) {
            ItemStack stack = drawStrip.get(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Item i reaches the pointer when travel equals i x 64; the 12-unit shift centers a
            // 16-pixel icon drawn at 1.5x, which is 24 units wide.
            float itemX = centerX + i * spacing - travel - 12.0F;
            // Items far outside the overlay are skipped; the scissor clips the ones partly
            // visible.
            if (itemX < overlayX - 48 || itemX > overlayX + overlayW + 32) {
                continue;
            }
            int roundedX = Math.round(itemX);
            // Items within 20 units of the pointer get the warmer fill, and within 24 units the
            // gold outline.
            int distance = Math.abs(Math.round(itemX + 12.0F) - centerX);
            int cardColor = distance < 20 ? 0x77433222 : 0x44242830;
            graphics.fill(roundedX - 15, stripY - 17, roundedX + 40, stripY + 45, cardColor);
            drawOutline(graphics, roundedX - 15, stripY - 17, 55, 62, distance < 24 ? GOLD_ACCENT : 0x665A5147);
            renderScaledItem(graphics, stack, itemX, stripY, DRAW_ITEM_SCALE);
        }
        graphics.disableScissor();

        // Once stopped, the header line names the revealed item and count, trimmed to half the
        // overlay width.
        if (stopped) {
            ItemStack finalStack = parseClientItem(pendingDrawReveal.itemTag());
            finalStack.setCount(Math.max(1, pendingDrawReveal.revealedCount()));
            String result = Component.translatable("screen.trs.draw_observed", finalStack.getHoverName().getString(), finalStack.getCount()).getString();
            String tip = trimToWidth(Component.translatable("screen.trs.header_prefix", result).getString(), overlayW / 2);
            graphics.drawString(font, tip, overlayX + 18, overlayY + 20, getHeaderColor(pendingDrawReveal.revealedLevel(), "text", TEXT_GLOW), false);
        }
        graphics.pose().popPose();
    }

    private void renderSpinOverlay(GuiGraphics graphics) {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin == null) {
            return;
        }
        float overlayScale = getOverlayScale(SPIN_OVERLAY_WIDTH, SPIN_OVERLAY_HEIGHT);
        int overlayOriginX = getOverlayOriginX(SPIN_OVERLAY_WIDTH, overlayScale);
        int overlayOriginY = getOverlayOriginY(SPIN_OVERLAY_HEIGHT, overlayScale);
        // The mouse is mapped into overlay-local units with the same scale and origin as the
        // drawing, so hit tests here match handleSpinOverlayClick.
        double spinMouseX = screenToOverlayX(lastScreenMouseX, overlayOriginX, overlayScale);
        double spinMouseY = screenToOverlayY(lastScreenMouseY, overlayOriginY, overlayScale);
        int[] overlay = getSpinOverlayRect();
        int x = overlay[0];
        int y = overlay[1];
        int w = overlay[2];
        int h = overlay[3];
        // Tooltips are only collected while drawing and are rendered after the pose is popped, in
        // screen space at z 3000, so they sit above the overlay.
        List<Component> tooltip = null;
        ItemStack tooltipStack = ItemStack.EMPTY;
        graphics.pose().pushPose();
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.pose().translate(overlayOriginX, overlayOriginY, 470.0F);
        graphics.pose().scale(overlayScale, overlayScale, 1.0F);
        graphics.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xEE050507);
        // The background samples a 720 by 540 region starting 20 texels in from a 760 by 540
        // texture, stretched over the 560 by 420 overlay.
        graphics.blit(SPIN_BACKGROUND_CLEAN_TEXTURE, x, y, w, h, 20.0F, 0.0F, 720, 540, 760, 540);
        graphics.fill(x, y, x + w, y + h, 0x44121218);
        drawOutline(graphics, x, y, w, h, GOLD_ACCENT);
        int moonX = x + 18;
        int moonY = y + 42;
        int moonSize = 36;
        renderMoonPhaseIcon(graphics, spin.moonPhase(), moonX, moonY, moonSize);
        String moon = moonPhaseName(spin.moonPhase());
        graphics.drawString(font, tr("screen.trs.spin.title") + " " + spinModeShortName(spin.spinMode()), x + 18, y + 16, TEXT_GLOW, false);
        graphics.drawString(font, tr("screen.trs.spin.moon", moon), moonX + moonSize + 8, moonY + 12, 0xFFD6C69C, false);
        graphics.drawString(font, tr("screen.trs.spin.points", spin.points()), x + w - 88, y + 16, 0xFFE8D39A, false);
        graphics.drawString(font, tr("screen.trs.spin.hand", spinHandName(spin.handType())), x + w - 138, y + 32, 0xFFE8D39A, false);

        // Five 58-unit slots with 10-unit gaps span 330 units, starting at x 115;
        // getSpinLockHoverSlot and handleSpinOverlayClick repeat these numbers for the lock
        // buttons.
        int slotW = 58;
        int slotH = 58;
        int lockH = 16;
        int gap = 10;
        int slotsTotal = slotW * 5 + gap * 4;
        int startX = x + (w - slotsTotal) / 2;
        int slotY = getSpinSlotY(y);
        for (int i = 0; i < 5; i++) {
            int sx = startX + i * (slotW + gap);
            int symbol = getRenderedSpinSymbol(spin, i);
            // Slots beyond the locked array count as unlocked.
            boolean locked = i < spin.locked().length && spin.locked()[i];
            int fill = locked ? 0xFF2B2315 : 0xFF171A22;
            int border = locked ? 0xFFE8D39A : 0xFF4B4F5C;
            graphics.fill(sx, slotY, sx + slotW, slotY + slotH, fill);
            drawOutline(graphics, sx, slotY, slotW, slotH, border);
            // Animating slots draw a moving reel and others show a static symbol;
            // getRenderedSpinSymbol is still called for every slot above, which is where the reel
            // tick sounds are played.
            boolean rolling = isSpinSlotRolling(i);
            if (rolling) {
                renderSpinReel(graphics, spin, i, sx, slotY, slotW, slotH, overlayOriginX, overlayOriginY, overlayScale);
            } else {
                renderSpinSymbolIcon(graphics, symbol, sx + slotW / 2 - 16, slotY + 12, 2.0F);
            }
            int lockY = slotY + slotH + 5;
            drawButton(graphics, sx + 5, lockY, slotW - 10, lockH, locked ? GOLD_ACCENT : GRAY_BUTTON, locked ? tr("screen.trs.spin.unlock") : tr("screen.trs.spin.lock"), isMouseOver(spinMouseX, spinMouseY, sx + 5, lockY, slotW - 10, lockH), false);
        }

        renderSpinReturnPreview(graphics, spin, x + 18, y + 112, 128, 82);

        int orbY = y + h - 94;
        int orbW = 94;
        int orbH = 24;
        int orbGap = 12;
        int orbTotal = orbW * 3 + orbGap * 2;
        int orbStart = x + (w - orbTotal) / 2;
        // The ring is centered 126 units above the overlay bottom, the same center
        // getSpinOrbSector uses; hover highlighting is off while the settle confirm is open.
        renderSpinOrbRing(graphics, spin, x + w / 2, y + h - SPIN_RING_BOTTOM_OFFSET, !spinSettleConfirmOpen, spinMouseX, spinMouseY);
        for (int i = 0; i < 0; i++) {
            int ox = orbStart + i * (orbW + orbGap);
            int op = i < spin.orbs().length ? spin.orbs()[i] : 0;
            int cost = i < spin.orbCosts().length ? spin.orbCosts()[i] : 0;
            boolean mirrorSelecting = spinMirrorSlot == i;
            boolean disabled = isSpinAnimationActive() || (op != 4 && spin.points() < cost);
            int color = mirrorSelecting ? GOLD_ACCENT : disabled ? GRAY_BUTTON : 0xFF3E6F78;
            String label = spinOrbName(op) + (op == 4 ? "" : " " + cost);
            drawButton(graphics, ox, orbY, orbW, orbH, color, label, isMouseOver(spinMouseX, spinMouseY, ox, orbY, orbW, orbH), disabled);
        }
        // After an op-4 orb is clicked, this prompt asks the player to pick the orb to copy.
        if (spinMirrorSlot >= 0) {
            drawCenteredText(graphics, tr("screen.trs.spin.mirror_select"), x + w / 2, y + h - 176, 0xFFE8D39A, false);
        }

        int settleW = 96;
        int settleH = 22;
        int settleX = x + (w - settleW) / 2;
        int settleY = y + h - 42;
        drawButton(graphics, settleX, settleY, settleW, settleH, SUCCESS_BUTTON, tr("screen.trs.spin.settle"), isMouseOver(spinMouseX, spinMouseY, settleX, settleY, settleW, settleH), false);
        // Tooltip priority: lock buttons, then orb sectors, then the moon icon; none is collected
        // while the settle confirm is open.
        int hoveredLockSlot = getSpinLockHoverSlot(spinMouseX, spinMouseY);
        if (!spinSettleConfirmOpen && hoveredLockSlot >= 0) {
            tooltip = getLockTooltip(spin, hoveredLockSlot);
        }
        int hoveredOrb = getSpinOrbSector(spinMouseX, spinMouseY);
        if (!spinSettleConfirmOpen && hoveredLockSlot < 0 && hoveredOrb >= 0 && hoveredOrb < spin.orbs().length && !isModalDialogOpen()) {
            tooltip = getOrbTooltip(spin, hoveredOrb);
        }
        if (!spinSettleConfirmOpen && hoveredLockSlot < 0 && hoveredOrb < 0 && isMouseOver(spinMouseX, spinMouseY, moonX, moonY, moonSize, moonSize)) {
            tooltip = getMoonBuffTooltip(spin.moonPhase());
        }
        // The settle confirm is drawn last inside the overlay and returns the reward stack when
        // its icon is hovered.
        if (spinSettleConfirmOpen) {
            tooltipStack = renderSpinSettleConfirm(graphics, spin, x, y, w, h, spinMouseX, spinMouseY);
        }
        graphics.pose().popPose();
        // An item stack tooltip takes precedence over a text tooltip.
        if (!tooltipStack.isEmpty()) {
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 3000.0F);
            graphics.renderTooltip(font, tooltipStack, lastScreenMouseX, lastScreenMouseY);
            graphics.pose().popPose();
        } else if (tooltip != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 3000.0F);
            graphics.renderComponentTooltip(font, tooltip, lastScreenMouseX, lastScreenMouseY);
            graphics.pose().popPose();
        }
    }

    private void renderSpinOrbRing(GuiGraphics graphics, TidalSpinPayload spin, int centerX, int centerY, boolean allowTooltip, double mouseX, double mouseY) {
        int outer = SPIN_ORB_OUTER_RADIUS;
        int inner = SPIN_ORB_INNER_RADIUS;
        // Four sectors numbered 0 top, 1 right, 2 bottom and 3 left, matching both the angle
        // ranges in fillRingSector and the quadrant test in getSpinOrbSector.
        for (int i = 0; i < 4; i++) {
            int op = i < spin.orbs().length ? spin.orbs()[i] : 0;
            int cost = i < spin.orbCosts().length ? spin.orbCosts()[i] : 0;
            boolean mirrorSelecting = spinMirrorSlot == i;
            boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
            // A sector greys out during a reel animation, or for a non-creative player when it has
            // a positive cost, is not op 4 and costs more than the spin's points.
            boolean disabled = isSpinAnimationActive() || (!creative && cost > 0 && op != 4 && spin.points() < cost);
            int color = mirrorSelecting ? GOLD_ACCENT : disabled ? 0xFF424852 : 0xFF3E6F78;
            boolean hovered = allowTooltip && i == getSpinOrbSector(mouseX, mouseY);
            fillRingSector(graphics, centerX, centerY, inner, outer, i, color);
            if (hovered || mirrorSelecting) {
                fillRingSector(graphics, centerX, centerY, inner - 2, outer + 3, i, 0x33FFFFFF);
            }
            drawRingSectorEdges(graphics, centerX, centerY, inner, outer, i, hovered ? 0xFFFFFFFF : 0xFF151820);

            int labelX = centerX;
            int labelY = centerY;
            // Labels sit outside the ring on each side: 62 units right or left, 61 up for the top
            // sector and 53 down for the bottom one.
            labelX += switch (i) {
                case 1 -> 62;
                case 3 -> -62;
                default -> 0;
            };
            labelY += switch (i) {
                case 0 -> -61;
                case 2 -> 53;
                default -> -5;
            };

            String label = spinOrbShortName(op);
            drawCenteredText(graphics, label, labelX, labelY, TEXT_LIGHT, false);
            // Op-4 and free sectors show no cost line; creative players see the creative label in
            // place of the cost.
            if (op != 4 && cost > 0) {
                drawCenteredText(graphics, creative ? tr("screen.trs.spin.creative") : tr("screen.trs.spin.cost_points", cost), labelX, labelY + 12, 0xFFD6C69C, false);
            }
        }
        // The center disk is filled after the sectors, so it covers the inner ends of the sector
        // edge lines.
        fillCircle(graphics, centerX, centerY, inner + 2, 0xF2121218);
        drawCircle(graphics, centerX, centerY, outer, GOLD_ACCENT);
        drawCircle(graphics, centerX, centerY, inner + 2, 0xFF4B3C25);
    }

    private void renderSpinReturnPreview(GuiGraphics graphics, TidalSpinPayload spin, int x, int y, int w, int h) {
        graphics.drawString(font, tr("screen.trs.spin.return_preview"), x + 8, y + 7, TEXT_GLOW, false);
        graphics.drawString(font, tr("screen.trs.spin.preview_hand", spinHandName(spin.handType())), x + 8, y + 22, 0xFFD6C69C, false);
        ItemStack reward = getSpinRewardStack(spin);
        // Without a reward only the no-reward line is drawn under the hand name.
        if (reward.isEmpty()) {
            graphics.drawString(font, tr("screen.trs.spin.no_reward"), x + 8, y + 45, 0xFF9F9687, false);
            return;
        }
        renderScaledItem(graphics, reward, x + 8, y + 48, 1.0F);
        String rewardText = trimToWidth(tr("screen.trs.spin.preview_reward", reward.getHoverName().getString(), spin.rewardAmount()), w - 34);
        graphics.drawString(font, rewardText, x + 30, y + 53, TEXT_LIGHT, false);
    }

    /**
     * Fills one quarter of an annulus by scanning each row of the bounding square and emitting one
     * fill per run of inside pixels instead of one per pixel. Example: at row 0, sector 1 (-45 to
     * 45 degrees) is inside from x 30 to 72, giving one fill from cx + 30 to cx + 73. A run still
     * open at the row end is closed at outer + 1.
     */
    private void fillRingSector(GuiGraphics graphics, int cx, int cy, int inner, int outer, int sector, int color) {
        int start = sector * 90 - 135;
        int end = start + 90;
        for (int yy = -outer; yy <= outer; ++yy) {
            int runStart = Integer.MIN_VALUE;
            for (int x = -outer; x <= outer; ++x) {
                int distSq = x * x + yy * yy;
                boolean inside = distSq <= outer * outer && distSq >= inner * inner && this.angleInSector(x, yy, start, end);
                if (inside && runStart == Integer.MIN_VALUE) {
                    runStart = x;
                    continue;
                }
                if (inside || runStart == Integer.MIN_VALUE) continue;
                graphics.fill(cx + runStart, cy + yy, cx + x, cy + yy + 1, color);
                runStart = Integer.MIN_VALUE;
            }
            if (runStart == Integer.MIN_VALUE) continue;
            graphics.fill(cx + runStart, cy + yy, cx + outer + 1, cy + yy + 1, color);
        }
    }

    /**
     * atan2 gives -180 to 180 degrees with y pointing down; adding 360 below -135 turns the range
     * into -135 to 225, so sector 3 (135 to 225) is one continuous interval.
     */
    private boolean angleInSector(int x, int y, int start, int end) {
        double angle = Math.toDegrees(Math.atan2(y, x));
        // Shift into the range [-135, 225) so the sectors starting at -135 are contiguous
        if (angle < -135.0) {
            angle += 360.0;
        }
        return angle >= start && angle < end;
    }

    /**
     * Sector boundaries use the same start and end angles as fillRingSector, drawn as pixel lines
     * from the inner to the outer radius.
     */
    private void drawRingSectorEdges(GuiGraphics graphics, int cx, int cy, int inner, int outer, int sector, int color) {
        double startAngle = Math.toRadians(sector * 90 - 135);
        double endAngle = Math.toRadians(sector * 90 - 45);
        this.drawRadialLine(graphics, cx, cy, inner, outer, startAngle, color);
        this.drawRadialLine(graphics, cx, cy, inner, outer, endAngle, color);
    }

    /**
     * Plots one pixel per radius step, which is enough for a line only as long as the ring width.
     */
    private void drawRadialLine(GuiGraphics graphics, int cx, int cy, int inner, int outer, double angle, int color) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int r = inner; r <= outer; ++r) {
            int x = cx + (int)Math.round(cos * r);
            int y = cy + (int)Math.round(sin * r);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Each row gets one horizontal span of half-width sqrt(r^2 - y^2); radius 32 at row 0 spans 65
     * pixels.
     */
    private void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int yy = -radius; yy <= radius; ++yy) {
            int span = (int)Math.sqrt(radius * radius - yy * yy);
            graphics.fill(cx - span, cy + yy, cx + span + 1, cy + yy + 1, color);
        }
    }

    /**
     * An outline made of 96 single pixels evenly spaced in angle.
     */
    private void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int i = 0; i < 96; ++i) {
            double angle = Math.PI * 2 * i / 96.0;
            int x = cx + (int)Math.round(Math.cos(angle) * radius);
            int y = cy + (int)Math.round(Math.sin(angle) * radius);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private List<Component> getOrbTooltip(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int cost = slot < spin.orbCosts().length ? spin.orbCosts()[slot] : 0;
        boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(Component.literal(this.spinOrbName(spin, slot)));
        // Second line priority: op 4 shows the copy line, then a free orb, then the creative
        // bypass, then the point cost.
        lines.add(op == 4 ? Component.translatable("screen.trs.spin.orb.copy") : (cost <= 0 ? Component.translatable("screen.trs.spin.tooltip_free") : (creative ? Component.translatable("screen.trs.spin.creative_bypass") : Component.translatable("screen.trs.spin.tooltip_cost", cost))));
        lines.add(Component.translatable("screen.trs.spin.orb.desc." + Math.floorMod(op, SPIN_ORB_COUNT)));
        // A range line is added only for ops that have a cell range; see spinOrbRangeDescription.
        Component range = this.spinOrbRangeDescription(spin, slot);
        if (range != null) {
            lines.add(range);
        }
        return lines;
    }

    private int getSpinOrbSector(double mouseX, double mouseY) {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin == null) {
            return -1;
        }
        int[] overlay = this.getSpinOverlayRect();
        int centerX = overlay[0] + overlay[2] / 2;
        // The center matches renderSpinOrbRing: (280, 294) in overlay units for the 560 by 420
        // overlay.
        int centerY = overlay[1] + overlay[3] - SPIN_RING_BOTTOM_OFFSET;
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double distSq = dx * dx + dy * dy;
        // Only the ring between radius 30 and 72 counts as an orb sector
        if (distSq < 900.0 || distSq > 5184.0) {
            return -1;
        }
        // The quadrant is chosen by the dominant axis: right 1, left 3, otherwise down 2 and up 0;
        // points exactly on a diagonal fall to the vertical sectors.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0.0 ? 1 : 3;
        }
        return dy > 0.0 ? 2 : 0;
    }

    /**
     * Only the lock buttons under the slots are tested, using the same layout numbers as
     * renderSpinOverlay.
     */
    private int getSpinLockHoverSlot(double mouseX, double mouseY) {
        int[] overlay = this.getSpinOverlayRect();
        int slotW = 58;
        int slotH = 58;
        int lockH = 16;
        int gap = 10;
        int slotsTotal = slotW * 5 + gap * 4;
        int startX = overlay[0] + (overlay[2] - slotsTotal) / 2;
        int lockY = this.getSpinSlotY(overlay[1]) + slotH + 5;
        for (int i = 0; i < 5; ++i) {
            int sx = startX + i * (slotW + gap);
            if (!this.isMouseOver(mouseX, mouseY, sx + 5, lockY, slotW - 10, lockH)) continue;
            return i;
        }
        return -1;
    }

    private List<Component> getLockTooltip(TidalSpinPayload spin, int slot) {
        boolean locked = slot >= 0 && slot < spin.locked().length && spin.locked()[slot];
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(Component.translatable(locked ? "screen.trs.spin.tooltip_unlock" : "screen.trs.spin.tooltip_lock"));
        // Locking quotes the next lock's cost; unlocking has no cost line.
        if (!locked) {
            lines.add(Component.translatable("screen.trs.spin.tooltip_cost", this.nextLockCost(spin)));
        }
        lines.add(Component.translatable(locked ? "screen.trs.spin.tooltip_unlock_desc" : "screen.trs.spin.tooltip_lock_desc"));
        lines.add(Component.translatable("screen.trs.spin.creative_bypass"));
        return lines;
    }

    /**
     * Counts slots already locked and passes that, with the spin's lock action count and moon
     * phase, to the configured lock cost.
     */
    private int nextLockCost(TidalSpinPayload spin) {
        int lockedCount = 0;
        for (boolean value : spin.locked()) {
            if (!value) continue;
            ++lockedCount;
        }
        return TidalSpinConfig.lockCost(lockedCount, spin.lockActions(), spin.moonPhase());
    }

    private int getSpinSlotY(int overlayY) {
        return overlayY + SPIN_SLOT_Y_OFFSET;
    }

    private ItemStack renderSpinSettleConfirm(GuiGraphics graphics, TidalSpinPayload spin, int overlayX, int overlayY, int overlayW, int overlayH, double mouseX, double mouseY) {
        int w = 210;
        int h = 112;
        // The 210 by 112 box is centered in the overlay at (175, 154); getSpinSettleYesRect and
        // getSpinSettleNoRect assume the same size.
        int x = overlayX + (overlayW - w) / 2;
        int y = overlayY + (overlayH - h) / 2;
        // The hovered reward stack is returned rather than drawn here because tooltips are
        // rendered after the overlay pose is popped.
        ItemStack hoveredStack = ItemStack.EMPTY;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, MODAL_Z);
        graphics.fill(overlayX, overlayY, overlayX + overlayW, overlayY + overlayH, -1207959552);
        graphics.fill(x - 3, y - 3, x + w + 3, y + h + 3, -301660921);
        graphics.fill(x, y, x + w, y + h, -15001056);
        this.drawOutline(graphics, x, y, w, h, GOLD_ACCENT);
        this.drawCenteredText(graphics, this.tr("screen.trs.spin.confirm_settle"), x + w / 2, y + 12, TEXT_GLOW, false);
        this.drawCenteredText(graphics, this.tr("screen.trs.spin.hand", this.spinHandName(spin.handType())), x + w / 2, y + 29, -2701668, false);
        ItemStack reward = this.getSpinRewardStack(spin);
        if (!reward.isEmpty()) {
            this.renderScaledItem(graphics, reward, x + 28, y + 44, 1.25f);
            graphics.drawString(this.font, reward.getHoverName().getString() + " x" + spin.rewardAmount(), x + 56, y + 51, TEXT_LIGHT, false);
        } else {
            this.drawCenteredText(graphics, this.tr("screen.trs.spin.no_reward"), x + w / 2, y + 54, -4675446, false);
        }
        int[] yes = this.getSpinSettleYesRect();
        int[] no = this.getSpinSettleNoRect();
        this.drawButton(graphics, yes[0], yes[1], yes[2], yes[3], SUCCESS_BUTTON, this.tr("screen.trs.spin.confirm_settle"), this.isMouseOver(mouseX, mouseY, yes[0], yes[1], yes[2], yes[3]), false);
        this.drawButton(graphics, no[0], no[1], no[2], no[3], GRAY_BUTTON, this.tr("screen.trs.spin.back_to_spin"), this.isMouseOver(mouseX, mouseY, no[0], no[1], no[2], no[3]), false);
        // The hover area is 24 units square around the icon, which is 20 units wide at 1.25x.
        if (!reward.isEmpty() && this.isMouseOver(mouseX, mouseY, x + 28, y + 44, 24, 24)) {
            hoveredStack = reward;
        }
        graphics.pose().popPose();
        return hoveredStack;
    }

    /**
     * Used to hide grid tooltips and the orb hover tooltip while any dialog is open.
     */
    private boolean isModalDialogOpen() {
        return this.batchConfirmOpen || this.spinEntryConfirmIndex >= 0 || this.spinSettleConfirmOpen;
    }

    /**
     * Zero or negative amounts, or an id that resolves to an empty stack, give ItemStack.EMPTY, so
     * callers only need isEmpty.
     */
    private ItemStack getSpinRewardStack(TidalSpinPayload spin) {
        if (spin.rewardAmount() <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(spin.rewardItem()), spin.rewardAmount());
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /**
     * Buttons sit 82 units down the settle box: yes at x offset 22 and no at 112, each 76 by 20.
     */
    private int[] getSpinSettleYesRect() {
        int[] overlay = this.getSpinOverlayRect();
        int x = overlay[0] + (overlay[2] - 210) / 2;
        int y = overlay[1] + (overlay[3] - 112) / 2;
        return new int[]{x + 22, y + 82, 76, 20};
    }

    private int[] getSpinSettleNoRect() {
        int[] overlay = this.getSpinOverlayRect();
        int x = overlay[0] + (overlay[2] - 210) / 2;
        int y = overlay[1] + (overlay[3] - 112) / 2;
        return new int[]{x + 112, y + 82, 76, 20};
    }

    /**
     * Stores the new state first, closes every spin-side dialog and any mirror selection, then
     * compares with the previous state to decide which reels animate.
     */
    public void receiveSpinPayload(TidalSpinPayload payload) {
        TidalSpinPayload previous = TidalClientData.getSpin();
        TidalClientData.setSpin(payload);
        this.spinEntryConfirmIndex = -1;
        this.spinMirrorSlot = -1;
        this.spinSettleConfirmOpen = false;
        this.startSpinAnimation(previous, payload);
    }

    private void startSpinAnimation(TidalSpinPayload previous, TidalSpinPayload next) {
        this.spinAnimFrom = null;
        this.spinAnimTo = null;
        this.spinAnimStartMs = 0L;
        this.spinLastTickStep = -1;
        for (int i = 0; i < this.spinAnimSlots.length; ++i) {
            this.spinAnimSlots[i] = false;
        }
        // Only animate when the same card was updated
        if (previous == null || next == null || previous.cardIndex() != next.cardIndex()) {
            return;
        }
        // A slot animates if the server marked it rolling or its symbol changed; with no such slot
        // the spin updates without an animation.
        boolean changed = false;
        for (int i = 0; i < this.spinAnimSlots.length; ++i) {
            int before = i < previous.symbols().length ? previous.symbols()[i] : 0;
            int after = i < next.symbols().length ? next.symbols()[i] : 0;
            boolean rolled = i < next.rollingSlots().length && next.rollingSlots()[i];
            this.spinAnimSlots[i] = rolled || before != after;
            changed |= this.spinAnimSlots[i];
        }
        if (!changed) {
            return;
        }
        this.spinAnimFrom = previous;
        this.spinAnimTo = next;
        this.spinAnimStartMs = System.currentTimeMillis();
    }

    /**
     * Calling this is what ends an expired animation: once SPIN_REFRESH_ANIM_MS has passed it
     * clears the state and reports false.
     */
    private boolean isSpinAnimationActive() {
        if (this.spinAnimTo == null || this.spinAnimStartMs <= 0L) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - this.spinAnimStartMs;
        if (elapsed >= SPIN_REFRESH_ANIM_MS) {
            this.finishSpinAnimation();
            return false;
        }
        return true;
    }

    /**
     * Also called from keyPressed so the space key can skip the reel animation.
     */
    private void finishSpinAnimation() {
        this.spinAnimFrom = null;
        this.spinAnimTo = null;
        this.spinAnimStartMs = 0L;
        this.spinLastTickStep = -1;
        for (int i = 0; i < this.spinAnimSlots.length; ++i) {
            this.spinAnimSlots[i] = false;
        }
    }

    private int getRenderedSpinSymbol(TidalSpinPayload spin, int slot) {
        int target = slot < spin.symbols().length ? spin.symbols()[slot] : 0;
        if (this.spinAnimTo == null || !this.isSpinAnimationActive() || slot < 0 || slot >= this.spinAnimSlots.length || !this.spinAnimSlots[slot]) {
            return target;
        }
        // Before 93 percent progress the slot cycles through symbols; after that it shows the
        // target.
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.spinAnimStartMs);
        float progress = Math.max(0.0f, Math.min(1.0f, (float)elapsed / SPIN_REFRESH_ANIM_MS));
        if (progress > 0.93f) {
            return target;
        }
        // Steps get slower as the animation progresses
        int reelStep = (int)(elapsed / (45L + (long)(progress * progress * 120.0f)));
        // The step period grows from 45 ms to 165 ms. Example: at 500 ms progress is 0.476 and the
        // period is 45 + 27 = 72 ms, so reelStep is 6; slot 2 adds 4, giving step 10 wrapped by
        // the symbol count. The per-slot offset of two keeps neighbouring reels on different
        // symbols.
        int step = reelStep + slot * 2;
        // spinLastTickStep is shared by all slots, so each new step plays one tick whichever slot
        // reaches it first; the pitch varies with the step.
        if (reelStep != this.spinLastTickStep) {
            this.spinLastTickStep = reelStep;
            this.playClientSound("minecraft:entity.item_frame.rotate_item", 0.2f, 1.05f + (step % 5) * 0.04f);
        }
        return Math.floorMod(step, this.spinSymbolCount(spin));
    }

    /**
     * The configured symbol count is clamped between 3 and the seven symbol items; a null spin
     * uses mode 1.
     */
    private int spinSymbolCount(TidalSpinPayload spin) {
        int mode = spin == null ? 1 : spin.spinMode();
        return Math.max(3, Math.min(SPIN_SYMBOL_ITEMS.length, TidalSpinConfig.symbolCount(mode)));
    }

    private boolean isSpinSlotRolling(int slot) {
        return this.spinAnimTo != null && this.isSpinAnimationActive() && slot >= 0 && slot < this.spinAnimSlots.length && this.spinAnimSlots[slot];
    }

    private void renderSpinReel(GuiGraphics graphics, TidalSpinPayload spin, int slot, int x, int y, int w, int h, int overlayOriginX, int overlayOriginY, float overlayScale) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.spinAnimStartMs);
        float progress = Math.max(0.0f, Math.min(1.0f, (float)elapsed / SPIN_REFRESH_ANIM_MS));
        int target = slot < spin.symbols().length ? spin.symbols()[slot] : 0;
        // The scissor is in screen pixels, so the slot interior is mapped through the overlay
        // origin and scale.
        graphics.enableScissor(overlayOriginX + Math.round((x + 2) * overlayScale), overlayOriginY + Math.round((y + 2) * overlayScale), overlayOriginX + Math.round((x + w - 2) * overlayScale), overlayOriginY + Math.round((y + h - 2) * overlayScale));
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, -15657957);
        graphics.fill(x + 3, y + h / 2 - 18, x + w - 3, y + h / 2 + 18, 857741840);
        // Past 84 percent the reel settles: the target slides down from 30 units above into place
        // with the previous symbol index trailing below it.
        if (progress > 0.84f) {
            // Final phase: ease the target symbol into place
            float settle = this.smoothStep((progress - 0.84f) / 0.16f);
            int offset = (int)((1.0f - settle) * -30.0f);
            this.renderSpinSymbolIcon(graphics, target, x + w / 2 - 16, y + 12 + offset, 2.0f);
            int trailing = Math.floorMod(target - 1, this.spinSymbolCount(spin));
            this.renderSpinSymbolIcon(graphics, trailing, x + w / 2 - 16, y + 42 + offset, 2.0f);
            graphics.disableScissor();
            return;
        }
        // Travel mixes a linear part with an ease-out cubic. Example: progress 0.5 gives 4 + 0.875
        // x 22 = 23.25, so baseStep is 23 plus twice the slot index and the rows shift up by 0.25
        // x 32 = 8 units.
        float travel = (float)(progress * 8.0f + (1.0 - Math.pow(1.0f - progress, 3.0)) * 22.0);
        int baseStep = (int)travel + slot * 2;
        int rowOffset = (int)((travel - (int)travel) * 32.0f);
        // Six rows at 32-unit spacing cover the slot; rows fully outside are skipped and the
        // scissor clips the rest.
        for (int row = -2; row <= 3; ++row) {
            int symbol = Math.floorMod(baseStep + row, this.spinSymbolCount(spin));
            int itemY = y + h / 2 - 16 + row * 32 - rowOffset;
            if (itemY <= y - 28 || itemY >= y + h + 12) continue;
            this.renderSpinSymbolIcon(graphics, symbol, x + w / 2 - 16, itemY, 2.0f);
        }
        graphics.disableScissor();
    }

    /**
     * A 16-pixel item at scale 2 is 32 units wide, which is why callers subtract 16 from the slot
     * center.
     */
    private void renderSpinSymbolIcon(GuiGraphics graphics, int symbol, int x, int y, float scale) {
        Item item = BuiltInRegistries.ITEM.get(SPIN_SYMBOL_ITEMS[Math.floorMod(symbol, SPIN_SYMBOL_ITEMS.length)]);
        ItemStack stack = new ItemStack(item);
        if (stack.isEmpty()) {
            return;
        }
        this.renderScaledItem(graphics, stack, x, y, scale);
    }

    /**
     * The cell column is phase mod 4 and the row is phase / 4; phase 5 samples u 16, v 16.
     */
    private void renderMoonPhaseIcon(GuiGraphics graphics, int phase, int x, int y, int size) {
        int clamped = Math.floorMod(phase, MOON_PHASE_COUNT);
        int u = clamped % 4 * 16;
        int v = clamped / 4 * 16;
        graphics.blit(MOON_PHASES_TEXTURE, x, y, size, size, u, v, 16, 16, 64, 32);
    }

    /**
     * Only phases 0, 2, 4, 5 and 7 have buff lines; the others show the no-buff line.
     */
    private List<Component> getMoonBuffTooltip(int phase) {
        ArrayList<Component> lines = new ArrayList<Component>();
        int clamped = Math.floorMod(phase, MOON_PHASE_COUNT);
        lines.add(Component.translatable("screen.trs.spin.moon", this.moonPhaseName(clamped)));
        switch (clamped) {
            case 2: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.2.1"));
                lines.add(Component.translatable("screen.trs.spin.moon_buff.2.2"));
                break;
            }
            case 0: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.0.1"));
                break;
            }
            case 4: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.4.1"));
                lines.add(Component.translatable("screen.trs.spin.moon_buff.4.2"));
                break;
            }
            case 5: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.5.1"));
                break;
            }
            case 7: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.7.1"));
                break;
            }
            default: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.none"));
            }
        }
        return lines;
    }

    /**
     * Ease-out with exponent 4.2: fast at first, slow near the end, and exactly 1 at progress 1.
     */
    private float drawTravelCurve(float progress) {
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        return 1.0f - (float)Math.pow(1.0f - clamped, 4.2);
    }

    /**
     * Scale applies around the given top-left, so the item grows right and down from x, y.
     */
    private void renderScaledItem(GuiGraphics graphics, ItemStack stack, float x, float y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.renderItem(stack, 0, 0);
        graphics.renderItemDecorations(this.font, stack, 0, 0);
        graphics.pose().popPose();
    }

    private void renderTrialKeyPointer(GuiGraphics graphics, int centerX, int y) {
        Item item = BuiltInRegistries.ITEM.get(TRIAL_KEY_ID);
        ItemStack pointer = new ItemStack(item);
        // The fallback is a 2-unit bar 24 units tall when the key item resolves to an empty stack.
        if (pointer.isEmpty()) {
            graphics.fill(centerX - 1, y, centerX + 1, y + 24, -1518694);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(centerX - 10.0f, y, 0.0f);
        graphics.pose().scale(1.25f, 1.25f, 1.0f);
        graphics.renderItem(pointer, 0, 0);
        graphics.pose().popPose();
    }

    private void renderDrawSpinner(GuiGraphics graphics, int centerX, int centerY, long now, boolean stopped) {
        // The frame delta is capped at 50 ms so a stall does not jump the spinner; at full speed
        // it turns 1.55 degrees per millisecond.
        long delta = Math.max(0L, Math.min(50L, now - this.drawLastFrameMs));
        this.drawLastFrameMs = now;
        // After the strip stops, speed eases to 0 over 900 ms through smoothStep.
        float stopProgress = stopped ? Math.max(0.0f, Math.min(1.0f, (now - this.drawFinishedAtMs) / 900.0f)) : 0.0f;
        float speed = stopped ? 1.0f - this.smoothStep(stopProgress) : 1.0f;
        this.drawSpinnerAngle = (this.drawSpinnerAngle + delta * 1.55f * speed) % 360.0f;
        Item item = BuiltInRegistries.ITEM.get(NAUTILUS_SHELL_ID);
        ItemStack shell = new ItemStack(item);
        if (shell.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0f);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(this.drawSpinnerAngle));
        graphics.pose().scale(2.0f, 2.0f, 1.0f);
        graphics.renderItem(shell, -8, -8);
        graphics.pose().popPose();
    }

    /**
     * Cubic 3t^2 - 2t^3 on t clamped to 0..1; 0.5 maps to 0.5 and 0.25 to about 0.156.
     */
    private float smoothStep(float value) {
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private void playDrawTickSounds(int currentSlot, boolean stopped) {
        // While stopped, the slot is recorded without sound, so the strip coming to rest does not
        // tick.
        if (stopped || currentSlot < 0) {
            this.drawLastSoundSlot = currentSlot;
            return;
        }
        // The first counted frame of a draw only records the slot.
        if (this.drawLastSoundSlot == Integer.MIN_VALUE) {
            this.drawLastSoundSlot = currentSlot;
            return;
        }
        if (currentSlot == this.drawLastSoundSlot) {
            return;
        }
        int direction = currentSlot > this.drawLastSoundSlot ? 1 : -1;
        // A jump of several slots in one frame plays up to four ticks, with pitch stepping through
        // five values, and the method ends with drawLastSoundSlot equal to currentSlot.
        int steps = Math.min(4, Math.abs(currentSlot - this.drawLastSoundSlot));
        for (int i = 0; i < steps; ++i) {
            float pitch = 1.02f + Math.min(4, (currentSlot + i) % 5) * 0.04f;
            this.playClientSound("minecraft:entity.item_frame.rotate_item", 0.22f, pitch);
        }
        this.drawLastSoundSlot = currentSlot + (steps - 1) * direction;
        if (this.drawLastSoundSlot != currentSlot) {
            this.drawLastSoundSlot = currentSlot;
        }
    }

  /**
   * One chip per visible level, laid out by display position; the hover highlight only shows while
   * no level is selected on this card.
   */
  private void renderLevelMarkers(GuiGraphics graphics, int cx, int cy, int cw, int ch, int selectedLevel) {
    java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
    for (int displayIndex = 0; displayIndex < visibleLevels.size(); displayIndex++) {
      int level = visibleLevels.get(displayIndex);
      int[] marker = getChipRect(cx, cy, cw, ch, displayIndex, visibleLevels.size());
      boolean hovered = selectedLevel <= 0 && isMouseOver(lastMouseX, lastMouseY, marker[0], marker[1], marker[2], marker[3]);
      int chipColor = getLevelColor(level, "level_selector_chips", fallbackLevelChipColor(level));
      drawLevelChip(graphics, marker[0], marker[1], marker[2], marker[3], level, chipColor, selectedLevel == level, hovered);
      if (selectedLevel == level || hovered) {
        // The selected level gets a gold outline and a hovered chip a pale one.
        drawOutline(graphics, marker[0], marker[1], marker[2], marker[3], selectedLevel == level ? 0xFFE8D39A : 0xCCF5E8C5);
      }
      drawCenteredText(graphics, ROMAN_LEVELS[clamp(level - 1, 0, ROMAN_LEVELS.length - 1)], marker[0] + marker[2] / 2, marker[1] + 2, TEXT_LIGHT, false);
    }
  }

  /**
   * Uses the first position of a five-chip row, so the single chip sits at the left, 14 units in
   * from a 96-wide card.
   */
  private void renderSingleLevelMarker(GuiGraphics graphics, int cx, int cy, int cw, int ch, int level) {
    int[] marker = getChipRect(cx, cy, cw, ch, 0, 5);
    boolean hovered = isMouseOver(lastMouseX, lastMouseY, marker[0], marker[1], marker[2], marker[3]);
    int chipColor = getLevelColor(level, "level_selector_chips", fallbackLevelChipColor(level));
    drawLevelChip(graphics, marker[0], marker[1], marker[2], marker[3], level, chipColor, false, hovered);
    if (hovered) {
      drawOutline(graphics, marker[0], marker[1], marker[2], marker[3], 0xCCF5E8C5);
    }
    int romanIndex = clamp(level - 1, 0, ROMAN_LEVELS.length - 1);
    drawCenteredText(graphics, ROMAN_LEVELS[romanIndex], marker[0] + marker[2] / 2, marker[1] + 2, TEXT_LIGHT, false);
  }

  /**
   * Selected chips are darkened least and idle ones most, so the selected chip reads brightest;
   * hovered chips add a top highlight line.
   */
  private void drawLevelChip(GuiGraphics graphics, int x, int y, int w, int h, int level, int color, boolean selected, boolean hovered) {
    int textureIndex = clamp(level - 1, 0, CHIP_TEXTURES.length - 1);
    blitTexture(graphics, CHIP_TEXTURES[textureIndex], x, y, w, h, 12, 12);
    int fill = darken(color, selected ? 34 : hovered ? 44 : 62);
    graphics.fill(x + 2, y + 2, x + w - 1, y + h - 1, fill);
    if (hovered) {
      graphics.fill(x + 2, y + 2, x + w - 1, y + 3, 0x44FFFFFF);
    }
  }

  /**
   * Used when level colours do not apply to the chip target; levels outside 1 to 5 get grey.
   */
  private int fallbackLevelChipColor(int level) {
    return switch (level) {
      case 1 -> 0xFF55C76A;
      case 2 -> 0xFF4A90E2;
      case 3 -> 0xFFF2C94C;
      case 4 -> 0xFFEB5757;
      case 5 -> 0xFF9B51E0;
      default -> 0xFF8A8A8A;
    };
  }

  private void drawLevelCorner(GuiGraphics graphics, int level, int cx, int cy, int cw) {
    // Level 0 or below gets no corner star.
    if (level <= 0) {
      return;
    }
    int fallback = fallbackLevelChipColor(level);
    int accent = getLevelColor(level, "card_corner_marker", fallback);
    int edge = darken(accent, 50);
    // The star is 9 wide and 8 tall, placed 17 units in from the right edge and 7 down.
    int startX = cx + cw - 17;
    int startY = cy + 7;
    // Pixel star; pixels on the shape's border use the darker edge color.
    String[] star = {
        "....#....",
        "....#....",
        "...###...",
        "#########",
        ".#######.",
        "..#####..",
        "..##.##..",
        ".##...##."
    };
    for (int row = 0; row < star.length; row++) {
      for (int col = 0; col < star[row].length(); col++) {
        if (star[row].charAt(col) != '#') {
          continue;
        }
        // A filled pixel is an edge if it lies on the grid border or any of its four neighbours is
        // empty; neighbour lookups are clamped to the grid.
        boolean boundary = row == 0 || row == star.length - 1
            || col == 0 || col == star[row].length() - 1
            || star[Math.max(0, row - 1)].charAt(col) != '#'
            || star[Math.min(star.length - 1, row + 1)].charAt(col) != '#'
            || star[row].charAt(Math.max(0, col - 1)) != '#'
            || star[row].charAt(Math.min(star[row].length() - 1, col + 1)) != '#';
        graphics.fill(startX + col, startY + row, startX + col + 1, startY + row + 1, boundary ? edge : accent);
      }
    }
  }

  /**
   * Draws the item name at offsetY and the icon at getItemRect; an empty tag draws nothing.
   */
  private void renderItemBlock(GuiGraphics graphics, int index, int cx, int cy, int cw, CompoundTag itemTag, int count,
                               int offsetY, int textColor, boolean expanded, boolean shadowedText) {
    if (itemTag.isEmpty()) {
      return;
    }
    ItemStack stack = parseClientItem(itemTag);
    stack.setCount(count);
    String itemName = trimToWidth(stack.getHoverName().getString(), cw - 20);
    drawCenteredText(graphics, itemName, cx + cw / 2, cy + offsetY, textColor, shadowedText);
    int[] itemRect = getItemRect(index, cx, cy, cw, expanded);
    int itemX = itemRect[0];
    int itemY = itemRect[1];
    graphics.renderItem(stack, itemX, itemY);
    graphics.renderItemDecorations(this.font, stack, itemX, itemY);
  }

  /**
   * Expanded menus show only the icon, because the price panel and buttons take the space the name
   * would use.
   */
  private void renderExpandedItemIconOnly(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch, CompoundTag itemTag, int count) {
    if (itemTag.isEmpty()) {
      return;
    }
    ItemStack stack = parseClientItem(itemTag);
    stack.setCount(count);
    int[] itemRect = getItemRect(index, cx, cy, cw, true);
    int itemX = itemRect[0];
    int itemY = itemRect[1];
    graphics.renderItem(stack, itemX, itemY);
    graphics.renderItemDecorations(this.font, stack, itemX, itemY);
  }

  /**
   * Puts the item name 26 units down and the icon at the standard position; the name colour
   * differs for redeemed and abandoned cards.
   */
  private void renderBlackCardContent(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch,
                                      CompoundTag itemTag, int count, boolean redeemed) {
    if (itemTag.isEmpty()) {
      return;
    }
    ItemStack stack = parseClientItem(itemTag);
    stack.setCount(count);
    int nameColor = redeemed ? 0xFFE4DFC9 : 0xFFE8D8D4;
    drawCenteredText(graphics, trimToWidth(stack.getHoverName().getString(), cw - 20), cx + cw / 2, cy + 26, nameColor, false);
    int[] itemRect = getItemRect(index, cx, cy, cw, false);
    int itemX = itemRect[0];
    int itemY = itemRect[1];
    graphics.renderItem(stack, itemX, itemY);
    graphics.renderItemDecorations(this.font, stack, itemX, itemY);
  }

  /**
   * The shorter overloads default to a light accent and the light theme.
   */
  private void drawPricePanel(GuiGraphics graphics, int x, int y, int w, int h, String title, String value, boolean compact) {
    drawPricePanel(graphics, x, y, w, h, title, value, compact, 0xFFD7C7A4);
  }

  private void drawPricePanel(GuiGraphics graphics, int x, int y, int w, int h, String title, String value,
                              boolean compact, int accent) {
    drawPricePanel(graphics, x, y, w, h, title, value, compact, accent, false);
  }

  private void drawPricePanel(GuiGraphics graphics, int x, int y, int w, int h, String title, String value,
                              boolean compact, int accent, boolean darkTheme) {
    if (darkTheme) {
      graphics.fill(x, y, x + w, y + h, 0xE50D1015);
      graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, darken(accent, 88));
      graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xE31A1613);
      drawCenteredText(graphics, title, x + w / 2, y + 6, 0xFFF2E9D5, false);
      if (!value.isEmpty()) {
        // The value line depends on panel height: 18 or less puts it 10 down, up to 30 puts it 18
        // down, and taller panels put it 17 or 20 down by compact.
        int valueY = h <= 18 ? y + 10 : h <= 30 ? y + 18 : y + (compact ? 17 : 20);
        drawCenteredText(graphics, trimToWidth(value, w - 8), x + w / 2, valueY, accent, false);
      }
      return;
    }
    graphics.fill(x, y, x + w, y + h, 0xFFE0D6C4);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFF0E8D8);
    graphics.fill(x + 2, y + 2, x + w - 2, y + Math.min(10, h - 2), 0x18FFFFFF);
    graphics.drawCenteredString(this.font, title, x + w / 2, y + 6, compact ? TEXT_LIGHT : TEXT_DARK);
    if (!value.isEmpty()) {
      int valueY = h <= 18 ? y + 10 : h <= 30 ? y + 18 : y + (compact ? 17 : 20);
      graphics.drawCenteredString(this.font, trimToWidth(value, w - 8), x + w / 2, valueY, compact ? accent : 0xFF664C27);
    }
  }

  /**
   * Border and fill are the accent darkened by 12 and 58 per channel.
   */
  private void drawDarkStatusPanel(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
    int border = darken(accent, 12);
    int fill = darken(accent, 58);
    graphics.fill(x, y, x + w, y + h, 0xFF0C0E12);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, border);
    graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, fill);
    graphics.fill(x + 2, y + 2, x + w - 2, y + 3, 0x18FFFFFF);
    graphics.drawCenteredString(this.font, title, x + w / 2, y + 6, 0xFFF0ECE2);
  }

  /**
   * Results outside 0 to SPIN_HAND_COUNT - 1, or no card, show the generic done label.
   */
  private String spinResultName(OpenScreenPayload.CardPayload card) {
    int result = card == null ? -1 : card.spinResult();
    if (result < 0 || result >= SPIN_HAND_COUNT) {
      return tr("screen.trs.spin.result_done");
    }
    return tr("screen.trs.spin.result", spinHandName(result));
  }

  /**
   * Faces used during a flip carry no hover, no expanded menu and no item hover, so only the state
   * differs. In random-single mode a gray face without a preview shows the card's random level.
   */
  private void renderStaticCardFace(GuiGraphics graphics, int index, int state, int previewLevel, int revealedLevel,
                                    CompoundTag itemTag, int count, int price, int randomLevel, int cx, int cy, int cw, int ch) {
    if (state == 0) {
      int level = previewLevel;
      if (level <= 0 && TrsSetConfig.isRandomSingleObserveMode()) {
        level = randomLevel;
      }
      renderGrayCardIdle(graphics, cx, cy, cw, ch, level > 0 ? level : -1, false);
    } else if (state == 1) {
      renderWhiteCardSummary(graphics, index, cx, cy, cw, ch, revealedLevel, itemTag, count, price, false);
    } else {
      renderBlackCard(graphics, index, state, revealedLevel, itemTag, count, cx, cy, cw, ch, false);
    }
  }

  /**
   * Nine-slices the 64 by 18 button texture with 7 by 4 borders; the label is centered assuming an
   * 8-unit font height.
   */
  private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, int color, String label,
                          boolean hovered, boolean mutedText) {
    ResourceLocation texture = getButtonTexture(color);
    blitNineSlice(graphics, texture, x, y, w, h, 64, 18, 7, 4);
    if (color == PRESERVE_BUTTON) {
      drawOutline(graphics, x + 1, y + 1, w - 2, h - 2, 0x883F8B91);
    }
    if (hovered) {
      graphics.fill(x, y, x + w, y + h, 0x1AFFFFFF);
    }
    drawCenteredText(graphics, label, x + w / 2, y + (h - 8) / 2, mutedText ? 0xFFC9C3BA : 0xFFF2EEE5, false);
  }

  /**
   * Draws an X as two 5-pixel diagonals starting 3 units in from the top-left.
   */
  private void drawCloseButton(GuiGraphics graphics, int x, int y, int w, int h, boolean hovered) {
    graphics.fill(x, y, x + w, y + h, hovered ? 0xCC343B43 : 0xAA242A31);
    drawOutline(graphics, x, y, w, h, hovered ? 0xFF8D9EAA : 0xFF56616B);
    int color = hovered ? 0xFFFFFFFF : 0xFFD8D2C8;
    for (int i = 0; i < 5; i++) {
      graphics.fill(x + 3 + i, y + 3 + i, x + 4 + i, y + 4 + i, color);
      graphics.fill(x + 7 - i, y + 3 + i, x + 8 - i, y + 4 + i, color);
    }
  }

  /**
   * floorMod maps a global index onto its slot on any page. Example with the default layout: index
   * 19 is slot 7, row 1 column 1, at (12 + 104, 59 + 122) = (116, 181).
   */
  private int[] getCardBounds(int index) {
    int localIndex = Math.floorMod(index, CARD_COUNT);
    int row = localIndex / CARD_COLUMNS;
    int col = localIndex % CARD_COLUMNS;
    int cx = this.gridStartX + col * (this.cardWidth + CARD_GAP_X);
    int cy = this.gridStartY + row * (this.cardHeight + CARD_GAP_Y);
    return new int[]{cx, cy, this.cardWidth, this.cardHeight};
  }

  /**
   * Chips are 12 units square with 2-unit gaps, centered across the card 12 units down; five chips
   * span 68 units, starting 14 in on a 96-wide card.
   */
  private int[] getChipRect(int cardX, int cardY, int cardW, int cardH, int displayIndex, int visibleCount) {
    int gap = 2;
    int markerW = 12;
    int markerH = 12;
    int total = markerW * visibleCount + gap * Math.max(0, visibleCount - 1);
    int startX = cardX + (cardW - total) / 2;
    int top = cardY + 12;
    int x = startX + displayIndex * (markerW + gap);
    return new int[]{x, top, markerW, markerH};
  }
  /**
   * Yes and no share a row 10 units above the bottom; on a 96-wide card each is (96 - 30) / 2 = 33
   * wide, and cards under 126 tall get 16-unit buttons.
   */
  private int[] getPreviewButtonRect(int cx, int cy, int cw, int ch, boolean confirm) {
    int bh = ch < 126 ? 16 : 18;
    int by = cy + ch - bh - 10;
    int bw = (cw - 24 - 6) / 2;
    int bx = confirm ? cx + 10 : cx + 10 + bw + 6;
    return new int[]{bx, by, bw, bh};
  }

  /**
   * On a 112-tall card buy is 14 tall at cy + 72 across 76 units, and preserve and abandon are 36
   * by 11 at cy + 91. Slot numbers other than 0, 2 and 3 give a zero-size rect that nothing can
   * hover.
   */
  private int[] getExpandedButtonRect(int cx, int cy, int cw, int ch, int slot) {
    int x = cx + 10;
    int mainH = ch < 126 ? 14 : 16;
    int smallH = ch < 126 ? 11 : 12;
    int width = cw - 20;
    int half = (width - 4) / 2;
    int buyY = cy + ch - (mainH + smallH + 15);
    int secondaryY = buyY + mainH + 5;
    if (slot == 0) {
      return new int[]{x, buyY, width, mainH};
    }
    if (slot == 2) {
      return new int[]{x, secondaryY, half, smallH};
    }
    if (slot == 3) {
      return new int[]{x + half + 4, secondaryY, half, smallH};
    }
    return new int[]{x, buyY, 0, 0};
  }

  private int[] getExpandedCloseRect(int cx, int cy, int cw) {
    return new int[]{cx + 6, cy + 6, 12, 12};
  }

  /**
   * Builds a prefix character by character until the next character plus the reserved ellipsis
   * width would overflow, then appends the ellipsis.
   */
  private String trimToWidth(String text, int maxWidth) {
    if (this.font.width(text) <= maxWidth) {
      return text;
    }
    String ellipsis = "...";
    int width = this.font.width(ellipsis);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      String c = String.valueOf(text.charAt(i));
      int cw = this.font.width(c);
      if (width + cw > maxWidth) {
        break;
      }
      sb.append(c);
      width += cw;
    }
    return sb + ellipsis;
  }

  /**
   * Expanded cards center the icon between cy + 20 and 24 units above the price panel, clamped to
   * that range; for a 112-tall card the range is empty, so the icon sits at cy + 20. Other cards
   * put it at cy + 54.
   */
  private int[] getItemRect(int index, int cx, int cy, int cw, boolean expanded) {
    int itemX = cx + (cw - 16) / 2;
    int itemY;
    if (expanded && this.openMenuIndex == index) {
      int priceY = getExpandedPriceY(cy, getCardBounds(index)[3]);
      int itemAreaTop = cy + 20;
      int itemAreaBottom = priceY - 8 - 16;
      int centeredY = itemAreaTop + Math.max(0, (itemAreaBottom - itemAreaTop) / 2);
      itemY = Math.max(itemAreaTop, Math.min(centeredY, itemAreaBottom));
    } else {
      itemY = cy + 54;
    }
    return new int[]{itemX, itemY};
  }

  /**
   * Only the y of the buy button matters, so x 0 and width 88 are passed; the panel sits 5 units
   * above that button, which is cy + 72 - 35 = cy + 37 on a 112-tall card.
   */
  private int getExpandedPriceY(int cy, int ch) {
    int[] buyRect = getExpandedButtonRect(0, cy, 88, ch, 0);
    return buyRect[1] - getExpandedPriceHeight() - 5;
  }

  private int getExpandedPriceHeight() {
    return 30;
  }

  /**
   * Free uses take priority over discounts; an item currency shows its name, or its raw id when it
   * resolves to air; any exception from the level lookup shows a question mark.
   */
  private String getCurrencyDisplay(int level) {
    try {
      TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
      int effectiveCost = effectiveObserveCost(cfg.observeCost);
      if (TidalClientData.getFreeObserveUses() > 0) {
        return Component.translatable("screen.trs.observe_free", TidalClientData.getFreeObserveUses()).getString();
      }
      String currencyName;
      if (!cfg.observeCurrency.isItem()) {
        currencyName = Component.translatable("currency.trs.vss_money").getString();
      } else {
        Item item = BuiltInRegistries.ITEM.get(cfg.observeCurrency.currencyId());
        currencyName = item != null && item != Items.AIR
            ? new ItemStack(item).getHoverName().getString()
            : cfg.observeCurrency.currencyId().toString();
      }
      if (TidalClientData.getObserveDiscountUses() > 0 && TidalClientData.getObserveDiscountPercent() > 0) {
        return Component.translatable("screen.trs.observe_discounted", effectiveCost, currencyName,
            TidalClientData.getObserveDiscountPercent(), TidalClientData.getObserveDiscountUses()).getString();
      }
      return effectiveCost + " " + currencyName;
    } catch (Exception ex) {
      return "?";
    }
  }

  /**
   * Discounts round up: base 10 at 25 percent gives ceil(7.5) = 8. The percent is capped at 100
   * and the result floored at 0, so the cost never goes negative.
   */
  private int effectiveObserveCost(int baseCost) {
    if (TidalClientData.getFreeObserveUses() > 0) {
      return 0;
    }
    if (TidalClientData.getObserveDiscountUses() > 0 && TidalClientData.getObserveDiscountPercent() > 0) {
      return Math.max(0, (int) Math.ceil(baseCost * (100 - Math.min(100, TidalClientData.getObserveDiscountPercent())) / 100.0));
    }
    return baseCost;
  }

  /**
   * Same fallbacks as getCurrencyDisplay but with the redeem currency; a failing lookup shows the
   * bare price.
   */
  private String getBuyCurrencyDisplay(int level, int price) {
    try {
      TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
      if (!cfg.redeemCurrency.isItem()) {
        return price + " " + Component.translatable("currency.trs.vss_money").getString();
      }
      Item item = BuiltInRegistries.ITEM.get(cfg.redeemCurrency.currencyId());
      if (item == null || item == Items.AIR) {
        return price + " " + cfg.redeemCurrency.currencyId();
      }
      return price + " " + new ItemStack(item).getHoverName().getString();
    } catch (Exception ex) {
      return String.valueOf(price);
    }
  }

  private Component getPreviewHeaderHint(int level) {
    return Component.translatable("screen.trs.hint_preview_cost", getCurrencyDisplay(level));
  }

  private Component getBuyHeaderHint(OpenScreenPayload.CardPayload card) {
    return Component.translatable("screen.trs.hint_buy_cost_detail", getBuyCurrencyDisplay(card.revealedLevel(), card.buyPrice()));
  }

  /**
   * Returns the hint for whichever expanded-menu button is hovered, using the same rects as
   * drawing and clicks; null lets getHeaderTip continue to its other hints.
   */
  private Component getExpandedActionHeaderHint(int cardIndex) {
    OpenScreenPayload.CardPayload card = TidalClientData.getCard(cardIndex);
    if (card == null || card.state() != 1) {
      return null;
    }
    int[] bounds = getCardBounds(cardIndex);
    int[] buyRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 0);
    int[] preserveRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 2);
    int[] abandonRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 3);
    int[] closeRect = getExpandedCloseRect(bounds[0], bounds[1], bounds[2]);
    if (isMouseOver(lastMouseX, lastMouseY, buyRect[0], buyRect[1], buyRect[2], buyRect[3])) {
      return getBuyHeaderHint(card);
    }
    if (isMouseOver(lastMouseX, lastMouseY, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3])) {
      return Component.translatable(card.preserved() ? "screen.trs.hint_preserved" : "screen.trs.hint_preserve");
    }
    if (isMouseOver(lastMouseX, lastMouseY, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3])) {
      return Component.translatable("screen.trs.hint_button_abandon_random");
    }
    if (isMouseOver(lastMouseX, lastMouseY, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
      return Component.translatable("screen.trs.hint_button_close");
    }
    return null;
  }

  /**
   * Shows preserve details only when the expanded menu is open on a revealed card and the preserve
   * button is hovered; returns true when drawn so render skips the other tooltips.
   */
  private boolean renderPreserveTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    if (this.openMenuIndex < 0) {
      return false;
    }
    OpenScreenPayload.CardPayload card = TidalClientData.getCard(this.openMenuIndex);
    if (card == null || card.state() != 1) {
      return false;
    }
    int[] bounds = getCardBounds(this.openMenuIndex);
    int[] preserveRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 2);
    if (!isMouseOver(lastMouseX, lastMouseY, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3])) {
      return false;
    }
    List<Component> lines = new ArrayList<>();
    if (card.preserved()) {
      lines.add(Component.translatable("screen.trs.preserve_tooltip.already"));
    } else {
      lines.add(Component.translatable("screen.trs.preserve_tooltip.cost", TrsSetConfig.getPreserveCost(card.revealedLevel())));
      lines.add(Component.translatable("screen.trs.preserve_tooltip.remaining", TidalClientData.getPreserveRemaining()));
      if (TidalClientData.getPreserveRemaining() <= 0) {
        lines.add(Component.translatable("screen.trs.preserve_tooltip.no_uses"));
      } else if (Minecraft.getInstance().player == null || !Minecraft.getInstance().player.isCreative()) {
        if (TidalClientData.getTideValue() < TrsSetConfig.getPreserveCost(card.revealedLevel())) {
          lines.add(Component.translatable("screen.trs.preserve_tooltip.not_enough"));
        }
      }
    }
    graphics.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    return true;
  }

    private boolean renderMainControlTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The header button rects are already in screen pixels, so they are tested with the raw
        // mouse; every later check uses logical coordinates.
        int[] historyRect = getHistoryButtonRect();
        if (isMouseOver(lastScreenMouseX, lastScreenMouseY, historyRect[0], historyRect[1], historyRect[2], historyRect[3])) {
            graphics.renderComponentTooltip(this.font, java.util.List.of(Component.translatable("screen.trs.history.tooltip.open")), mouseX, mouseY);
            return true;
        }
        int[] drawRect = getDrawToggleRect();
        if (isMouseOver(lastScreenMouseX, lastScreenMouseY, drawRect[0], drawRect[1], drawRect[2], drawRect[3])) {
            graphics.renderComponentTooltip(this.font, java.util.List.of(Component.translatable("screen.trs.tooltip.draw_toggle")), mouseX, mouseY);
            return true;
        }
        if (openMenuIndex >= 0) {
            var card = TidalClientData.getCard(openMenuIndex);
            if (card != null && card.state() == 1) {
                int[] menu = getCardBounds(openMenuIndex);
                int[] redeemRect = getExpandedButtonRect(menu[0], menu[1], menu[2], menu[3], 0);
                int[] abandonRect = getExpandedButtonRect(menu[0], menu[1], menu[2], menu[3], 3);
                int[] closeRect = getExpandedCloseRect(menu[0], menu[1], menu[2]);
                net.minecraft.network.chat.Component tooltip = null;
                if (isMouseOver(lastMouseX, lastMouseY, redeemRect[0], redeemRect[1], redeemRect[2], redeemRect[3])) {
                    tooltip = Component.translatable("screen.trs.tooltip.redeem", getBuyCurrencyDisplay(card.revealedLevel(), card.buyPrice()));
                } else if (isMouseOver(lastMouseX, lastMouseY, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3])) {
                    tooltip = Component.translatable("screen.trs.tooltip.abandon");
                } else if (isMouseOver(lastMouseX, lastMouseY, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
                    tooltip = Component.translatable("screen.trs.tooltip.collapse");
                }
                if (tooltip != null) {
                    graphics.renderComponentTooltip(this.font, java.util.List.of(tooltip), mouseX, mouseY);
                    return true;
                }
            }
        }
        // Level chip tooltips only exist in free-choice mode and only on gray cards without a
        // preview.
        if (!TrsSetConfig.isRandomSingleObserveMode() && !TrsSetConfig.isBlindLevelObserveMode()) {
            java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
            int pageStart = getPageStartIndex();
            int pageEnd = Math.min(getTotalCardCount(), pageStart + CARD_COUNT);
            for (int index = pageStart; index < pageEnd; index++) {
                var card = TidalClientData.getCard(index);
                if (card == null || card.state() != 0 || card.previewLevel() > 0) {
                    continue;
                }
                int[] bounds = getCardBounds(index);
                for (int i = 0; i < visibleLevels.size(); i++) {
                    int level = visibleLevels.get(i);
                    int[] chip = getChipRect(bounds[0], bounds[1], bounds[2], bounds[3], i, visibleLevels.size());
                    if (isMouseOver(lastMouseX, lastMouseY, chip[0], chip[1], chip[2], chip[3])) {
                        graphics.renderComponentTooltip(this.font, java.util.List.of(Component.translatable("screen.trs.tooltip.select_level", ROMAN_LEVELS[clamp(level - 1, 0, ROMAN_LEVELS.length - 1)])), mouseX, mouseY);
                        return true;
                    }
                }
            }
        }
        // Batch level arrows are hidden in random and blind modes, so their tooltips are skipped
        // too.
        boolean randomMode = TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode();
        if (!randomMode) {
            int[] prevRect = getBatchPrevRect();
            int[] levelRect = getBatchLevelRect();
            int[] nextRect = getBatchNextRect();
            net.minecraft.network.chat.Component tooltip = null;
            if (isMouseOver(lastMouseX, lastMouseY, prevRect[0], prevRect[1], prevRect[2], prevRect[3])) {
                tooltip = Component.translatable("screen.trs.tooltip.batch_level_down");
            } else if (isMouseOver(lastMouseX, lastMouseY, levelRect[0], levelRect[1], levelRect[2], levelRect[3])) {
                tooltip = Component.translatable("screen.trs.tooltip.batch_level", getBatchDisplayLevel());
            } else if (isMouseOver(lastMouseX, lastMouseY, nextRect[0], nextRect[1], nextRect[2], nextRect[3])) {
                tooltip = Component.translatable("screen.trs.tooltip.batch_level_up");
            }
            if (tooltip != null) {
                graphics.renderComponentTooltip(this.font, java.util.List.of(tooltip), mouseX, mouseY);
                return true;
            }
        }
        int[] observeRect = getBatchObserveRect();
        if (isMouseOver(lastMouseX, lastMouseY, observeRect[0], observeRect[1], observeRect[2], observeRect[3])) {
            graphics.renderComponentTooltip(this.font, java.util.List.of(Component.translatable("screen.trs.tooltip.observe_all", getRemainingGrayCardCount())), mouseX, mouseY);
            return true;
        }
        if (getPageCount() > 1) {
            int[] prevRect = getPagePrevRect();
            int[] nextRect = getPageNextRect();
            net.minecraft.network.chat.Component tooltip = null;
            if (isMouseOver(lastMouseX, lastMouseY, prevRect[0], prevRect[1], prevRect[2], prevRect[3])) {
                tooltip = Component.translatable("screen.trs.tooltip.previous_page");
            } else if (isMouseOver(lastMouseX, lastMouseY, nextRect[0], nextRect[1], nextRect[2], nextRect[3])) {
                tooltip = Component.translatable("screen.trs.tooltip.next_page");
            }
            if (tooltip != null) {
                graphics.renderComponentTooltip(this.font, java.util.List.of(tooltip), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Hints for the preview yes and no buttons of the given card; null when neither is hovered.
     */
    private net.minecraft.network.chat.Component getPreviewActionHeaderHint(int index, int previewLevel) {
        int[] bounds = getCardBounds(index);
        int[] confirm = getPreviewButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], true);
        int[] cancel = getPreviewButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], false);
        if (isMouseOver(lastMouseX, lastMouseY, confirm[0], confirm[1], confirm[2], confirm[3])) {
            return Component.translatable("screen.trs.hint_button_confirm_preview", getCurrencyDisplay(previewLevel));
        }
        if (isMouseOver(lastMouseX, lastMouseY, cancel[0], cancel[1], cancel[2], cancel[3])) {
            return Component.translatable("screen.trs.hint_button_cancel_preview");
        }
        return null;
    }

    /**
     * Only cards in states 1 to 3 with an item are checked, against the icon rect inset by 1 unit
     * to 14 by 14.
     */
    private int getItemHoverCardIndex(double mouseX, double mouseY) {
        int pageStart = getPageStartIndex();
        int pageEnd = Math.min(getTotalCardCount(), pageStart + CARD_COUNT);
        for (int index = pageStart; index < pageEnd; index++) {
            var card = TidalClientData.getCard(index);
            if (card == null || card.itemTag().isEmpty()) {
                continue;
            }
            int state = card.state();
            if (state != 1 && state != 2 && state != 3) {
                continue;
            }
            int[] bounds = getCardBounds(index);
            int[] itemRect = getItemRect(index, bounds[0], bounds[1], bounds[2], state == 1 && openMenuIndex == index);
            if (isMouseOver(mouseX, mouseY, itemRect[0] + 1, itemRect[1] + 1, 14, 14)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Suppressed during an observation draw; otherwise shows the standard item tooltip with the
     * card's revealed count.
     */
    private void renderItemTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isObservationDrawActive()) {
            return;
        }
        if (hoveredItemCardIndex < 0) {
            return;
        }
        var card = TidalClientData.getCard(hoveredItemCardIndex);
        if (card == null || card.itemTag().isEmpty()) {
            return;
        }
        ItemStack stack = parseClientItem(card.itemTag());
        stack.setCount(card.revealedCount());
        graphics.renderTooltip(this.font, stack, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double actualMouseX = mouseX;
        double actualMouseY = mouseY;
        // From here mouseX and mouseY are logical panel units; the originals are kept for the spin
        // overlay and header buttons, which work in screen space.
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        // Only left clicks are handled here; other buttons go to the base Screen with logical
        // coordinates.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // An active spin session takes every left click.
        if (TidalClientData.getSpin() != null) {
            return handleSpinOverlayClick(actualMouseX, actualMouseY);
        }
        if (spinEntryConfirmIndex >= 0) {
            int[] confirmRect = getSpinEntryConfirmYesRect();
            int[] cancelRect = getSpinEntryConfirmNoRect();
            if (isMouseOver(mouseX, mouseY, confirmRect[0], confirmRect[1], confirmRect[2], confirmRect[3])) {
                int index = spinEntryConfirmIndex;
                spinEntryConfirmIndex = -1;
                // Yes sends action 6 for the stored card index and closes any open menu.
                PacketDistributor.sendToServer(new InteractCardPayload(index, 6, 0));
                playClientSound("minecraft:block.beacon.activate", 0.55F, 1.05F);
                openMenuIndex = -1;
                return true;
            }
            if (isMouseOver(mouseX, mouseY, cancelRect[0], cancelRect[1], cancelRect[2], cancelRect[3])) {
                spinEntryConfirmIndex = -1;
                return true;
            }
            // Clicks outside the buttons are swallowed while the dialog is open.
            return true;
        }
        if (batchConfirmOpen) {
            int[] confirmRect = getBatchConfirmYesRect();
            int[] cancelRect = getBatchConfirmNoRect();
            if (isMouseOver(mouseX, mouseY, confirmRect[0], confirmRect[1], confirmRect[2], confirmRect[3])) {
                batchConfirmOpen = false;
                // Batch observe sends action 5 with the page's first index and the chosen level.
                PacketDistributor.sendToServer(new InteractCardPayload(getPageStartIndex(), 5, getBatchActualLevel()));
                setTransientHeaderTip(Component.translatable("screen.trs.batch_requested"));
                playClientSound("minecraft:block.amethyst_block.chime", 0.7F, 1.05F);
                return true;
            }
            if (isMouseOver(mouseX, mouseY, cancelRect[0], cancelRect[1], cancelRect[2], cancelRect[3])) {
                batchConfirmOpen = false;
                playClientSound("minecraft:ui.button.click", 0.65F, 0.85F);
                return true;
            }
            return true;
        }
        // The header toggle and history buttons respond even during animations; the history
        // request itself is skipped while animating.
        int[] drawToggleRect = getDrawToggleRect();
        if (isMouseOver(actualMouseX, actualMouseY, drawToggleRect[0], drawToggleRect[1], drawToggleRect[2], drawToggleRect[3])) {
            localObserveDrawEnabled = !localObserveDrawEnabled;
            setTransientHeaderTip(Component.translatable(localObserveDrawEnabled ? "screen.trs.draw_enabled" : "screen.trs.draw_disabled"));
            playClientSound("minecraft:ui.button.click", 0.65F, localObserveDrawEnabled ? 1.15F : 0.85F);
            return true;
        }
        int[] historyRect = getHistoryButtonRect();
        if (isMouseOver(actualMouseX, actualMouseY, historyRect[0], historyRect[1], historyRect[2], historyRect[3])) {
            if (!isAnyAnimating()) {
                PacketDistributor.sendToServer(new HistoryActionPayload(HistoryActionPayload.OPEN));
                playClientSound("minecraft:item.book.page_turn", 0.65F, 1.0F);
            }
            return true;
        }
        // All other input is blocked while a draw, reel or flip runs.
        if (isAnyAnimating()) {
            return false;
        }
        if (handlePageControlClick(mouseX, mouseY)) {
            return true;
        }
        if (handleBatchBarClick(mouseX, mouseY)) {
            return true;
        }
        // With a menu open, its buttons are checked first. Clicking the same card keeps the menu,
        // clicking another revealed card moves it there, and any other click closes it and then
        // falls through to normal card handling.
        if (openMenuIndex >= 0) {
            int originalMenuIndex = openMenuIndex;
            int[] bounds = getCardBounds(openMenuIndex);
            if (isMouseOver(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                int[] redeemRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 0);
                int[] preserveRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 2);
                int[] abandonRect = getExpandedButtonRect(bounds[0], bounds[1], bounds[2], bounds[3], 3);
                int[] closeRect = getExpandedCloseRect(bounds[0], bounds[1], bounds[2]);
                if (isMouseOver(mouseX, mouseY, redeemRect[0], redeemRect[1], redeemRect[2], redeemRect[3])) {
                    var card = TidalClientData.getCard(openMenuIndex);
                    // Buy sends action 3 only when the client-side afford check passes, or when
                    // the card is null; otherwise only the shortfall tip is shown.
                    if (card == null || canAffordPurchase(card.revealedLevel(), card.buyPrice())) {
                        PacketDistributor.sendToServer(new InteractCardPayload(openMenuIndex, 3, 0));
                        playClientSound("minecraft:entity.experience_orb.pickup", 0.7F, 1.25F);
                    } else {
                        setTransientHeaderTip(Component.translatable("screen.trs.hint_not_enough_buy"));
                    }
                    return true;
                }
                if (isMouseOver(mouseX, mouseY, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3])) {
                    var card = TidalClientData.getCard(openMenuIndex);
                    boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
                    // Preserve repeats the greyed-out conditions from renderWhiteCardExpanded and
                    // sends action 7 only when all pass; a click on the greyed button does
                    // nothing.
                    if (card != null && !card.preserved() && TidalClientData.getPreserveRemaining() > 0
                        && (creative || TidalClientData.getTideValue() >= TrsSetConfig.getPreserveCost(card.revealedLevel()))) {
                        PacketDistributor.sendToServer(new InteractCardPayload(openMenuIndex, 7, 0));
                        playClientSound("minecraft:block.amethyst_block.chime", 0.55F, 1.15F);
                    }
                    return true;
                }
                if (isMouseOver(mouseX, mouseY, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3])) {
                    var card = TidalClientData.getCard(openMenuIndex);
                    net.minecraft.network.chat.Component abandonTip = Component.translatable("screen.trs.hint_abandoned_result");
                    if (card != null) {
                        // The tip quotes the fixed-seed preview from
                        // getAbandonCompensationPreview; the request is action 4 and the menu
                        // closes right away.
                        ItemStack compensation = getAbandonCompensationPreview(card.revealedLevel());
                        if (!compensation.isEmpty()) {
                            abandonTip = Component.translatable("screen.trs.hint_abandoned_with_reward", compensation.getHoverName().getString(), compensation.getCount());
                        }
                    }
                    PacketDistributor.sendToServer(new InteractCardPayload(openMenuIndex, 4, 0));
                    playClientSound("minecraft:block.note_block.bass", 0.55F, 0.75F);
                    setTransientHeaderTip(abandonTip);
                    openMenuIndex = -1;
                    return true;
                }
                if (isMouseOver(mouseX, mouseY, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
                    playClientSound("minecraft:ui.button.click", 0.6F, 1.0F);
                    openMenuIndex = -1;
                    return true;
                }
            }
            int clickedIndex = getCardIndex(mouseX, mouseY);
            if (clickedIndex >= 0) {
                var card = TidalClientData.getCard(clickedIndex);
                if (clickedIndex == originalMenuIndex) {
                    return true;
                }
                openMenuIndex = -1;
                if (card != null && card.state() == 1) {
                    openMenuIndex = clickedIndex;
                    return true;
                }
            }
            openMenuIndex = -1;
        }
        int index = getCardIndex(mouseX, mouseY);
        if (index < 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        var card = TidalClientData.getCard(index);
        if (card == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int[] bounds = getCardBounds(index);
        int cx = bounds[0];
        int cy = bounds[1];
        int cw = bounds[2];
        int ch = bounds[3];

        if (card.state() == 0) {
            int previewLevel = card.previewLevel();
            // Random-single mode selects the card's random level from a click anywhere on an
            // unpreviewed gray card, sending action 1 with that level.
            if (TrsSetConfig.isRandomSingleObserveMode() && previewLevel <= 0) {
                int level = card.randomLevel();
                if (level > 0) {
                    playLevelSelectSound(level);
                    PacketDistributor.sendToServer(new InteractCardPayload(index, 1, level));
                    return true;
                }
            }
            // Blind mode sends action 1 with the configured blind cost level.
            if (TrsSetConfig.isBlindLevelObserveMode() && previewLevel <= 0) {
                int level = TrsSetConfig.getBlindLevelCostLevel();
                playLevelSelectSound(level);
                PacketDistributor.sendToServer(new InteractCardPayload(index, 1, level));
                return true;
            }
            // With a preview, yes sends action 2 after the afford check and no sends action 1 with
            // level 0.
            if (previewLevel > 0) {
                int[] confirm = getPreviewButtonRect(cx, cy, cw, ch, true);
                int[] cancel = getPreviewButtonRect(cx, cy, cw, ch, false);
                if (isMouseOver(mouseX, mouseY, confirm[0], confirm[1], confirm[2], confirm[3])) {
                    if (canAffordObserve(previewLevel)) {
                        PacketDistributor.sendToServer(new InteractCardPayload(index, 2, 0));
                    } else {
                        setTransientHeaderTip(Component.translatable("screen.trs.hint_not_enough_observe"));
                    }
                    return true;
                }
                if (isMouseOver(mouseX, mouseY, cancel[0], cancel[1], cancel[2], cancel[3])) {
                    playClientSound("minecraft:ui.button.click", 0.6F, 1.0F);
                    PacketDistributor.sendToServer(new InteractCardPayload(index, 1, 0));
                    return true;
                }
            }
            // Other clicks on gray cards are consumed; in free-choice mode a chip click selects
            // its level first.
            if (TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode()) {
                return true;
            }
            java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
            for (int i = 0; i < visibleLevels.size(); i++) {
                int level = visibleLevels.get(i);
                int[] chip = getChipRect(cx, cy, cw, ch, i, visibleLevels.size());
                if (isMouseOver(mouseX, mouseY, chip[0], chip[1], chip[2], chip[3])) {
                    playLevelSelectSound(level);
                    PacketDistributor.sendToServer(new InteractCardPayload(index, 1, level));
                    return true;
                }
            }
            return true;
        }

        // A click on a revealed card opens its buy menu.
        if (card.state() == 1) {
            openMenuIndex = index;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }
    private boolean handleBatchBarClick(double mouseX, double mouseY) {
        // Spin mode buttons are checked first when the spin feature is enabled; they send action 6
        // with card index -1 and the mode.
        if (TidalSpinConfig.enabled()) {
            for (int mode = 1; mode <= 3; mode++) {
                int[] modeRect = getSpinModeRect(mode);
                if (isMouseOver(mouseX, mouseY, modeRect[0], modeRect[1], modeRect[2], modeRect[3])) {
                    if (!TidalSpinConfig.canStartMode(mode, TidalClientData.getTideValue())) {
                        setTransientHeaderTip(Component.translatable("screen.trs.spin.not_enough_progress"));
                        playClientSound("minecraft:block.note_block.bass", 0.45F, 0.65F);
                        return true;
                    }
                    PacketDistributor.sendToServer(new InteractCardPayload(-1, 6, mode));
                    openMenuIndex = -1;
                    playClientSound("minecraft:block.beacon.activate", 0.55F, 1.15F);
                    return true;
                }
            }
        }
        int[] prevRect = getBatchPrevRect();
        int[] nextRect = getBatchNextRect();
        int[] observeRect = getBatchObserveRect();
        java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
        boolean randomMode = TrsSetConfig.isRandomSingleObserveMode() || TrsSetConfig.isBlindLevelObserveMode();
        if (!randomMode && isMouseOver(mouseX, mouseY, prevRect[0], prevRect[1], prevRect[2], prevRect[3])) {
            if (!visibleLevels.isEmpty()) {
                // Level arrows wrap around; with three visible levels, going back from 0 gives (0
                // - 1 + 3) % 3 = 2.
                batchLevelDisplayIndex = (batchLevelDisplayIndex - 1 + visibleLevels.size()) % visibleLevels.size();
                playLevelSelectSound(getBatchActualLevel());
            }
            return true;
        }
        if (!randomMode && isMouseOver(mouseX, mouseY, nextRect[0], nextRect[1], nextRect[2], nextRect[3])) {
            if (!visibleLevels.isEmpty()) {
                batchLevelDisplayIndex = (batchLevelDisplayIndex + 1) % visibleLevels.size();
                playLevelSelectSound(getBatchActualLevel());
            }
            return true;
        }
        // Batch observe opens a confirm dialog instead of sending, unless the page has no gray
        // cards.
        if (isMouseOver(mouseX, mouseY, observeRect[0], observeRect[1], observeRect[2], observeRect[3])) {
            if (getRemainingGrayCardCount() <= 0) {
                setTransientHeaderTip(Component.translatable("screen.trs.batch_no_cards"));
                return true;
            }
            batchConfirmOpen = true;
            openMenuIndex = -1;
            playClientSound("minecraft:block.amethyst_block.chime", 0.65F, 0.95F);
            return true;
        }
        return false;
    }

    /**
     * Page arrows are consumed even at the ends; a page turn closes any open menu.
     */
    private boolean handlePageControlClick(double mouseX, double mouseY) {
        int pageCount = getPageCount();
        if (pageCount <= 1) return false;
        int[] prev = getPagePrevRect();
        int[] next = getPageNextRect();
        if (isMouseOver(mouseX, mouseY, prev[0], prev[1], prev[2], prev[3])) {
            if (currentPage > 0) {
                currentPage--;
                openMenuIndex = -1;
                playClientSound("minecraft:item.book.page_turn", 0.55F, 0.9F);
            }
            return true;
        }
        if (isMouseOver(mouseX, mouseY, next[0], next[1], next[2], next[3])) {
            if (currentPage < pageCount - 1) {
                currentPage++;
                openMenuIndex = -1;
                playClientSound("minecraft:item.book.page_turn", 0.55F, 1.1F);
            }
            return true;
        }
        return false;
    }

    private boolean handleSpinOverlayClick(double mouseX, double mouseY) {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin == null) return false;
        float overlayScale = getOverlayScale(SPIN_OVERLAY_WIDTH, SPIN_OVERLAY_HEIGHT);
        int overlayOriginX = getOverlayOriginX(SPIN_OVERLAY_WIDTH, overlayScale);
        int overlayOriginY = getOverlayOriginY(SPIN_OVERLAY_HEIGHT, overlayScale);
        // Converted to overlay units with the same scale and origin as renderSpinOverlay.
        mouseX = screenToOverlayX(mouseX, overlayOriginX, overlayScale);
        mouseY = screenToOverlayY(mouseY, overlayOriginY, overlayScale);
        // While the settle confirm is open only its buttons act; yes sends the settle action,
        // plays a sound chosen by whether there is a reward, and clears the spin locally.
        if (spinSettleConfirmOpen) {
            int[] yes = getSpinSettleYesRect();
            int[] no = getSpinSettleNoRect();
            if (isMouseOver(mouseX, mouseY, yes[0], yes[1], yes[2], yes[3])) {
                PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_SETTLE, 0));
                playClientSound(spin.rewardAmount() > 0 ? "minecraft:ui.toast.challenge_complete" : "minecraft:block.note_block.bass",
                        spin.rewardAmount() > 0 ? 0.8F : 0.55F,
                        spin.rewardAmount() > 0 ? 1.0F : 0.75F);
                TidalClientData.clearSpin();
                spinMirrorSlot = -1;
                spinSettleConfirmOpen = false;
                return true;
            }
            if (isMouseOver(mouseX, mouseY, no[0], no[1], no[2], no[3])) {
                spinSettleConfirmOpen = false;
                playClientSound("minecraft:ui.button.click", 0.65F, 0.9F);
                return true;
            }
            return true;
        }
        // Clicks are swallowed during a reel animation.
        if (isSpinAnimationActive()) return true;
        int[] overlay = getSpinOverlayRect();
        int x = overlay[0];
        int y = overlay[1];
        int w = overlay[2];
        int h = overlay[3];
        int slotW = 58;
        int slotH = 58;
        int lockH = 16;
        int gap = 10;
        int slotsTotal = slotW * 5 + gap * 4;
        int startX = x + (w - slotsTotal) / 2;
        int slotY = getSpinSlotY(y);
        for (int i = 0; i < 5; i++) {
            int sx = startX + i * (slotW + gap);
            int lockY = slotY + slotH + 5;
            if (isMouseOver(mouseX, mouseY, sx + 5, lockY, slotW - 10, lockH)) {
                // Lock buttons send the slot index; the sound reflects the slot's state before the
                // click.
                PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_LOCK, i));
                playClientSound(spin.locked()[i] ? "minecraft:block.iron_trapdoor.open" : "minecraft:block.iron_trapdoor.close", 0.55F, 1.2F);
                return true;
            }
        }
        int orbSector = getSpinOrbSector(mouseX, mouseY);
        if (orbSector >= 0 && orbSector < spin.orbs().length) {
            int op = spin.orbs()[orbSector];
            // Mirror selection: after an op-4 orb is chosen, clicking a different non-op-4 orb
            // sends source x 10 + target, so source 1 and target 3 send 13; clicking the selected
            // orb or another op-4 orb keeps the selection.
            if (spinMirrorSlot >= 0) {
                if (orbSector != spinMirrorSlot && op != 4) {
                    PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_MIRROR,
                            spinMirrorSlot * 10 + orbSector));
                    spinMirrorSlot = -1;
                    playClientSound("minecraft:block.amethyst_block.chime", 0.5F, 1.55F);
                }
                return true;
            }
            // Op-4 orbs start a mirror selection instead of firing an action.
            if (op == 4) {
                spinMirrorSlot = orbSector;
                playClientSound("minecraft:block.amethyst_block.chime", 0.45F, 1.35F);
                return true;
            }
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_ORB, orbSector));
            playClientSound("minecraft:item.trident.riptide_1", 0.55F, 1.15F);
            return true;
        }
        int orbY = y + h - 94;
        int orbW = 94;
        int orbH = 24;
        int orbGap = 12;
        int orbTotal = orbW * 3 + orbGap * 2;
        int orbStart = x + (w - orbTotal) / 2;
        for (int i = 0; i < 0; i++) {
            int ox = orbStart + i * (orbW + orbGap);
            if (!isMouseOver(mouseX, mouseY, ox, orbY, orbW, orbH)) continue;
            int op = i < spin.orbs().length ? spin.orbs()[i] : 0;
            if (spinMirrorSlot >= 0) {
                if (i != spinMirrorSlot && op != 4) {
                    PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_MIRROR,
                            spinMirrorSlot * 10 + i));
                    spinMirrorSlot = -1;
                }
                return true;
            }
            if (op == 4) {
                spinMirrorSlot = i;
                return true;
            }
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), TidalSpinActionPayload.ACTION_ORB, i));
            playClientSound("minecraft:item.trident.riptide_1", 0.55F, 1.15F);
            return true;
        }
        int settleW = 96;
        int settleH = 22;
        int settleX = x + (w - settleW) / 2;
        int settleY = y + h - 42;
        // Settle opens a confirm box first rather than sending.
        if (isMouseOver(mouseX, mouseY, settleX, settleY, settleW, settleH)) {
            spinSettleConfirmOpen = true;
            playClientSound("minecraft:ui.button.click", 0.65F, 1.1F);
            return true;
        }
        // A click on empty overlay space cancels a pending mirror selection.
        spinMirrorSlot = -1;
        return true;
    }

    /**
     * The overlay rect is in overlay-local units with origin 0, 0; screen placement comes from
     * getOverlayOriginX and getOverlayOriginY.
     */
    private int[] getSpinOverlayRect() {
        return new int[]{0, 0, SPIN_OVERLAY_WIDTH, SPIN_OVERLAY_HEIGHT};
    }

    /**
     * Unlike the panel, overlays never scale above 1, with an 18-pixel margin on each side.
     * Example: 480 by 270 leaves 444 by 234, so the spin overlay gets min(0.793, 0.557) = 0.557
     * and is placed at (84, 18).
     */
    private float getOverlayScale(int designWidth, int designHeight) {
        float availableWidth = Math.max(1, width - 36);
        float availableHeight = Math.max(1, height - 36);
        return Math.min(1.0F, Math.min(availableWidth / designWidth, availableHeight / designHeight));
    }

    private int getOverlayOriginX(int designWidth, float scale) {
        return Math.round((width - designWidth * scale) / 2.0F);
    }

    private int getOverlayOriginY(int designHeight, float scale) {
        return Math.round((height - designHeight * scale) / 2.0F);
    }

    /**
     * Inverse of the overlay transform; the scale floor avoids a division by zero.
     */
    private double screenToOverlayX(double screenX, int originX, float scale) {
        return (screenX - originX) / Math.max(0.0001F, scale);
    }

    private double screenToOverlayY(double screenY, int originY, float scale) {
        return (screenY - originY) / Math.max(0.0001F, scale);
    }

    /**
     * Release, drag and scroll are converted to logical units and ignored while anything animates.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        if (isAnyAnimating()) return false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        if (isAnyAnimating()) return false;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        if (isAnyAnimating()) return false;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key priority: Esc or E closes the settle confirm; space skips a reel animation, then a
        // draw if the skip key is enabled; Esc or E closes the batch or spin entry dialog;
        // otherwise the toggle key, Esc or E close the screen.
        if (spinSettleConfirmOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E)) {
            spinSettleConfirmOpen = false;
            return true;
        }
        if (isSpinAnimationActive() && keyCode == GLFW.GLFW_KEY_SPACE) {
            finishSpinAnimation();
            return true;
        }
        if (isObservationDrawActive() && TrsSetConfig.observeDrawSkipKeyEnabled() && keyCode == GLFW.GLFW_KEY_SPACE) {
            finishObservationDraw();
            return true;
        }
        if (batchConfirmOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E)) {
            batchConfirmOpen = false;
            return true;
        }
        if (spinEntryConfirmIndex >= 0 && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E)) {
            spinEntryConfirmIndex = -1;
            return true;
        }
        if (ClientKeyHandler.matchesToggleKey(keyCode, scanCode)) {
            // Closing with a spin session open leads to removed, which settles the session.
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Pending draws are applied before closing so reveals received mid-animation are not lost;
     * hover is cleared and the game returns to no screen.
     */
    @Override
    public void onClose() {
        if (isObservationDrawActive() || !pendingDrawQueue.isEmpty()) {
            flushObservationDraws();
        }
        hoveredItemCardIndex = -1;
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Call before opening a screen that will return to this instance, so its next init keeps the
     * menu and animation baseline.
     */
    public void preserveStateForSubscreenReturn() {
        this.preserveStateOnNextInit = true;
    }

    /**
     * Tests only the current page's slots that hold cards, in logical units.
     */
    private int getCardIndex(double mouseX, double mouseY) {
        int start = getPageStartIndex();
        int end = Math.min(getTotalCardCount(), start + CARD_COUNT);
        for (int i = start; i < end; i++) {
            int[] bounds = getCardBounds(i);
            if (isMouseOver(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Half-open bounds, so a rect's right and bottom edges belong to the next rect.
     */
    private boolean isMouseOver(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Same right-to-left arithmetic as renderHeaderBar, then scaled into screen pixels because
     * mouseClicked and the tooltip test it with raw coordinates.
     */
    private int[] getDrawToggleRect() {
        int headerX = panelX + 24;
        int headerW = panelWidth - 48;
        String count = Component.translatable("screen.trs.opened_count", getOpenedCount(), getTotalCardCount()).getString();
        int countX = headerX + headerW - font.width(count);
        int logicalX = countX - DRAW_TOGGLE_WIDTH - DRAW_TOGGLE_GAP;
        int logicalY = panelY + 19;
        return new int[]{Math.round(panelRenderX + logicalX * layoutScale), Math.round(panelRenderY + logicalY * layoutScale),
                Math.round(DRAW_TOGGLE_WIDTH * layoutScale), Math.round(DRAW_TOGGLE_HEIGHT * layoutScale)};
    }

    private int[] getHistoryButtonRect() {
        int[] toggle = getDrawToggleRect();
        // Shifted left by 28 scaled units, the 22-unit button plus its 6-unit gap, matching
        // renderHeaderBar.
        return new int[]{toggle[0] - Math.round(28.0F * layoutScale), toggle[1], Math.round(HISTORY_BUTTON_WIDTH * layoutScale), toggle[3]};
    }

    /**
     * Top of the bottom bar, 370 - 12 - 44 + 8 = 322 with the design size.
     */
    private int getBatchBarY() {
        return panelY + panelHeight - PANEL_INNER_PADDING - BOTTOM_ACTION_BAR_HEIGHT + 8;
    }

    private int[] getBatchPrevRect() {
        // Arrows, level label and observe button span 160 units, centered at x 240, with y at 333.
        int totalW = BATCH_LEVEL_BUTTON_W + 4 + BATCH_LEVEL_BUTTON_W + 4 + BATCH_LEVEL_BUTTON_W + 10 + BATCH_OBSERVE_BUTTON_W;
        int x = panelX + (panelWidth - totalW) / 2;
        int y = getBatchBarY() + 13 - 2;
        return new int[]{x, y, BATCH_LEVEL_BUTTON_W, BATCH_LEVEL_BUTTON_H};
    }

    private int[] getBatchLevelRect() {
        int[] prev = getBatchPrevRect();
        return new int[]{prev[0] + prev[2] + 4, prev[1], BATCH_LEVEL_BUTTON_W, BATCH_LEVEL_BUTTON_H};
    }

    private int[] getBatchNextRect() {
        int[] level = getBatchLevelRect();
        return new int[]{level[0] + level[2] + 4, level[1], BATCH_LEVEL_BUTTON_W, BATCH_LEVEL_BUTTON_H};
    }

    private int[] getBatchObserveRect() {
        int[] next = getBatchNextRect();
        int y = getBatchBarY() + 13 - 2;
        return new int[]{next[0] + next[2] + 10, y, BATCH_OBSERVE_BUTTON_W, BATCH_OBSERVE_BUTTON_H};
    }

    private int[] getSpinModeRect(int mode) {
        // Mode buttons start 34 units in and step 46 (42 wide plus a 4-unit gap); the mode is
        // clamped to 1..3.
        int x = panelX + 34 + (Math.max(1, Math.min(3, mode)) - 1) * 46;
        int y = getIndependentSpinBarY() + 21;
        return new int[]{x, y, SPIN_MODE_BUTTON_W, SPIN_MODE_BUTTON_H};
    }

    private int getIndependentSpinBarY() {
        // The spin bar starts 8 units above the batch bar, at 314 in the design layout, so mode
        // buttons land at y 335.
        return getBatchBarY() - 8;
    }

    private String spinModeShortName(int mode) {
        return switch (mode) {
            case 2 -> tr("screen.trs.spin.mode.returning");
            case 3 -> tr("screen.trs.spin.mode.deep");
            default -> tr("screen.trs.spin.mode.shallow");
        };
    }

    private int[] getPagePrevRect() {
        int w = 22;
        int h = 18;
        int x = panelX + panelWidth - 138;
        // Page controls sit at x 502 and y 333: prev 22 wide, a 34-wide label at 528, next at 566.
        int y = getBatchBarY() + (BOTTOM_ACTION_BAR_HEIGHT - h) / 2 - 2;
        return new int[]{x, y, w, h};
    }

    private int[] getPageLabelRect() {
        int[] prev = getPagePrevRect();
        return new int[]{prev[0] + prev[2] + 4, prev[1], 34, prev[3]};
    }

    private int[] getPageNextRect() {
        int[] label = getPageLabelRect();
        return new int[]{label[0] + label[2] + 4, label[1], 22, label[3]};
    }

    private int[] getBatchConfirmYesRect() {
        int w = 58;
        int h = 18;
        // Yes sits at (257, 193) inside the 190 by 72 box; no is 14 units to its right.
        int x = panelX + (panelWidth - 190) / 2 + 32;
        int y = panelY + (panelHeight - 72) / 2 + 44;
        return new int[]{x, y, w, h};
    }

    private int[] getBatchConfirmNoRect() {
        int[] yes = getBatchConfirmYesRect();
        return new int[]{yes[0] + yes[2] + 14, yes[1], yes[2], yes[3]};
    }

    private int[] getSpinEntryConfirmYesRect() {
        int w = 66;
        int h = 18;
        // Yes sits at (241, 219) inside the 260 by 128 box; no is 18 units to its right.
        int x = panelX + (panelWidth - 260) / 2 + 51;
        int y = panelY + (panelHeight - 128) / 2 + 98;
        return new int[]{x, y, w, h};
    }

    private int[] getSpinEntryConfirmNoRect() {
        int[] yes = getSpinEntryConfirmYesRect();
        return new int[]{yes[0] + yes[2] + 18, yes[1], yes[2], yes[3]};
    }

    /**
     * An empty level list resets the index to 0; otherwise the index is clamped in case the list
     * shrank.
     */
    private void normalizeBatchLevelSelection() {
        List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
        if (visibleLevels.isEmpty()) {
            batchLevelDisplayIndex = 0;
            return;
        }
        batchLevelDisplayIndex = clamp(batchLevelDisplayIndex, 0, visibleLevels.size() - 1);
    }

    /**
     * Falls back to level 1 when no level is visible.
     */
    private int getBatchActualLevel() {
        List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
        if (visibleLevels.isEmpty()) return 1;
        normalizeBatchLevelSelection();
        return visibleLevels.get(batchLevelDisplayIndex);
    }

    private String getBatchDisplayLevel() {
        int level = getBatchActualLevel();
        if (level >= 1 && level <= ROMAN_LEVELS.length) {
            return ROMAN_LEVELS[level - 1];
        }
        return "?";
    }

    /**
     * Only the current page is counted, bounded by the card list size.
     */
    private int getRemainingGrayCardCount() {
        int count = 0;
        List<OpenScreenPayload.CardPayload> cards = TidalClientData.getCards();
        int start = getPageStartIndex();
        int end = Math.min(cards.size(), start + CARD_COUNT);
        for (int i = start; i < end; i++) {
            OpenScreenPayload.CardPayload card = cards.get(i);
            if (card != null && card.state() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: with layoutScale 0.632 and panelRenderX 37, screen x 100 maps to round(63 / 0.632)
     * = 100 logical units.
     */
    private int toLogicalX(double mouseX) {
        return Math.round((float) ((mouseX - panelRenderX) / Math.max(layoutScale, 0.0001F)));
    }

    private int toLogicalY(double mouseY) {
        return Math.round((float) ((mouseY - panelRenderY) / Math.max(layoutScale, 0.0001F)));
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("trs", "textures/" + path + ".png");
    }

    /**
     * Stretches the whole texture into the target rect.
     */
    private void blitTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight) {
        graphics.blit(texture, x, y, width, height, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    /**
     * Example with the panel: the top 60 rows and bottom 16 rows are copied at size, and texture
     * rows 60 to 283 stretch over 294 target rows starting at y 60.
     */
    private void blitVerticalThreeSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight, int top, int bottom) {
        int middleSourceHeight = textureHeight - top - bottom;
        int middleTargetHeight = Math.max(0, height - top - bottom);
        graphics.blit(texture, x, y, width, top, 0.0F, 0.0F, textureWidth, top, textureWidth, textureHeight);
        if (middleTargetHeight > 0 && middleSourceHeight > 0) {
            graphics.blit(texture, x, y + top, width, middleTargetHeight, 0.0F, top, textureWidth, middleSourceHeight, textureWidth, textureHeight);
        }
        graphics.blit(texture, x, y + height - bottom, width, bottom, 0.0F, textureHeight - bottom, textureWidth, bottom, textureWidth, textureHeight);
    }

    /**
     * Corners keep their texel size, edges stretch along one axis and the center along both; the
     * right and bottom borders shrink for rects smaller than the border. Example: a 42 by 16
     * button gets a 28 by 8 center from the 50 by 10 source center.
     */
    private void blitNineSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight, int borderX, int borderY) {
        int right = Math.min(borderX, width);
        int bottom = Math.min(borderY, height);
        int centerSourceWidth = textureWidth - borderX * 2;
        int centerSourceHeight = textureHeight - borderY * 2;
        int centerTargetWidth = Math.max(0, width - borderX - right);
        int centerTargetHeight = Math.max(0, height - borderY - bottom);

        blitSlice(graphics, texture, x, y, borderX, borderY, 0, 0, borderX, borderY, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y, centerTargetWidth, borderY, borderX, 0, centerSourceWidth, borderY, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y, right, borderY, textureWidth - right, 0, right, borderY, textureWidth, textureHeight);

        blitSlice(graphics, texture, x, y + borderY, borderX, centerTargetHeight, 0, borderY, borderX, centerSourceHeight, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y + borderY, centerTargetWidth, centerTargetHeight, borderX, borderY, centerSourceWidth, centerSourceHeight, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y + borderY, right, centerTargetHeight, textureWidth - right, borderY, right, centerSourceHeight, textureWidth, textureHeight);

        blitSlice(graphics, texture, x, y + height - bottom, borderX, bottom, 0, textureHeight - bottom, borderX, bottom, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y + height - bottom, centerTargetWidth, bottom, borderX, textureHeight - bottom, centerSourceWidth, bottom, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y + height - bottom, right, bottom, textureWidth - right, textureHeight - bottom, right, bottom, textureWidth, textureHeight);
    }

    private void blitSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        // Zero-size slices are skipped.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        graphics.blit(texture, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    /**
     * The optional shadow is a separate pass offset by one unit in TEXT_GLOW_SHADOW, drawn beneath
     * the text.
     */
    private void drawCenteredText(GuiGraphics graphics, String text, int centerX, int y, int color, boolean shadow) {
        int textX = centerX - font.width(text) / 2;
        if (shadow) {
            graphics.drawString(font, text, textX + 1, y + 1, TEXT_GLOW_SHADOW, false);
        }
        graphics.drawString(font, text, textX, y, color, false);
    }

    /**
     * Four one-unit strips along the inside of the rect bounds.
     */
    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Matching is by exact colour value; any colour other than the three keyed ones,
     * PRESERVE_BUTTON included, gets the gray texture.
     */
    private ResourceLocation getButtonTexture(int color) {
        if (color == GOLD_ACCENT) return BUTTON_GOLD_TEXTURE;
        if (color == SUCCESS_BUTTON) return BUTTON_GREEN_TEXTURE;
        if (color == DANGER_BUTTON) return BUTTON_RED_TEXTURE;
        return BUTTON_GRAY_TEXTURE;
    }

    /**
     * Checks the draw overlay, then the reel animation (which may end it as a side effect), then
     * every flip slot on all pages.
     */
    private boolean isAnyAnimating() {
        if (isObservationDrawActive()) return true;
        if (isSpinAnimationActive()) return true;
        long now = System.currentTimeMillis();
        long flipDuration = getFlipDurationMs();
        for (long t : flipStartTime) {
            if (t > 0 && flipDuration > 0 && now - t < flipDuration) return true;
        }
        return false;
    }

    /**
     * Item components are decoded with the registry access of the current connection; without a
     * connection an empty provider is used.
     */
    private static ItemStack parseClientItem(CompoundTag itemTag) {
        Minecraft mc = Minecraft.getInstance();
        HolderLookup.Provider provider = mc.getConnection() != null
                ? mc.getConnection().registryAccess()
                : RegistryAccess.EMPTY;
        return ItemStack.parseOptional(provider, itemTag);
    }

    /**
     * Sounds play only with a client player present; an id with no registered sound is skipped.
     */
    private void playClientSound(String soundId, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(soundId));
        if (sound != null) {
            mc.player.playSound(sound, volume, pitch);
        }
    }

    /**
     * Levels 1 and 2 share a click sound and differ only by pitch; higher levels use other sounds
     * at lower volume.
     */
    private void playLevelSelectSound(int level) {
        String soundId = switch (level) {
            case 1 -> "minecraft:ui.button.click";
            case 2 -> "minecraft:ui.button.click";
            case 3 -> "minecraft:block.amethyst_block.hit";
            case 4 -> "minecraft:block.amethyst_block.chime";
            case 5 -> "minecraft:block.beacon.power_select";
            default -> "minecraft:ui.button.click";
        };
        float volume = switch (level) {
            case 3, 4 -> 0.48f;
            case 5 -> 0.42f;
            default -> 0.58f;
        };
        float pitch = switch (level) {
            case 1 -> 0.88f;
            case 2 -> 1.12f;
            case 3 -> 0.92f;
            case 4 -> 1.06f;
            case 5 -> 1.18f;
            default -> 1.0f;
        };
        playClientSound(soundId, volume, pitch);
    }
    /**
     * When max is below min, max is returned, so clamp(v, 0, -1) gives -1.
     */
    private int clamp(int v, int min, int max) {
        if (max < min) return max;
        return Math.max(min, Math.min(max, v));
    }
    /**
     * Per-channel add saturating at 255 with alpha kept; getHeaderColor uses it with 16.
     */
    private int brighten(int color, int amount) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.min(255, ((color >>> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >>> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    /**
     * Per-channel subtract floored at 0 with alpha kept; darkening 0xFF55C76A by 62 gives channels
     * 23, 137 and 44.
     */
    private int darken(int color, int amount) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.max(0, ((color >>> 16) & 0xFF) - amount);
        int g = Math.max(0, ((color >>> 8) & 0xFF) - amount);
        int b = Math.max(0, (color & 0xFF) - amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Translate a key. */
    private String tr(String key) {
        return Component.translatable(key).getString();
    }

    /** Translate a key with format args. */
    private String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Hand indices are clamped into 0..6, so each maps to a defined key.
     */
    private String spinHandName(int hand) {
        int safe = Math.max(0, Math.min(6, hand));
        return tr("screen.trs.spin.hand." + safe);
    }

    private String spinOrbName(int op) {
        int safe = Math.floorMod(op, SPIN_ORB_COUNT);
        return tr("screen.trs.spin.orb." + safe);
    }

    /**
     * Short labels for the ring; any op maps onto one of five keys.
     */
    private String spinOrbShortName(int op) {
        return switch (Math.floorMod(op, SPIN_ORB_COUNT)) {
            case 0 -> tr("screen.trs.spin.orb_short.0");
            case 1 -> tr("screen.trs.spin.orb_short.1");
            case 2 -> tr("screen.trs.spin.orb_short.2");
            case 3 -> tr("screen.trs.spin.orb_short.3");
            default -> tr("screen.trs.spin.orb_short.4");
        };
    }

    private String spinOrbName(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int range = slot < spin.orbRanges().length ? spin.orbRanges()[slot] : 0;
        // A negative range on ops 1 to 3 means the cells are hidden, so an unknown-range name is
        // shown.
        if (range < 0 && (op == 1 || op == 2 || op == 3)) {
            return switch (op) {
                case 1 -> tr("screen.trs.spin.orb_range.double_unknown");
                case 2 -> tr("screen.trs.spin.orb_range.triple_unknown");
                default -> tr("screen.trs.spin.orb_range.drift_unknown");
            };
        }
        // Ranges are zero-based starts: op 1 covers two cells and op 2 three, so range 2 on op 2
        // reads cells 3 to 5; op 3 reads left for range 0 and right otherwise.
        return switch (op) {
            case 1 -> tr("screen.trs.spin.orb_range.double", range + 1, range + 2);
            case 2 -> tr("screen.trs.spin.orb_range.triple", range + 1, range + 3);
            case 3 -> range == 0
                    ? tr("screen.trs.spin.orb_range.drift_left")
                    : tr("screen.trs.spin.orb_range.drift_right");
            default -> spinOrbName(op);
        };
    }

    /** Localized cell-range summary line for an orb slot; null for orbs without a range. */
    private Component spinOrbRangeDescription(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int range = slot < spin.orbRanges().length ? spin.orbRanges()[slot] : 0;
        if (range < 0 && (op == 1 || op == 2 || op == 3)) {
            return Component.translatable("screen.trs.spin.orb.range_unknown");
        }
        return switch (op) {
            case 1 -> Component.translatable("screen.trs.spin.orb.range_desc", range + 1, range + 2);
            case 2 -> Component.translatable("screen.trs.spin.orb.range_desc", range + 1, range + 3);
            // Op 3 describes cells 1 to 2 for range 0 and cells 4 to 5 otherwise.
            case 3 -> range == 0
                    ? Component.translatable("screen.trs.spin.orb.range_desc", 1, 2)
                    : Component.translatable("screen.trs.spin.orb.range_desc", 4, 5);
            default -> null;
        };
    }

    private String moonPhaseName(int phase) {
        return tr("screen.trs.spin.moon_phase." + Math.floorMod(phase, MOON_PHASE_COUNT));
    }

    /**
     * 获取翻牌动画时长（毫秒），不启用时返回 0。
     */
    private long getFlipDurationMs() {
        return TrsSetConfig.enableFlipAnimation() ? TrsSetConfig.getFlipAnimationDurationMs() : 0;
    }
    /** Accent colour for a level row. */
    private int getLevelAccent(int level) {
        return getHeaderColor(level, "menu_panel_header", GOLD_ACCENT);
    }

    /**
     * When level colours apply to the target, enabling them for plain text too returns the level
     * colour unchanged; otherwise it is brightened by 16 per channel.
     */
    private int getHeaderColor(int level, String target, int fallback) {
        if (!TrsSetConfig.applyLevelColorsTo(target)) return fallback;
        int base = TrsSetConfig.getLevelColor(level);
        if (TrsSetConfig.applyLevelColorsTo("text")) return base;
        return brighten(base, 16);
    }

    private int getLevelColor(int level, String target, int fallback) {
        return TrsSetConfig.applyLevelColorsTo(target) ? TrsSetConfig.getLevelColor(level) : fallback;
    }
    /**
     * 检查玩家是否有足够货币购买观察。
     */
    private boolean canAffordObserve(int level) {
        try {
            // 创造模式免费观察
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null && mc.player.getAbilities().instabuild && TrsSetConfig.creativeFreeObserve()) {
                return true;
            }

            // Check order: creative free observe, then zero effective cost, then an observe
            // voucher for the level, then the currency count in the inventory.
            TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
            int effectiveCost = effectiveObserveCost(cfg.observeCost);
            if (effectiveCost <= 0) return true;
            if (hasObserveVoucher(level)) return true;

            return hasCurrency(cfg.observeCurrency, effectiveCost);
        } catch (Exception e) {
            return true; // 出错时默认允许
        }
    }
    
    /**
     * 检查玩家是否有足够货币购买指定金额。
     */
    private boolean canAffordPurchase(int level, int price) {
        try {
            TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
            if (hasRedeemVoucher(level)) return true;
            return hasCurrency(cfg.redeemCurrency, price);
        } catch (Exception e) {
            return true; // 出错时默认允许
        }
    }

    private boolean hasObserveVoucher(int level) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        return player != null && PlayerInventoryAccess.hasItem(player, com.calbedor.registry.ModItems.getObserveVoucher(level));
    }

    private boolean hasRedeemVoucher(int level) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        return player != null && PlayerInventoryAccess.hasItem(player, com.calbedor.registry.ModItems.getRedeemVoucher(level));
    }
    
    /**
     * 检查玩家是否有足够的货币。
     * 按 currency 的物品 ID 检查玩家 inventory；非物品货币视为足够。
     */
    private boolean hasCurrency(com.calbedor.currency.CurrencyRef currency, int requiredAmount) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null) return true;
        
        // 创造模式无限货币
        if (player.getAbilities().instabuild) return true;
        if (!currency.isItem()) return true;
        
        long count = 0;
        for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) {
                net.minecraft.resources.ResourceLocation stackId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (currency.currencyId().equals(stackId)) {
                    count += stack.getCount();
                    if (count >= requiredAmount) {
                        return true;
                    }
                }
            }
        }
        return count >= requiredAmount;
    }

    /**
     * Seeded with level x 31, so the same level previews the same compensation every time; a
     * failing roll gives an empty stack and the plain abandon tip.
     */
    private ItemStack getAbandonCompensationPreview(int level) {
        try {
            return TidalPoolsConfig.rollAbandon(level, new Random(level * 31L));
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

}

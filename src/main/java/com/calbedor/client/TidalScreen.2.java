package com.calbedor.client;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.data.PlayerInventoryAccess;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalActionResultPayload;
import com.calbedor.registry.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TidalScreen extends Screen {

    private static boolean localObserveDrawEnabled = true;
    private static final ResourceLocation CARD_IDLE_TEXTURE = texture("gui/card_idle");
    private static final ResourceLocation CARD_PREVIEW_TEXTURE = texture("gui/card_preview");

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private int lastMouseX;
    private int lastMouseY;

    private int hoveredCardIndex = -1;
    private int hoveredItemCardIndex = -1;
    private int openMenuIndex = -1;

    private Component transientHeaderTip;
    private long transientHeaderTipUntilMs;

    private final long[] flipStartTime = new long[108];
    private final int[] lastState = new int[108];
    private final int[] flipFromState = new int[108];
    private final int[] flipToState = new int[108];

    private int drawCardIndex = -1;
    private long drawStartTime;
    private long drawFinishedAtMs;
    private long drawLastFrameMs;
    private int drawLastSoundSlot = Integer.MIN_VALUE;
    private float drawSpinnerAngle;
    private OpenScreenPayload.CardPayload pendingDrawReveal;
    private final List<ItemStack> drawStrip = new ArrayList<>(78);
    private final ArrayDeque<PendingObservationDraw> pendingDrawQueue = new ArrayDeque<>();

    private int currentPage;
    private int spinEntryConfirmIndex = -1;

    // Queued observation reveal waiting for its draw animation.
    private record PendingObservationDraw(int index, OpenScreenPayload.CardPayload card) {}

    private void renderPageControls(GuiGraphics graphics) {
        int pageCount = getPageCount();
        if (pageCount <= 1) {
            return;
        }

        int[] prev = getPagePrevRect();
        int[] next = getPageNextRect();
        int[] label = getPageLabelRect();
        boolean prevDisabled = currentPage <= 0 || isAnyAnimating();
        boolean nextDisabled = currentPage >= pageCount - 1 || isAnyAnimating();
        drawButton(graphics, prev[0], prev[1], prev[2], prev[3], prevDisabled ? -9669766 : -4613533, "<", isMouseOver(lastMouseX, lastMouseY, prev[0], prev[1], prev[2], prev[3]), prevDisabled);
        graphics.drawCenteredString(font, (currentPage + 1) + "/" + pageCount, label[0] + label[2] / 2, label[1] + 5, -1582667);
        drawButton(graphics, next[0], next[1], next[2], next[3], nextDisabled ? -9669766 : -4613533, ">", isMouseOver(lastMouseX, lastMouseY, next[0], next[1], next[2], next[3]), nextDisabled);
    }

    private void renderSpinEntryConfirmDialog(GuiGraphics graphics) {
        if (spinEntryConfirmIndex < 0) {
            return;
        }
        int w = 260;
        int h = 128;
        int x = panelX + (panelWidth - w) / 2;
        int y = panelY + (panelHeight - h) / 2;
        int[] yes = getSpinEntryConfirmYesRect();
        int[] no = getSpinEntryConfirmNoRect();

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 3000.0F);
        graphics.fill(0, 0, panelWidth, panelHeight, -1207959552);
        graphics.fill(x, y, x + w, y + h, -16053488);
        drawOutline(graphics, x, y, w, h, -4613533);
        drawCenteredText(graphics, tr("screen.trs.spin.entry_confirm_title"), x + w / 2, y + 14, -793668, false);
        List<Component> lines = getSpinEntryConfirmLines(spinEntryConfirmIndex);
        for (int i = 0; i < lines.size() && i < 5; i++) {
            drawCenteredText(graphics, lines.get(i).getString(), x + w / 2, y + 31 + i * 11, -2701668, false);
        }
        drawButton(graphics, yes[0], yes[1], yes[2], yes[3], -11174067, tr("screen.trs.button_yes"), isMouseOver(lastMouseX, lastMouseY, yes[0], yes[1], yes[2], yes[3]), false);
        drawButton(graphics, no[0], no[1], no[2], no[3], -7648184, tr("screen.trs.button_no"), isMouseOver(lastMouseX, lastMouseY, no[0], no[1], no[2], no[3]), false);
        graphics.pose().popPose();
    }

    private List<Component> getSpinEntryConfirmLines(int cardIndex) {
        List<Component> lines = new ArrayList<>();
        OpenScreenPayload.CardPayload card = TidalClientData.getCard(cardIndex);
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
        int entryCost = clientSpinEntryCost(level.observeCost, card.buyPrice());
        boolean creative = Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isCreative()
                && TidalSpinConfig.creativeFreeEntry();
        boolean hasVoucher = hasClientSpinVoucher();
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
        lines.add(Component.translatable("screen.trs.spin.entry_baseline", itemName(level.observeCurrency), level.observeCost));
        return lines;
    }

    private boolean hasClientSpinVoucher() {
        Player player = Minecraft.getInstance().player;
        return player != null && PlayerInventoryAccess.countMatching(player, stack -> stack.is(ModItems.SPIN_VOUCHER.get())) > 0;
    }

    private int clientSpinEntryCost(int observeCost, int redeemCost) {
        double base = Math.sqrt((double) Math.max(1, observeCost) * Math.max(1, redeemCost));
        return Math.max(1, (int) Math.round(base * TidalSpinConfig.entryCostMultiplier()));
    }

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

    private Component itemName(CurrencyRef currency) {
        if (!currency.isItem()) {
            return Component.translatable("currency.trs.vss_money");
        }
        return BuiltInRegistries.ITEM.get(currency.currencyId()).getDefaultInstance().getHoverName();
    }

    private Component getHeaderTip() {
        if (transientHeaderTip != null && System.currentTimeMillis() < transientHeaderTipUntilMs) {
            return transientHeaderTip;
        }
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

    private int getOpenedCount() {
        int count = 0;
        for (OpenScreenPayload.CardPayload card : TidalClientData.getCards()) {
            if (card != null && card.state() > 0) {
                count++;
            }
        }
        return count;
    }

    private int getTotalCardCount() {
        return Math.max(12, TidalClientData.getCards().size());
    }

    private int getPageCount() {
        return Math.max(1, (getTotalCardCount() + 12 - 1) / 12);
    }

    private void normalizeCurrentPage() {
        currentPage = clamp(currentPage, 0, getPageCount() - 1);
    }

    private int getPageStartIndex() {
        normalizeCurrentPage();
        return currentPage * 12;
    }

    private boolean isOnCurrentPage(int cardIndex) {
        int start = getPageStartIndex();
        return cardIndex >= start && cardIndex < start + 12;
    }

    private void setTransientHeaderTip(Component tip) {
        transientHeaderTip = tip;
        transientHeaderTipUntilMs = System.currentTimeMillis() + 2200L;
    }

    public void receiveActionResult(TidalActionResultPayload payload) {
        if (payload.result() != 1) {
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
        if (index < 0 || index >= Math.min(108, getTotalCardCount()) || revealCard == null) {
            return;
        }
        if (!TrsSetConfig.observeDrawEnabled() || !localObserveDrawEnabled) {
            TidalClientData.updateCard(index, revealCard);
            playClientSound("minecraft:item.book.page_turn", 0.85F, 1.0F);
            return;
        }
        pendingDrawQueue.addLast(new PendingObservationDraw(index, revealCard));
        if (!isObservationDrawActive()) {
            startNextObservationDraw();
        }
    }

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
        buildObservationDrawStrip(pendingDrawReveal);
        setTransientHeaderTip(Component.translatable("screen.trs.draw_spinning"));
        playClientSound("minecraft:block.amethyst_block.chime", 0.9F, 1.05F);
    }

    private void finishObservationDraw() {
        if (!isObservationDrawActive()) {
            return;
        }
        int index = drawCardIndex;
        OpenScreenPayload.CardPayload reveal = pendingDrawReveal;
        drawCardIndex = -1;
        drawStartTime = 0L;
        pendingDrawReveal = null;
        drawLastSoundSlot = Integer.MIN_VALUE;
        drawStrip.clear();
        if (reveal != null && index >= 0 && index < Math.min(108, getTotalCardCount())) {
            TidalClientData.updateCard(index, reveal);
            setTransientHeaderTip(Component.translatable("screen.trs.draw_finished"));
            playClientSound("minecraft:item.book.page_turn", 0.85F, 1.0F);
        }
        startNextObservationDraw();
    }

    private boolean isObservationDrawActive() {
        return drawCardIndex >= 0 && pendingDrawReveal != null;
    }

    private void flushObservationDraws() {
        if (pendingDrawReveal != null && drawCardIndex >= 0 && drawCardIndex < Math.min(108, getTotalCardCount())) {
            TidalClientData.updateCard(drawCardIndex, pendingDrawReveal);
        }
        drawCardIndex = -1;
        drawStartTime = 0L;
        pendingDrawReveal = null;
        while (!pendingDrawQueue.isEmpty()) {
            PendingObservationDraw pending = pendingDrawQueue.pollFirst();
            if (pending.index() >= 0 && pending.index() < Math.min(108, getTotalCardCount())) {
                TidalClientData.updateCard(pending.index(), pending.card());
            }
        }
        drawStrip.clear();
    }

    private void buildObservationDrawStrip(OpenScreenPayload.CardPayload revealCard) {
        drawStrip.clear();
        Random random = new Random(System.nanoTime() ^ revealCard.itemTag().hashCode());
        drawStrip.addAll(TidalPoolsConfig.sampleRewardPreviewStacks(revealCard.revealedLevel(), 78, random));
        ItemStack finalStack = parseClientItem(revealCard.itemTag());
        finalStack.setCount(Math.max(1, revealCard.revealedCount()));
        while (drawStrip.size() < 78) {
            drawStrip.add(finalStack.copy());
        }
        while (drawStrip.size() <= 62) {
            drawStrip.add(finalStack.copy());
        }
        drawStrip.set(62, finalStack);
    }

    private void renderCard(GuiGraphics graphics, int index, OpenScreenPayload.CardPayload card, int cx, int cy, int cw, int ch) {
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
        lastState[index] = state;
        if (state != 1 && openMenuIndex == index) {
            openMenuIndex = -1;
        }

        long start = flipStartTime[index];
        long now = System.currentTimeMillis();
        long flipDuration = getFlipDurationMs();
        boolean animating = start > 0L && flipDuration > 0L && now - start < flipDuration;
        boolean hovered = hoveredCardIndex == index && hoveredItemCardIndex != index;

        if (animating) {
            float progress = (float) (now - start) / flipDuration;
            boolean firstHalf = progress < 0.5F;
            float scaleX = Math.max(0.06F, firstHalf ? 1.0F - progress * 1.95F : (progress - 0.5F) * 1.95F);
            graphics.pose().pushPose();
            graphics.pose().translate(cx + cw / 2.0F, cy + ch / 2.0F, 0.0F);
            graphics.pose().scale(scaleX, 1.0F, 1.0F);
            graphics.pose().translate(-(cx + cw / 2.0F), -(cy + ch / 2.0F), 0.0F);
            if (firstHalf) {
                renderStaticCardFace(graphics, index, flipFromState[index], previewLevel, revealedLevel, itemTag, revealedCount, buyPrice, randomLevel, cx, cy, cw, ch);
            } else {
                renderStaticCardFace(graphics, index, flipToState[index], previewLevel, revealedLevel, itemTag, revealedCount, buyPrice, randomLevel, cx, cy, cw, ch);
            }
            graphics.pose().popPose();
            return;
        }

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

        if (card != null && card.preserved() && state == 1) {
            drawOutline(graphics, cx + 2, cy + 2, cw - 4, ch - 4, -10962494);
        }
    }

    private void renderGrayCardIdle(GuiGraphics graphics, int cx, int cy, int cw, int ch, int selectedLevel, boolean hovered) {
        renderCardShell(graphics, CARD_IDLE_TEXTURE, cx, cy, cw, ch, hovered);

        if (!TrsSetConfig.isBlindLevelObserveMode()) {
            if (TrsSetConfig.isRandomSingleObserveMode() && selectedLevel > 0) {
                renderSingleLevelMarker(graphics, cx, cy, cw, ch, selectedLevel);
            } else {
                renderLevelMarkers(graphics, cx, cy, cw, ch, selectedLevel);
            }
        }

        int titleY = cy + Math.min(42, ch / 3);
        graphics.drawCenteredString(font, tr("screen.trs.unobserved"), cx + cw / 2, titleY, -12372183);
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
        graphics.drawCenteredString(font, tr("screen.trs.observe_cost"), cx + cw / 2, titleY, getHeaderColor(previewLevel, "confirm_panel_header", -12372183));
        graphics.drawCenteredString(font, trimToWidth(getCurrencyDisplay(previewLevel), cw - 26), cx + cw / 2, titleY + 16, -4613533);
        graphics.drawCenteredString(font, tr("screen.trs.confirm_flip"), cx + cw / 2, titleY + 32, -9805224);

        int[] yesRect = getPreviewButtonRect(cx, cy, cw, ch, true);
        int[] noRect = getPreviewButtonRect(cx, cy, cw, ch, false);
        drawButton(graphics, yesRect[0], yesRect[1], yesRect[2], yesRect[3], -4613533, tr("screen.trs.button_yes"), isMouseOver(lastMouseX, lastMouseY, yesRect[0], yesRect[1], yesRect[2], yesRect[3]), false);
        drawButton(graphics, noRect[0], noRect[1], noRect[2], noRect[3], -9669766, tr("screen.trs.button_no"), isMouseOver(lastMouseX, lastMouseY, noRect[0], noRect[1], noRect[2], noRect[3]), false);
    }

}

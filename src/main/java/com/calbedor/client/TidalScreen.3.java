package com.calbedor.client;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalSpinPayload;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class TidalScreen extends Screen {
    private static final ResourceLocation CARD_REVEALED_TEXTURE = texture("gui/card_revealed");
    private static final ResourceLocation CARD_REDEEMED_TEXTURE = texture("gui/card_redeemed");
    private static final ResourceLocation CARD_ABANDONED_TEXTURE = texture("gui/card_abandoned");
    private static final ResourceLocation SPIN_BACKGROUND_CLEAN_TEXTURE = texture("gui/spin_background_clean");
    private int lastMouseX;
    private int lastMouseY;
    private int lastScreenMouseX;
    private int lastScreenMouseY;
    private long drawStartTime;
    private long drawFinishedAtMs;
    private OpenScreenPayload.CardPayload pendingDrawReveal;
    private final List<ItemStack> drawStrip = new ArrayList<>(78);
    private int spinMirrorSlot = -1;
    private boolean spinSettleConfirmOpen;

    private void renderWhiteCardSummary(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch, int revealedLevel, CompoundTag itemTag, int count, int price, boolean hovered) {
        renderCardShell(graphics, CARD_REVEALED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        graphics.fill(cx + 10, cy + 10, cx + cw - 10, cy + 24, 0x1EFFFFFF);
        drawCenteredText(graphics, tr("screen.trs.observed"), cx + cw / 2, cy + 14, getHeaderColor(revealedLevel, "menu_panel_header", 0xFFF3E3BC), false);
        renderItemBlock(graphics, index, cx, cy, cw, itemTag, count, 38, 0xFF6B5738, false, false);
        drawPricePanel(graphics, cx + 10, cy + ch - 44, cw - 20, 32, tr("screen.trs.buy_cost"), getBuyCurrencyDisplay(revealedLevel, price), false, getLevelAccent(revealedLevel), true);
    }

    private void renderWhiteCardExpanded(GuiGraphics graphics, int index, int cx, int cy, int cw, int ch, int revealedLevel, CompoundTag itemTag, int count, int price, boolean hovered) {
        renderCardShell(graphics, CARD_REVEALED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        graphics.fill(cx + 10, cy + 10, cx + cw - 10, cy + 11, 0x22FFFFFF);
        renderExpandedItemIconOnly(graphics, index, cx, cy, cw, ch, itemTag, count);
        int buyRectY = getExpandedPriceY(cy, ch);
        drawPricePanel(graphics, cx + 10, buyRectY, cw - 20, getExpandedPriceHeight(), tr("screen.trs.buy_cost"), getBuyCurrencyDisplay(revealedLevel, price), false, getLevelAccent(revealedLevel), true);

        int[] buyRect = getExpandedButtonRect(cx, cy, cw, ch, 0);
        int[] preserveRect = getExpandedButtonRect(cx, cy, cw, ch, 2);
        int[] abandonRect = getExpandedButtonRect(cx, cy, cw, ch, 3);
        int[] closeRect = getExpandedCloseRect(cx, cy, cw);
        OpenScreenPayload.CardPayload card = TidalClientData.getCard(index);
        boolean preserved = card != null && card.preserved();
        boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
        boolean preserveDisabled = preserved
                || TidalClientData.getPreserveRemaining() <= 0
                || (!creative && TidalClientData.getTideValue() < TrsSetConfig.getPreserveCost(revealedLevel));
        drawButton(graphics, buyRect[0], buyRect[1], buyRect[2], buyRect[3], 0xFF557F4D, tr("screen.trs.button_buy"), isMouseOver(lastMouseX, lastMouseY, buyRect[0], buyRect[1], buyRect[2], buyRect[3]), false);
        drawButton(graphics, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3], preserveDisabled ? 0xFF6C737A : 0xFF397C82, tr(preserved ? "screen.trs.button_preserved" : "screen.trs.button_preserve"), isMouseOver(lastMouseX, lastMouseY, preserveRect[0], preserveRect[1], preserveRect[2], preserveRect[3]), preserveDisabled);
        drawButton(graphics, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3], 0xFF8B4C48, tr("screen.trs.button_abandon"), isMouseOver(lastMouseX, lastMouseY, abandonRect[0], abandonRect[1], abandonRect[2], abandonRect[3]), true);
        boolean closeHovered = isMouseOver(lastMouseX, lastMouseY, closeRect[0], closeRect[1], closeRect[2], closeRect[3]);
        drawCloseButton(graphics, closeRect[0], closeRect[1], closeRect[2], closeRect[3], closeHovered);
    }

    private void renderBlackCard(GuiGraphics graphics, int index, int state, int revealedLevel, CompoundTag itemTag, int count, int cx, int cy, int cw, int ch, boolean hovered) {
        int footer = state == 2 ? 0xFF90926A : state == 4 ? 0xFFB99A63 : 0xFF8A5850;
        renderCardShell(graphics, state == 2 ? CARD_REDEEMED_TEXTURE : CARD_ABANDONED_TEXTURE, cx, cy, cw, ch, hovered);
        drawLevelCorner(graphics, revealedLevel, cx, cy, cw);
        if (state == 4) {
            drawCenteredText(graphics, spinResultName(TidalClientData.getCard(index)), cx + cw / 2, cy + 40, 0xFFF3E3BC, false);
        } else {
            renderBlackCardContent(graphics, index, cx, cy, cw, ch, itemTag, count, state == 2);
        }
        drawDarkStatusPanel(graphics, cx + 10, cy + ch - 38, cw - 20, 20, state == 2 ? tr("screen.trs.redeemed") : state == 4 ? tr("screen.trs.spin.result_done") : tr("screen.trs.abandoned"), footer);
    }

    private void renderCardShell(GuiGraphics graphics, ResourceLocation texture, int cx, int cy, int cw, int ch, boolean hovered) {
        blitTexture(graphics, texture, cx, cy, 96, 112, 96, 112);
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
        long duration = Math.max(250L, TrsSetConfig.getObserveDrawDurationMs(pendingDrawReveal.revealedLevel()));
        boolean stopped = elapsed >= duration;
        if (stopped && drawFinishedAtMs == 0L) {
            drawFinishedAtMs = now;
            playClientSound("minecraft:block.amethyst_block.chime", 0.75F, 0.82F);
        }
        if (stopped && now - drawFinishedAtMs >= 2200L) {
            finishObservationDraw();
            return;
        }

        float overlayScale = getOverlayScale(620, 380);
        int overlayOriginX = getOverlayOriginX(620, overlayScale);
        int overlayOriginY = getOverlayOriginY(380, overlayScale);
        int overlayW = 620;
        int overlayH = 380;
        int overlayX = 0;
        int overlayY = 0;
        float progress = Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
        float eased = drawTravelCurve(progress);
        int centerX = overlayX + overlayW / 2;
        int stripY = overlayY + overlayH / 2;
        int spacing = 64;
        float travel = eased * (62 * spacing);
        int selectedStripIndex = Math.max(0, Math.min(drawStrip.size() - 1, Math.round(travel / spacing)));
        playDrawTickSounds(selectedStripIndex, stopped);

        graphics.pose().pushPose();
        graphics.fill(0, 0, width, height, 0x9A000000);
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
            float itemX = centerX + i * spacing - travel - 12.0F;
            if (itemX < overlayX - 48 || itemX > overlayX + overlayW + 32) {
                continue;
            }
            int roundedX = Math.round(itemX);
            int distance = Math.abs(Math.round(itemX + 12.0F) - centerX);
            int cardColor = distance < 20 ? 0x77433222 : 0x44242830;
            graphics.fill(roundedX - 15, stripY - 17, roundedX + 40, stripY + 45, cardColor);
            drawOutline(graphics, roundedX - 15, stripY - 17, 55, 62, distance < 24 ? 0xFFB99A63 : 0x665A5147);
            renderScaledItem(graphics, stack, itemX, stripY, 1.5F);
        }
        graphics.disableScissor();

        if (stopped) {
            ItemStack finalStack = parseClientItem(pendingDrawReveal.itemTag());
            finalStack.setCount(Math.max(1, pendingDrawReveal.revealedCount()));
            String result = Component.translatable("screen.trs.draw_observed", finalStack.getHoverName().getString(), finalStack.getCount()).getString();
            String tip = trimToWidth(Component.translatable("screen.trs.header_prefix", result).getString(), overlayW / 2);
            graphics.drawString(font, tip, overlayX + 18, overlayY + 20, getHeaderColor(pendingDrawReveal.revealedLevel(), "text", 0xFFF3E3BC), false);
        }
        graphics.pose().popPose();
    }

    private void renderSpinOverlay(GuiGraphics graphics) {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin == null) {
            return;
        }
        float overlayScale = getOverlayScale(560, 420);
        int overlayOriginX = getOverlayOriginX(560, overlayScale);
        int overlayOriginY = getOverlayOriginY(420, overlayScale);
        double spinMouseX = screenToOverlayX(lastScreenMouseX, overlayOriginX, overlayScale);
        double spinMouseY = screenToOverlayY(lastScreenMouseY, overlayOriginY, overlayScale);
        int[] overlay = getSpinOverlayRect();
        int x = overlay[0];
        int y = overlay[1];
        int w = overlay[2];
        int h = overlay[3];
        List<Component> tooltip = null;
        ItemStack tooltipStack = ItemStack.EMPTY;
        graphics.pose().pushPose();
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.pose().translate(overlayOriginX, overlayOriginY, 470.0F);
        graphics.pose().scale(overlayScale, overlayScale, 1.0F);
        graphics.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xEE050507);
        graphics.blit(SPIN_BACKGROUND_CLEAN_TEXTURE, x, y, w, h, 20.0F, 0.0F, 720, 540, 760, 540);
        graphics.fill(x, y, x + w, y + h, 0x44121218);
        drawOutline(graphics, x, y, w, h, 0xFFB99A63);
        int moonX = x + 18;
        int moonY = y + 42;
        int moonSize = 36;
        renderMoonPhaseIcon(graphics, spin.moonPhase(), moonX, moonY, moonSize);
        String moon = moonPhaseName(spin.moonPhase());
        graphics.drawString(font, tr("screen.trs.spin.title") + " " + spinModeShortName(spin.spinMode()), x + 18, y + 16, 0xFFF3E3BC, false);
        graphics.drawString(font, tr("screen.trs.spin.moon", moon), moonX + moonSize + 8, moonY + 12, 0xFFD6C69C, false);
        graphics.drawString(font, tr("screen.trs.spin.points", spin.points()), x + w - 88, y + 16, 0xFFE8D39A, false);
        graphics.drawString(font, tr("screen.trs.spin.hand", spinHandName(spin.handType())), x + w - 138, y + 32, 0xFFE8D39A, false);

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
            boolean locked = i < spin.locked().length && spin.locked()[i];
            int fill = locked ? 0xFF2B2315 : 0xFF171A22;
            int border = locked ? 0xFFE8D39A : 0xFF4B4F5C;
            graphics.fill(sx, slotY, sx + slotW, slotY + slotH, fill);
            drawOutline(graphics, sx, slotY, slotW, slotH, border);
            boolean rolling = isSpinSlotRolling(i);
            if (rolling) {
                renderSpinReel(graphics, spin, i, sx, slotY, slotW, slotH, overlayOriginX, overlayOriginY, overlayScale);
            } else {
                renderSpinSymbolIcon(graphics, symbol, sx + slotW / 2 - 16, slotY + 12, 2.0F);
            }
            int lockY = slotY + slotH + 5;
            drawButton(graphics, sx + 5, lockY, slotW - 10, lockH, locked ? 0xFFB99A63 : 0xFF6C737A, locked ? tr("screen.trs.spin.unlock") : tr("screen.trs.spin.lock"), isMouseOver(spinMouseX, spinMouseY, sx + 5, lockY, slotW - 10, lockH), false);
        }

        renderSpinReturnPreview(graphics, spin, x + 18, y + 112, 128, 82);

        int orbY = y + h - 94;
        int orbW = 94;
        int orbH = 24;
        int orbGap = 12;
        int orbTotal = orbW * 3 + orbGap * 2;
        int orbStart = x + (w - orbTotal) / 2;
        renderSpinOrbRing(graphics, spin, x + w / 2, y + h - 126, !spinSettleConfirmOpen, spinMouseX, spinMouseY);
        for (int i = 0; i < 0; i++) {
            int ox = orbStart + i * (orbW + orbGap);
            int op = i < spin.orbs().length ? spin.orbs()[i] : 0;
            int cost = i < spin.orbCosts().length ? spin.orbCosts()[i] : 0;
            boolean mirrorSelecting = spinMirrorSlot == i;
            boolean disabled = isSpinAnimationActive() || (op != 4 && spin.points() < cost);
            int color = mirrorSelecting ? 0xFFB99A63 : disabled ? 0xFF6C737A : 0xFF3E6F78;
            String label = spinOrbName(op) + (op == 4 ? "" : " " + cost);
            drawButton(graphics, ox, orbY, orbW, orbH, color, label, isMouseOver(spinMouseX, spinMouseY, ox, orbY, orbW, orbH), disabled);
        }
        if (spinMirrorSlot >= 0) {
            drawCenteredText(graphics, tr("screen.trs.spin.mirror_select"), x + w / 2, y + h - 176, 0xFFE8D39A, false);
        }

        int settleW = 96;
        int settleH = 22;
        int settleX = x + (w - settleW) / 2;
        int settleY = y + h - 42;
        drawButton(graphics, settleX, settleY, settleW, settleH, 0xFF557F4D, tr("screen.trs.spin.settle"), isMouseOver(spinMouseX, spinMouseY, settleX, settleY, settleW, settleH), false);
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
        if (spinSettleConfirmOpen) {
            tooltipStack = renderSpinSettleConfirm(graphics, spin, x, y, w, h, spinMouseX, spinMouseY);
        }
        graphics.pose().popPose();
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
        int outer = 72;
        int inner = 30;
        for (int i = 0; i < 4; i++) {
            int op = i < spin.orbs().length ? spin.orbs()[i] : 0;
            int cost = i < spin.orbCosts().length ? spin.orbCosts()[i] : 0;
            boolean mirrorSelecting = spinMirrorSlot == i;
            boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
            boolean disabled = isSpinAnimationActive() || (!creative && cost > 0 && op != 4 && spin.points() < cost);
            int color = mirrorSelecting ? 0xFFB99A63 : disabled ? 0xFF424852 : 0xFF3E6F78;
            boolean hovered = allowTooltip && i == getSpinOrbSector(mouseX, mouseY);
            fillRingSector(graphics, centerX, centerY, inner, outer, i, color);
            if (hovered || mirrorSelecting) {
                fillRingSector(graphics, centerX, centerY, inner - 2, outer + 3, i, 0x33FFFFFF);
            }
            drawRingSectorEdges(graphics, centerX, centerY, inner, outer, i, hovered ? 0xFFFFFFFF : 0xFF151820);

            int labelX = centerX;
            int labelY = centerY;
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
            drawCenteredText(graphics, label, labelX, labelY, 0xFFE8E3D9, false);
            if (op != 4 && cost > 0) {
                drawCenteredText(graphics, creative ? tr("screen.trs.spin.creative") : tr("screen.trs.spin.cost_points", cost), labelX, labelY + 12, 0xFFD6C69C, false);
            }
        }
        fillCircle(graphics, centerX, centerY, inner + 2, 0xF2121218);
        drawCircle(graphics, centerX, centerY, outer, 0xFFB99A63);
        drawCircle(graphics, centerX, centerY, inner + 2, 0xFF4B3C25);
    }

    private void renderSpinReturnPreview(GuiGraphics graphics, TidalSpinPayload spin, int x, int y, int w, int h) {
        graphics.drawString(font, tr("screen.trs.spin.return_preview"), x + 8, y + 7, 0xFFF3E3BC, false);
        graphics.drawString(font, tr("screen.trs.spin.preview_hand", spinHandName(spin.handType())), x + 8, y + 22, 0xFFD6C69C, false);
        ItemStack reward = getSpinRewardStack(spin);
        if (reward.isEmpty()) {
            graphics.drawString(font, tr("screen.trs.spin.no_reward"), x + 8, y + 45, 0xFF9F9687, false);
            return;
        }
        renderScaledItem(graphics, reward, x + 8, y + 48, 1.0F);
        String rewardText = trimToWidth(tr("screen.trs.spin.preview_reward", reward.getHoverName().getString(), spin.rewardAmount()), w - 34);
        graphics.drawString(font, rewardText, x + 30, y + 53, 0xFFE8E3D9, false);
    }

}

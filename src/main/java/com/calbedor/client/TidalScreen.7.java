package com.calbedor.client;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalSpinActionPayload;
import com.calbedor.network.TidalSpinPayload;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class TidalScreen extends Screen {

    private static final String[] ROMAN_LEVELS = {"I", "II", "III", "IV", "V"};
    private static final ResourceLocation BUTTON_GOLD_TEXTURE = texture("gui/button_gold");
    private static final ResourceLocation BUTTON_GRAY_TEXTURE = texture("gui/button_gray");
    private static final ResourceLocation BUTTON_GREEN_TEXTURE = texture("gui/button_green");
    private static final ResourceLocation BUTTON_RED_TEXTURE = texture("gui/button_red");

    private int panelX, panelY, panelWidth, panelHeight;
    private int panelRenderX, panelRenderY;
    private float layoutScale = 1.0F;
    private int hoveredItemCardIndex = -1;
    private int openMenuIndex = -1;
    private final java.util.ArrayDeque<PendingObservationDraw> pendingDrawQueue = new java.util.ArrayDeque<>();
    private int batchLevelDisplayIndex = 0;
    private int currentPage = 0;
    private boolean batchConfirmOpen = false;
    private int spinEntryConfirmIndex = -1;
    private int spinMirrorSlot = -1;
    private boolean spinSettleConfirmOpen = false;
    private boolean preserveStateOnNextInit = false;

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
        float overlayScale = getOverlayScale(560, 420);
        int overlayOriginX = getOverlayOriginX(560, overlayScale);
        int overlayOriginY = getOverlayOriginY(420, overlayScale);
        mouseX = screenToOverlayX(mouseX, overlayOriginX, overlayScale);
        mouseY = screenToOverlayY(mouseY, overlayOriginY, overlayScale);
        if (spinSettleConfirmOpen) {
            int[] yes = getSpinSettleYesRect();
            int[] no = getSpinSettleNoRect();
            if (isMouseOver(mouseX, mouseY, yes[0], yes[1], yes[2], yes[3])) {
                PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 4, 0));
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
                PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 1, i));
                playClientSound(spin.locked()[i] ? "minecraft:block.iron_trapdoor.open" : "minecraft:block.iron_trapdoor.close", 0.55F, 1.2F);
                return true;
            }
        }
        int orbSector = getSpinOrbSector(mouseX, mouseY);
        if (orbSector >= 0 && orbSector < spin.orbs().length) {
            int op = spin.orbs()[orbSector];
            if (spinMirrorSlot >= 0) {
                if (orbSector != spinMirrorSlot && op != 4) {
                    PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 3,
                            spinMirrorSlot * 10 + orbSector));
                    spinMirrorSlot = -1;
                    playClientSound("minecraft:block.amethyst_block.chime", 0.5F, 1.55F);
                }
                return true;
            }
            if (op == 4) {
                spinMirrorSlot = orbSector;
                playClientSound("minecraft:block.amethyst_block.chime", 0.45F, 1.35F);
                return true;
            }
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 2, orbSector));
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
                    PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 3,
                            spinMirrorSlot * 10 + i));
                    spinMirrorSlot = -1;
                }
                return true;
            }
            if (op == 4) {
                spinMirrorSlot = i;
                return true;
            }
            PacketDistributor.sendToServer(new TidalSpinActionPayload(spin.cardIndex(), 2, i));
            playClientSound("minecraft:item.trident.riptide_1", 0.55F, 1.15F);
            return true;
        }
        int settleW = 96;
        int settleH = 22;
        int settleX = x + (w - settleW) / 2;
        int settleY = y + h - 42;
        if (isMouseOver(mouseX, mouseY, settleX, settleY, settleW, settleH)) {
            spinSettleConfirmOpen = true;
            playClientSound("minecraft:ui.button.click", 0.65F, 1.1F);
            return true;
        }
        spinMirrorSlot = -1;
        return true;
    }

    private int[] getSpinOverlayRect() {
        return new int[]{0, 0, 560, 420};
    }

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

    private double screenToOverlayX(double screenX, int originX, float scale) {
        return (screenX - originX) / Math.max(0.0001F, scale);
    }

    private double screenToOverlayY(double screenY, int originY, float scale) {
        return (screenY - originY) / Math.max(0.0001F, scale);
    }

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
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (isObservationDrawActive() || !pendingDrawQueue.isEmpty()) {
            flushObservationDraws();
        }
        hoveredItemCardIndex = -1;
        Minecraft.getInstance().setScreen(null);
    }

    public void preserveStateForSubscreenReturn() {
        this.preserveStateOnNextInit = true;
    }

    private int getCardIndex(double mouseX, double mouseY) {
        int start = getPageStartIndex();
        int end = Math.min(getTotalCardCount(), start + 12);
        for (int i = start; i < end; i++) {
            int[] bounds = getCardBounds(i);
            if (isMouseOver(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                return i;
            }
        }
        return -1;
    }

    private boolean isMouseOver(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private int[] getDrawToggleRect() {
        int headerX = panelX + 24;
        int headerW = panelWidth - 48;
        String count = Component.translatable("screen.trs.opened_count", getOpenedCount(), getTotalCardCount()).getString();
        int countX = headerX + headerW - font.width(count);
        int logicalX = countX - 124 - 12;
        int logicalY = panelY + 19;
        return new int[]{Math.round(panelRenderX + logicalX * layoutScale), Math.round(panelRenderY + logicalY * layoutScale),
                Math.round(124.0F * layoutScale), Math.round(17.0F * layoutScale)};
    }

    private int[] getHistoryButtonRect() {
        int[] toggle = getDrawToggleRect();
        return new int[]{toggle[0] - Math.round(28.0F * layoutScale), toggle[1], Math.round(22.0F * layoutScale), toggle[3]};
    }

    private int getBatchBarY() {
        return panelY + panelHeight - 12 - 44 + 8;
    }

    private int[] getBatchPrevRect() {
        int totalW = 20 + 4 + 20 + 4 + 20 + 10 + 82;
        int x = panelX + (panelWidth - totalW) / 2;
        int y = getBatchBarY() + 13 - 2;
        return new int[]{x, y, 20, 17};
    }

    private int[] getBatchLevelRect() {
        int[] prev = getBatchPrevRect();
        return new int[]{prev[0] + prev[2] + 4, prev[1], 20, 17};
    }

    private int[] getBatchNextRect() {
        int[] level = getBatchLevelRect();
        return new int[]{level[0] + level[2] + 4, level[1], 20, 17};
    }

    private int[] getBatchObserveRect() {
        int[] next = getBatchNextRect();
        int y = getBatchBarY() + 13 - 2;
        return new int[]{next[0] + next[2] + 10, y, 82, 18};
    }

    private int[] getSpinModeRect(int mode) {
        int x = panelX + 34 + (Math.max(1, Math.min(3, mode)) - 1) * 46;
        int y = getIndependentSpinBarY() + 21;
        return new int[]{x, y, 42, 16};
    }

    private int getIndependentSpinBarY() {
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
        int y = getBatchBarY() + (44 - h) / 2 - 2;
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
        int x = panelX + (panelWidth - 260) / 2 + 51;
        int y = panelY + (panelHeight - 128) / 2 + 98;
        return new int[]{x, y, w, h};
    }

    private int[] getSpinEntryConfirmNoRect() {
        int[] yes = getSpinEntryConfirmYesRect();
        return new int[]{yes[0] + yes[2] + 18, yes[1], yes[2], yes[3]};
    }

    private void normalizeBatchLevelSelection() {
        List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
        if (visibleLevels.isEmpty()) {
            batchLevelDisplayIndex = 0;
            return;
        }
        batchLevelDisplayIndex = clamp(batchLevelDisplayIndex, 0, visibleLevels.size() - 1);
    }

    private int getBatchActualLevel() {
        List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
        if (visibleLevels.isEmpty()) return 1;
        normalizeBatchLevelSelection();
        return visibleLevels.get(batchLevelDisplayIndex);
    }

    private String getBatchDisplayLevel() {
        normalizeBatchLevelSelection();
        if (batchLevelDisplayIndex >= 0 && batchLevelDisplayIndex < ROMAN_LEVELS.length) {
            return ROMAN_LEVELS[batchLevelDisplayIndex];
        }
        return "?";
    }

    private int getRemainingGrayCardCount() {
        int count = 0;
        List<OpenScreenPayload.CardPayload> cards = TidalClientData.getCards();
        int start = getPageStartIndex();
        int end = Math.min(cards.size(), start + 12);
        for (int i = start; i < end; i++) {
            OpenScreenPayload.CardPayload card = cards.get(i);
            if (card != null && card.state() == 0) {
                count++;
            }
        }
        return count;
    }

    private int toLogicalX(double mouseX) {
        return Math.round((float) ((mouseX - panelRenderX) / Math.max(layoutScale, 0.0001F)));
    }

    private int toLogicalY(double mouseY) {
        return Math.round((float) ((mouseY - panelRenderY) / Math.max(layoutScale, 0.0001F)));
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("trs", "textures/" + path + ".png");
    }

    private void blitTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight) {
        graphics.blit(texture, x, y, width, height, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private void blitVerticalThreeSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight, int top, int bottom) {
        int middleSourceHeight = textureHeight - top - bottom;
        int middleTargetHeight = Math.max(0, height - top - bottom);
        graphics.blit(texture, x, y, width, top, 0.0F, 0.0F, textureWidth, top, textureWidth, textureHeight);
        if (middleTargetHeight > 0 && middleSourceHeight > 0) {
            graphics.blit(texture, x, y + top, width, middleTargetHeight, 0.0F, top, textureWidth, middleSourceHeight, textureWidth, textureHeight);
        }
        graphics.blit(texture, x, y + height - bottom, width, bottom, 0.0F, textureHeight - bottom, textureWidth, bottom, textureWidth, textureHeight);
    }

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
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        graphics.blit(texture, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    private void drawCenteredText(GuiGraphics graphics, String text, int centerX, int y, int color, boolean shadow) {
        int textX = centerX - font.width(text) / 2;
        if (shadow) {
            graphics.drawString(font, text, textX + 1, y + 1, 0x6A251A11, false);
        }
        graphics.drawString(font, text, textX, y, color, false);
    }

    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    private ResourceLocation getButtonTexture(int color) {
        if (color == 0xFFB99A63) return BUTTON_GOLD_TEXTURE;
        if (color == 0xFF557F4D) return BUTTON_GREEN_TEXTURE;
        if (color == 0xFF8B4C48) return BUTTON_RED_TEXTURE;
        return BUTTON_GRAY_TEXTURE;
    }

}

package com.calbedor.client;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.network.InteractCardPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TidalScreen extends Screen {
    private static boolean localObserveDrawEnabled = true;
    private static final String[] ROMAN_LEVELS = new String[]{"I", "II", "III", "IV", "V"};
    private int lastMouseX;
    private int lastMouseY;
    private int lastScreenMouseX;
    private int lastScreenMouseY;
    private int hoveredItemCardIndex = -1;
    private int openMenuIndex = -1;

    private int batchLevelDisplayIndex;
    private boolean batchConfirmOpen;
    private int spinEntryConfirmIndex = -1;
    private boolean renderMainControlTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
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
        if (!TrsSetConfig.isRandomSingleObserveMode() && !TrsSetConfig.isBlindLevelObserveMode()) {
            java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
            int pageStart = getPageStartIndex();
            int pageEnd = Math.min(getTotalCardCount(), pageStart + 12);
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

    private int getItemHoverCardIndex(double mouseX, double mouseY) {
        int pageStart = getPageStartIndex();
        int pageEnd = Math.min(getTotalCardCount(), pageStart + 12);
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
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (TidalClientData.getSpin() != null) {
            return handleSpinOverlayClick(actualMouseX, actualMouseY);
        }
        if (spinEntryConfirmIndex >= 0) {
            int[] confirmRect = getSpinEntryConfirmYesRect();
            int[] cancelRect = getSpinEntryConfirmNoRect();
            if (isMouseOver(mouseX, mouseY, confirmRect[0], confirmRect[1], confirmRect[2], confirmRect[3])) {
                int index = spinEntryConfirmIndex;
                spinEntryConfirmIndex = -1;
                PacketDistributor.sendToServer(new InteractCardPayload(index, 6, 0));
                playClientSound("minecraft:block.beacon.activate", 0.55F, 1.05F);
                openMenuIndex = -1;
                return true;
            }
            if (isMouseOver(mouseX, mouseY, cancelRect[0], cancelRect[1], cancelRect[2], cancelRect[3])) {
                spinEntryConfirmIndex = -1;
                return true;
            }
            return true;
        }
        if (batchConfirmOpen) {
            int[] confirmRect = getBatchConfirmYesRect();
            int[] cancelRect = getBatchConfirmNoRect();
            if (isMouseOver(mouseX, mouseY, confirmRect[0], confirmRect[1], confirmRect[2], confirmRect[3])) {
                batchConfirmOpen = false;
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
                PacketDistributor.sendToServer(new com.calbedor.network.HistoryActionPayload(0));
                playClientSound("minecraft:item.book.page_turn", 0.65F, 1.0F);
            }
            return true;
        }
        if (isAnyAnimating()) {
            return false;
        }
        if (handlePageControlClick(mouseX, mouseY)) {
            return true;
        }
        if (handleBatchBarClick(mouseX, mouseY)) {
            return true;
        }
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
            if (TrsSetConfig.isRandomSingleObserveMode() && previewLevel <= 0) {
                int level = card.randomLevel();
                if (level > 0) {
                    playLevelSelectSound(level);
                    PacketDistributor.sendToServer(new InteractCardPayload(index, 1, level));
                    return true;
                }
            }
            if (TrsSetConfig.isBlindLevelObserveMode() && previewLevel <= 0) {
                int level = TrsSetConfig.getBlindLevelCostLevel();
                playLevelSelectSound(level);
                PacketDistributor.sendToServer(new InteractCardPayload(index, 1, level));
                return true;
            }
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

        if (card.state() == 1) {
            openMenuIndex = index;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }
    private boolean handleBatchBarClick(double mouseX, double mouseY) {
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

}

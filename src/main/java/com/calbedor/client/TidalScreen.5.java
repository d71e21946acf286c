package com.calbedor.client;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.network.OpenScreenPayload;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class TidalScreen extends Screen {
  private static final String[] ROMAN_LEVELS = {"I", "II", "III", "IV", "V"};
  private static final ResourceLocation[] CHIP_TEXTURES = new ResourceLocation[]{
      texture("gui/level_chip_1"), texture("gui/level_chip_2"), texture("gui/level_chip_3"),
      texture("gui/level_chip_4"), texture("gui/level_chip_5")
  };
  private int cardWidth;
  private int cardHeight;
  private int gridStartX;
  private int gridStartY;
  private int lastMouseX;
  private int lastMouseY;
  private int openMenuIndex = -1;

  private void renderLevelMarkers(GuiGraphics graphics, int cx, int cy, int cw, int ch, int selectedLevel) {
    java.util.List<Integer> visibleLevels = TrsSetConfig.getVisibleLevelSlots();
    for (int displayIndex = 0; displayIndex < visibleLevels.size(); displayIndex++) {
      int level = visibleLevels.get(displayIndex);
      int[] marker = getChipRect(cx, cy, cw, ch, displayIndex, visibleLevels.size());
      boolean hovered = selectedLevel <= 0 && isMouseOver(lastMouseX, lastMouseY, marker[0], marker[1], marker[2], marker[3]);
      int chipColor = getLevelColor(level, "level_selector_chips", fallbackLevelChipColor(level));
      drawLevelChip(graphics, marker[0], marker[1], marker[2], marker[3], level, chipColor, selectedLevel == level, hovered);
      if (selectedLevel == level || hovered) {
        drawOutline(graphics, marker[0], marker[1], marker[2], marker[3], selectedLevel == level ? 0xFFE8D39A : 0xCCF5E8C5);
      }
      drawCenteredText(graphics, ROMAN_LEVELS[clamp(level - 1, 0, ROMAN_LEVELS.length - 1)], marker[0] + marker[2] / 2, marker[1] + 2, 0xFFE8E3D9, false);
    }
  }

  private void renderSingleLevelMarker(GuiGraphics graphics, int cx, int cy, int cw, int ch, int level) {
    int[] marker = getChipRect(cx, cy, cw, ch, 0, 5);
    boolean hovered = isMouseOver(lastMouseX, lastMouseY, marker[0], marker[1], marker[2], marker[3]);
    int chipColor = getLevelColor(level, "level_selector_chips", fallbackLevelChipColor(level));
    drawLevelChip(graphics, marker[0], marker[1], marker[2], marker[3], level, chipColor, false, hovered);
    if (hovered) {
      drawOutline(graphics, marker[0], marker[1], marker[2], marker[3], 0xCCF5E8C5);
    }
    int romanIndex = clamp(level - 1, 0, ROMAN_LEVELS.length - 1);
    drawCenteredText(graphics, ROMAN_LEVELS[romanIndex], marker[0] + marker[2] / 2, marker[1] + 2, 0xFFE8E3D9, false);
  }

  private void drawLevelChip(GuiGraphics graphics, int x, int y, int w, int h, int level, int color, boolean selected, boolean hovered) {
    int textureIndex = clamp(level - 1, 0, CHIP_TEXTURES.length - 1);
    blitTexture(graphics, CHIP_TEXTURES[textureIndex], x, y, w, h, 12, 12);
    int fill = darken(color, selected ? 34 : hovered ? 44 : 62);
    graphics.fill(x + 2, y + 2, x + w - 1, y + h - 1, fill);
    if (hovered) {
      graphics.fill(x + 2, y + 2, x + w - 1, y + 3, 0x44FFFFFF);
    }
  }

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
    if (level <= 0) {
      return;
    }
    int fallback = fallbackLevelChipColor(level);
    int accent = getLevelColor(level, "card_corner_marker", fallback);
    int edge = darken(accent, 50);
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
        int valueY = h <= 18 ? y + 10 : h <= 30 ? y + 18 : y + (compact ? 17 : 20);
        drawCenteredText(graphics, trimToWidth(value, w - 8), x + w / 2, valueY, accent, false);
      }
      return;
    }
    graphics.fill(x, y, x + w, y + h, 0xFFE0D6C4);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFF0E8D8);
    graphics.fill(x + 2, y + 2, x + w - 2, y + Math.min(10, h - 2), 0x18FFFFFF);
    graphics.drawCenteredString(this.font, title, x + w / 2, y + 6, compact ? 0xFFE8E3D9 : 0xFF433729);
    if (!value.isEmpty()) {
      int valueY = h <= 18 ? y + 10 : h <= 30 ? y + 18 : y + (compact ? 17 : 20);
      graphics.drawCenteredString(this.font, trimToWidth(value, w - 8), x + w / 2, valueY, compact ? accent : 0xFF664C27);
    }
  }

  private void drawDarkStatusPanel(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
    int border = darken(accent, 12);
    int fill = darken(accent, 58);
    graphics.fill(x, y, x + w, y + h, 0xFF0C0E12);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, border);
    graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, fill);
    graphics.fill(x + 2, y + 2, x + w - 2, y + 3, 0x18FFFFFF);
    graphics.drawCenteredString(this.font, title, x + w / 2, y + 6, 0xFFF0ECE2);
  }

  private String spinResultName(OpenScreenPayload.CardPayload card) {
    int result = card == null ? -1 : card.spinResult();
    if (result < 0 || result >= 7) {
      return tr("screen.trs.spin.result_done");
    }
    return tr("screen.trs.spin.result", spinHandName(result));
  }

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

  private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, int color, String label,
                          boolean hovered, boolean mutedText) {
    ResourceLocation texture = getButtonTexture(color);
    blitNineSlice(graphics, texture, x, y, w, h, 64, 18, 7, 4);
    if (color == 0xFF397C82) {
      drawOutline(graphics, x + 1, y + 1, w - 2, h - 2, 0x883F8B91);
    }
    if (hovered) {
      graphics.fill(x, y, x + w, y + h, 0x1AFFFFFF);
    }
    drawCenteredText(graphics, label, x + w / 2, y + (h - 8) / 2, mutedText ? 0xFFC9C3BA : 0xFFF2EEE5, false);
  }

  private void drawCloseButton(GuiGraphics graphics, int x, int y, int w, int h, boolean hovered) {
    graphics.fill(x, y, x + w, y + h, hovered ? 0xCC343B43 : 0xAA242A31);
    drawOutline(graphics, x, y, w, h, hovered ? 0xFF8D9EAA : 0xFF56616B);
    int color = hovered ? 0xFFFFFFFF : 0xFFD8D2C8;
    for (int i = 0; i < 5; i++) {
      graphics.fill(x + 3 + i, y + 3 + i, x + 4 + i, y + 4 + i, color);
      graphics.fill(x + 7 - i, y + 3 + i, x + 8 - i, y + 4 + i, color);
    }
  }

  private int[] getCardBounds(int index) {
    int localIndex = Math.floorMod(index, 12);
    int row = localIndex / 6;
    int col = localIndex % 6;
    int cx = this.gridStartX + col * (this.cardWidth + 8);
    int cy = this.gridStartY + row * (this.cardHeight + 10);
    return new int[]{cx, cy, this.cardWidth, this.cardHeight};
  }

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
  private int[] getPreviewButtonRect(int cx, int cy, int cw, int ch, boolean confirm) {
    int bh = ch < 126 ? 16 : 18;
    int by = cy + ch - bh - 10;
    int bw = (cw - 24 - 6) / 2;
    int bx = confirm ? cx + 10 : cx + 10 + bw + 6;
    return new int[]{bx, by, bw, bh};
  }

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

  private int getExpandedPriceY(int cy, int ch) {
    int[] buyRect = getExpandedButtonRect(0, cy, 88, ch, 0);
    return buyRect[1] - getExpandedPriceHeight() - 5;
  }

  private int getExpandedPriceHeight() {
    return 30;
  }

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

  private int effectiveObserveCost(int baseCost) {
    if (TidalClientData.getFreeObserveUses() > 0) {
      return 0;
    }
    if (TidalClientData.getObserveDiscountUses() > 0 && TidalClientData.getObserveDiscountPercent() > 0) {
      return Math.max(0, (int) Math.ceil(baseCost * (100 - Math.min(100, TidalClientData.getObserveDiscountPercent())) / 100.0));
    }
    return baseCost;
  }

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
}

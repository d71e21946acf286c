/*
 * Shows a paged, read-only list of history entries taken from an OpenHistoryPayload, with six rows
 * per page, a back button and previous/next page buttons. Everything is laid out in a fixed
 * 640x370 logical panel. computeLayout scales and centres that panel in the window. render applies
 * the same transform to the pose stack and converts the mouse position back into logical
 * coordinates. Those stored coordinates drive hover highlighting and the item tooltip, while
 * mouseClicked converts its own coordinates with the same mapping. Closing the screen reopens
 * returnScreen.
 */
package com.calbedor.client;

import com.calbedor.data.PlayerTidalData;
import com.calbedor.network.OpenHistoryPayload;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TidalHistoryScreen extends Screen {
    private static final int PANEL_W = 640;
    /**
     * The logical panel is taller than its texture, so the middle band gets stretched. With these
     * values, 300 - 60 - 16 = 224 source rows cover 370 - 60 - 16 = 294 panel rows.
     */
    private static final int PANEL_H = 370;
    private static final int PANEL_TEXTURE_W = 640;
    private static final int PANEL_TEXTURE_H = 300;
    private static final int PANEL_TOP = 60;
    private static final int PANEL_BOTTOM = 16;
    private static final int MARGIN_X = 14;
    private static final int MARGIN_Y = 18;
    private static final int ROW_H = 40;
    /**
     * Rows start at MARGIN_Y + 48 = 66, so six 40-pixel rows end at 306, just above the page
     * separator drawn at PANEL_H - 56 = 314.
     */
    private static final int PAGE_SIZE = 6;
    private static final ResourceLocation PANEL_TEXTURE = texture("gui/tidal_panel");
    private static final ResourceLocation BUTTON_GOLD_TEXTURE = texture("gui/button_gold");
    private static final ResourceLocation BUTTON_GRAY_TEXTURE = texture("gui/button_gray");
    private static final int TEXT = 0xFFF2EEE5;
    private static final int MUTED = 0xFFA9A59D;
    private static final int GOLD = 0xFFB99A63;
    /**
     * The zone is fixed when the class loads, so times appear in the machine's default zone at
     * that moment.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    private final OpenHistoryPayload payload;
    private final Screen returnScreen;
    /**
     * This is a zero-based page index. The click and scroll handlers keep it within 0..pages-1,
     * and because payload is final the page count never changes.
     */
    private int page;
    private float layoutScale = 1.0F;
    private int originX;
    private int originY;
    /**
     * These hold the mouse position in logical panel coordinates from the most recent render;
     * over() and renderItemTooltip read them rather than the raw mouse.
     */
    private int lastMouseX;
    private int lastMouseY;

    public TidalHistoryScreen(OpenHistoryPayload payload, Screen returnScreen) {
        super(Component.translatable("screen.trs.history.title"));
        this.payload = payload;
        this.returnScreen = returnScreen;
    }

    @Override
    protected void init() {
        // Computing the layout here means a click that arrives before the first frame is still
        // mapped with correct scale and origin.
        computeLayout();
    }

    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The layout is recomputed every frame, so a window resize takes effect without relying on
        // init.
        computeLayout();
        lastMouseX = toLogicalX(mouseX);
        lastMouseY = toLogicalY(mouseY);
        // The dimming fill uses raw screen coordinates because it is drawn before the pose
        // transform is pushed.
        graphics.fill(0, 0, width, height, 0xAA090C12);
        graphics.pose().pushPose();
        // Translating first and then scaling maps a logical point l to origin + l * layoutScale,
        // which is exactly what toLogicalX and toLogicalY invert.
        graphics.pose().translate(originX, originY, 0);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        blitVerticalThreeSlice(graphics, PANEL_TEXTURE, 0, 0, PANEL_W, PANEL_H,
                PANEL_TEXTURE_W, PANEL_TEXTURE_H, PANEL_TOP, PANEL_BOTTOM);
        drawButton(graphics, MARGIN_X + 8, MARGIN_Y + 2, 112, 22, false, tr("screen.trs.history.back"), over(MARGIN_X + 8, MARGIN_Y + 2, 112, 22), false);
        graphics.drawCenteredString(font, title, PANEL_W / 2, MARGIN_Y + 9, GOLD);
        graphics.fill(MARGIN_X + 8, MARGIN_Y + 38, PANEL_W - MARGIN_X - 8, MARGIN_Y + 39, 0x554F6774);
        renderEntries(graphics);
        renderPageControls(graphics);
        // The pose is popped before super.render and the tooltip, so those draw in unscaled screen
        // space.
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn last at the raw mouse position so it appears above everything else.
        renderItemTooltip(graphics, mouseX, mouseY);
    }

    private void renderEntries(GuiGraphics graphics) {
        List<OpenHistoryPayload.Entry> entries = payload.entries();
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.trs.history.empty"), PANEL_W / 2, 176, MUTED);
            return;
        }
        // Entries are sliced by page. For example, page 2 shows entries 12 through 17, and the
        // loop stops early when the list ends.
        int start = page * PAGE_SIZE;
        for (int visible = 0; visible < PAGE_SIZE && start + visible < entries.size(); visible++) {
            OpenHistoryPayload.Entry entry = entries.get(start + visible);
            int y = MARGIN_Y + 48 + visible * ROW_H;
            // Row shading alternates using the row's position on the page, not its index in the
            // whole list.
            graphics.fill(MARGIN_X + 12, y, PANEL_W - MARGIN_X - 12, y + ROW_H - 4, visible % 2 == 0 ? 0x5530383D : 0x4430383D);
            drawOutline(graphics, MARGIN_X + 12, y, PANEL_W - MARGIN_X * 2 - 24, ROW_H - 4, 0x44596267);
            ItemStack primary = stack(entry.primaryItemId(), entry.primaryCount());
            if (!primary.isEmpty()) {
                graphics.renderItem(primary, MARGIN_X + 20, y + 10);
            }
            // Redeem and abandon entries get their own heading colours; spin entries and any other
            // action value use GOLD.
            int color = entry.action() == PlayerTidalData.HISTORY_REDEEM ? 0xFF75B87B : (entry.action() == PlayerTidalData.HISTORY_ABANDON ? 0xFFC87A72 : GOLD);
            graphics.drawString(font, entryHeading(entry), MARGIN_X + 44, y + 6, color, false);
            // Details are flattened to a plain string, which drops styling, and then cut to 640 -
            // 28 - 147 = 465 logical pixels so they stay clear of the timestamp.
            String details = font.plainSubstrByWidth(entryDetails(entry).getString(), PANEL_W - MARGIN_X * 2 - 147);
            graphics.drawString(font, details, MARGIN_X + 44, y + 20, TEXT, false);
            String time = formatTime(entry.timestamp());
            // Timestamps are right-aligned so each one ends at x = 602.
            graphics.drawString(font, time, PANEL_W - MARGIN_X - 24 - font.width(time), y + 6, MUTED, false);
        }
    }

    private void renderPageControls(GuiGraphics graphics) {
        // This is ceiling division with a floor of one page. For example, 13 entries give (13 + 5)
        // / 6 = 3 pages, and an empty list still reads as page 1 of 1.
        int pages = Math.max(1, (payload.entries().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        graphics.fill(MARGIN_X + 8, PANEL_H - 56, PANEL_W - MARGIN_X - 8, PANEL_H - 55, 0x554F6774);
        // The disabled flag only changes how the button looks; mouseClicked repeats the bounds
        // check before changing the page.
        drawButton(graphics, PANEL_W / 2 - 88, PANEL_H - 44, 54, 18, false, "‹", over(PANEL_W / 2 - 88, PANEL_H - 44, 54, 18), page <= 0);
        graphics.drawCenteredString(font, Component.translatable("screen.trs.history.page", page + 1, pages), PANEL_W / 2, PANEL_H - 39, GOLD);
        drawButton(graphics, PANEL_W / 2 + 34, PANEL_H - 44, 54, 18, false, "›", over(PANEL_W / 2 + 34, PANEL_H - 44, 54, 18), page >= pages - 1);
    }

    private Component entryHeading(OpenHistoryPayload.Entry entry) {
        String level = roman(entry.level());
        // The default branch handles redeem entries and also any action value the switch does not
        // recognise.
        return switch (entry.action()) {
            case PlayerTidalData.HISTORY_ABANDON -> Component.translatable("screen.trs.history.heading_abandon", level);
            case PlayerTidalData.HISTORY_SPIN -> Component.translatable(
                    "screen.trs.history.heading_spin",
                    Component.translatable("screen.trs.spin.mode." + spinMode(entry.detailA())),
                    Component.translatable("screen.trs.spin.hand." + Math.max(0, Math.min(6, entry.detailB())))
            );
            default -> Component.translatable("screen.trs.history.heading_redeem", level);
        };
    }

    private Component entryDetails(OpenHistoryPayload.Entry entry) {
        ItemStack primary = stack(entry.primaryItemId(), entry.primaryCount());
        ItemStack secondary = stack(entry.secondaryItemId(), entry.secondaryCount());
        if (entry.action() == PlayerTidalData.HISTORY_ABANDON) {
            // An abandon entry whose secondary stack is empty uses the variant without a returned
            // item.
            return secondary.isEmpty()
                    ? Component.translatable("screen.trs.history.abandon_no_return", itemName(primary), entry.primaryCount())
                    : Component.translatable("screen.trs.history.abandon_line", itemName(primary), entry.primaryCount(), itemName(secondary), entry.secondaryCount());
        }
        if (entry.action() == PlayerTidalData.HISTORY_SPIN) {
            return primary.isEmpty()
                    ? Component.translatable("screen.trs.history.spin_empty")
                    : Component.translatable("screen.trs.history.spin_line", itemName(primary), entry.primaryCount());
        }
        return Component.translatable("screen.trs.history.redeem_line", itemName(primary), entry.primaryCount());
    }

    private void renderItemTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Integer division truncates toward zero, so a mouse just above the first row (for example
        // y = 60 gives -6 / 40 = 0) would land on row 0. The separate lastMouseY check rejects
        // that case.
        int visible = (lastMouseY - (MARGIN_Y + 48)) / ROW_H;
        // The hot zone is the 16-pixel-wide icon column from x = 34 to 49, and it spans the full
        // 40-pixel row, including the 4-pixel gap below each row box.
        if (lastMouseX < MARGIN_X + 20 || lastMouseX >= MARGIN_X + 36 || lastMouseY < MARGIN_Y + 48 || visible < 0 || visible >= PAGE_SIZE) {
            return;
        }
        int index = page * PAGE_SIZE + visible;
        // On a partly filled last page, hovering a row slot that has no entry shows nothing.
        if (index >= payload.entries().size()) {
            return;
        }
        ItemStack stack = stack(payload.entries().get(index).primaryItemId(), payload.entries().get(index).primaryCount());
        if (!stack.isEmpty()) {
            graphics.renderTooltip(font, stack, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = toLogicalX(mouseX);
        int y = toLogicalY(mouseY);
        if (inside(x, y, MARGIN_X + 8, MARGIN_Y + 2, 112, 22)) {
            onClose();
            return true;
        }
        // The page count is recomputed here with the same ceiling formula that renderPageControls
        // uses.
        int pages = Math.max(1, (payload.entries().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (inside(x, y, PANEL_W / 2 - 88, PANEL_H - 44, 54, 18) && page > 0) {
            page--;
            return true;
        }
        if (inside(x, y, PANEL_W / 2 + 34, PANEL_H - 44, 54, 18) && page < pages - 1) {
            page++;
            return true;
        }
        // A click outside the custom buttons, or on a page button that cannot move, falls through
        // to the normal screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int pages = Math.max(1, (payload.entries().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Scrolling up (positive scrollY) moves to the previous page. signum limits each event to
        // a single page, and the clamp keeps the index in range, so scrolling up on page 0 stays
        // on page 0.
        page = Math.max(0, Math.min(pages - 1, page - (int) Math.signum(scrollY)));
        // The scroll is consumed whenever there is more than one page, even when the clamp leaves
        // the page unchanged.
        return pages > 1 || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(returnScreen);
    }

    private static ItemStack stack(String itemId, int count) {
        // tryParse returns null for a malformed id, which is treated as no item.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // Air or a count of zero or less produces EMPTY, and every caller treats EMPTY as no item.
        return item == Items.AIR || count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    private static Component itemName(ItemStack stack) {
        // An empty stack is shown with a fixed "nothing" label, so detail lines never have a blank
        // item name.
        return stack.isEmpty() ? Component.translatable("screen.trs.history.nothing") : stack.getHoverName();
    }

    private static String roman(int level) {
        // Levels outside 1..5 show "-".
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "-";
        };
    }

    private static String spinMode(int mode) {
        // Mode 2 maps to returning and mode 3 to deep; every other value, including 0, 1 and
        // negatives, falls back to shallow.
        return mode == 2 ? "returning" : (mode == 3 ? "deep" : "shallow");
    }

    private static String formatTime(long timestamp) {
        // Any runtime failure while formatting, such as an instant out of range, leaves the time
        // column blank instead of stopping the render.
        try {
            return TIME_FORMAT.format(Instant.ofEpochMilli(timestamp));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private void computeLayout() {
        // The usable area excludes a margin on each side, and it is floored at 1 so a tiny window
        // cannot produce a zero or negative scale.
        float availableWidth = Math.max(1, width - MARGIN_X * 2);
        float availableHeight = Math.max(1, height - MARGIN_Y * 2);
        // The scale is whichever of the two fits is smaller, may exceed 1, and never drops below
        // 0.10. For example, an 854x480 window gives min(826/640, 444/370) = 1.2, so originX =
        // (854 - 768) / 2 = 43 and originY = max(18, 18) = 18.
        layoutScale = Math.max(0.10F, Math.min(availableWidth / PANEL_W, availableHeight / PANEL_H));
        originX = Math.max(MARGIN_X, (width - Math.round(PANEL_W * layoutScale)) / 2);
        originY = Math.max(MARGIN_Y, (height - Math.round(PANEL_H * layoutScale)) / 2);
    }

    private int toLogicalX(double screenX) {
        // This divides out the scale after removing the origin, and the small floor on the divisor
        // guards against dividing by zero.
        return Math.round((float) ((screenX - originX) / Math.max(layoutScale, 0.0001F)));
    }

    private int toLogicalY(double screenY) {
        return Math.round((float) ((screenY - originY) / Math.max(layoutScale, 0.0001F)));
    }

    /**
     * over() uses the position from the last render, so hover state can lag input by one frame.
     */
    private boolean over(int x, int y, int w, int h) {
        return inside(lastMouseX, lastMouseY, x, y, w, h);
    }

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        // Rectangles are half-open, so a 112-wide button at x = 22 covers x = 22 through 133.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    private String tr(String key) {
        return Component.translatable(key).getString();
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean gold, String label, boolean hovered, boolean disabled) {
        // The button texture is 64x18 with 7-pixel side borders and 4-pixel top and bottom
        // borders, and it is stretched to any button size.
        blitNineSlice(graphics, gold ? BUTTON_GOLD_TEXTURE : BUTTON_GRAY_TEXTURE, x, y, w, h, 64, 18, 7, 4);
        // The disabled overlay takes precedence, so a disabled button never shows the hover tint.
        if (disabled) {
            graphics.fill(x, y, x + w, y + h, 0x99121619);
        } else if (hovered) {
            graphics.fill(x, y, x + w, y + h, 0x1AFFFFFF);
        }
        // The label is offset by (h - 8) / 2 to centre it vertically, which is 7 pixels for a
        // 22-high button and 5 for an 18-high one.
        graphics.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, disabled ? 0xFF777A7C : TEXT);
    }

    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // The four one-pixel edges are drawn inside the box, so the outline does not enlarge the w
        // by h area.
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("trs", "textures/" + path + ".png");
    }

    private void blitVerticalThreeSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                                        int textureWidth, int textureHeight, int top, int bottom) {
        // Only the middle band is stretched; the top and bottom bands keep their source heights.
        int middleSourceHeight = textureHeight - top - bottom;
        int middleTargetHeight = Math.max(0, height - top - bottom);
        graphics.blit(texture, x, y, width, top, 0.0F, 0.0F, textureWidth, top, textureWidth, textureHeight);
        // The middle slice is skipped when either the target or the source has no rows left
        // between the two end bands.
        if (middleTargetHeight > 0 && middleSourceHeight > 0) {
            graphics.blit(texture, x, y + top, width, middleTargetHeight, 0.0F, top, textureWidth, middleSourceHeight, textureWidth, textureHeight);
        }
        graphics.blit(texture, x, y + height - bottom, width, bottom, 0.0F, textureHeight - bottom, textureWidth, bottom, textureWidth, textureHeight);
    }

    private void blitNineSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                               int textureWidth, int textureHeight, int borderX, int borderY) {
        // The right column and bottom row are clipped to the target size, while the left column
        // and top row always use the full border sizes.
        int right = Math.min(borderX, width);
        int bottom = Math.min(borderY, height);
        // These are the source and target sizes of the centre patch. For the 54x18 page buttons,
        // 50x10 source pixels fill a 40x10 area.
        int csw = textureWidth - borderX * 2;
        int csh = textureHeight - borderY * 2;
        int ctw = Math.max(0, width - borderX - right);
        int cth = Math.max(0, height - borderY - bottom);
        // Corners, edges and centre are each drawn as separate stretched slices, and blitSlice
        // drops any slice with no area.
        blitSlice(graphics, texture, x, y, borderX, borderY, 0, 0, borderX, borderY, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y, ctw, borderY, borderX, 0, csw, borderY, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y, right, borderY, textureWidth - right, 0, right, borderY, textureWidth, textureHeight);
        blitSlice(graphics, texture, x, y + borderY, borderX, cth, 0, borderY, borderX, csh, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y + borderY, ctw, cth, borderX, borderY, csw, csh, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y + borderY, right, cth, textureWidth - right, borderY, right, csh, textureWidth, textureHeight);
        blitSlice(graphics, texture, x, y + height - bottom, borderX, bottom, 0, textureHeight - bottom, borderX, bottom, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + borderX, y + height - bottom, ctw, bottom, borderX, textureHeight - bottom, csw, bottom, textureWidth, textureHeight);
        blitSlice(graphics, texture, x + width - right, y + height - bottom, right, bottom, textureWidth - right, textureHeight - bottom, right, bottom, textureWidth, textureHeight);
    }

    private void blitSlice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                           int sourceX, int sourceY, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        // Zero or negative sizes are skipped. For example, cth is 0 whenever height is at most
        // twice borderY, and those slices are never passed to blit.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        graphics.blit(texture, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }
}

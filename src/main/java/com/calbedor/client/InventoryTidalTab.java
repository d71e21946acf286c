/*
 * Adds a tab button below the inventory screen that sends the same zeroed InteractCardPayload as
 * the G key, asking the server to open the tidal screen. The tab stays mostly tucked behind the
 * panel with only 4 pixels showing. While hovered it slides out to its full 22 pixels over 180 ms,
 * and it slides back when the mouse leaves. Its position is recomputed from the shared layout on
 * every render and hover test, so it follows the panel if the panel moves.
 */
package com.calbedor.client;

import com.calbedor.network.InteractCardPayload;
import com.calbedor.registry.ModItems;

import java.time.Duration;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class InventoryTidalTab {

    /**
     * Rows of the tab still visible when fully retracted.
     */
    private static final int COLLAPSED_HEIGHT = 4;

    /**
     * Slide distance: 22 − 4 = 18 pixels.
     */
    private static final int EXTENSION = InventoryBottomTabLayout.TAB_HEIGHT - COLLAPSED_HEIGHT;

    private static final long SLIDE_DURATION_MS = 180;

    /**
     * Caps the time counted per frame, so after a stall the tab moves at most 50 × 18 / 180 = 5
     * pixels in one frame instead of jumping fully open.
     */
    private static final long MAX_FRAME_DELTA_MS = 50;

    private InventoryTidalTab() {
    }

    public static void onScreenInit(final ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }

        // The label is empty; screen readers get the narration text and sighted users the tooltip.
        // The builder's factory creates the animated subclass instead of a plain Button.
        final Button button = Button.builder(
                        Component.empty(),
                        ignored -> PacketDistributor.sendToServer(new InteractCardPayload(0, 0, 0))
                )
                .createNarration(ignored -> Component.translatable("button.trs.open_tidal_observation"))
                .tooltip(Tooltip.create(Component.translatable("tooltip.trs.open_tidal_observation")))
                .bounds(
                        InventoryBottomTabLayout.x(screen, InventoryBottomTabLayout.TRS),
                        InventoryBottomTabLayout.y(screen),
                        InventoryBottomTabLayout.TAB_WIDTH,
                        InventoryBottomTabLayout.TAB_HEIGHT
                )
                .build(builder -> new TidalTabButton(builder, screen));
        button.setTooltipDelay(Duration.ofMillis(220));
        event.addListener(button);
    }

    private static final class TidalTabButton extends Button {

        private final ItemStack icon;

        private final InventoryScreen parent;

        /**
         * Time of the last slide update; starting at construction keeps the first frame's step
         * small.
         */
        private long lastFrameAt;

        /**
         * Current slide-out in pixels, from 0 (retracted) to EXTENSION.
         */
        private float extension;

        private TidalTabButton(final Builder builder, final InventoryScreen parent) {
            super(builder);
            this.icon = new ItemStack(ModItems.TIDAL_OBSERVATION_CARD.get());
            this.parent = parent;
            this.lastFrameAt = Util.getMillis();
        }

        @Override
        protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
            // Position is refreshed before the slide so clipping uses this frame's coordinates.
            updatePosition();
            updateExtension();

            // Only the slid-out part of the tab is visible below the inventory edge
            int extensionPixels = Math.round(extension);
            // With extension 9, visibleHeight is 13 and offsetY is −9. The tab is drawn 9 pixels
            // higher, and the clip shows its bottom 13 rows.
            int visibleHeight = COLLAPSED_HEIGHT + extensionPixels;
            int offsetY = extensionPixels - EXTENSION;

            // The clip limits drawing to the visible strip, and push/pop keep the shift from
            // affecting later widgets.
            graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + visibleHeight);
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, offsetY, 0.0F);
            drawVanillaTab(graphics, getX(), getY());
            // The icon is drawn inside the shifted pose, so it slides with the tab.
            graphics.renderItem(icon, getX() + 3, getY() + 3);
            graphics.pose().popPose();
            graphics.disableScissor();
        }

        @Override
        public boolean isMouseOver(final double mouseX, final double mouseY) {
            // The position is refreshed before the hit test so clicks land where the tab is now
            // drawn. The hit area is the full 22×22 bounds, not just the visible strip.
            updatePosition();
            return super.isMouseOver(mouseX, mouseY);
        }

        private void updatePosition() {
            setX(InventoryBottomTabLayout.x(parent, InventoryBottomTabLayout.TRS));
            setY(InventoryBottomTabLayout.y(parent));
        }

        private void updateExtension() {
            long now = Util.getMillis();
            // A negative gap, from the clock stepping back, counts as 0.
            long elapsed = Math.min(MAX_FRAME_DELTA_MS, Math.max(0, now - lastFrameAt));
            lastFrameAt = now;

            // A 10 ms frame gives 10 × 18 / 180 = 1 pixel, so a full slide takes 180 ms.
            float step = elapsed * EXTENSION / (float) SLIDE_DURATION_MS;
            // isHovered holds the hover state set for the current render pass.
            extension = isHovered()
                    ? Math.min(EXTENSION, extension + step)
                    : Math.max(0.0F, extension - step);
        }

        /**
         * Draws a tab in the style of the vanilla inventory: a dark outline whose bottom rows
         * 20–22 narrow inward, a face that lightens on hover, white highlights on the top and
         * left, and darker shading on the right and bottom.
         */
        private void drawVanillaTab(final GuiGraphics graphics, final int x, final int y) {
            int width = getWidth();
            int face = isHovered() ? 0xFFD2D2D2 : 0xFFC6C6C6;
            graphics.fill(x, y, x + width, y + 20, 0xFF373737);
            graphics.fill(x + 1, y + 20, x + width - 1, y + 21, 0xFF373737);
            graphics.fill(x + 2, y + 21, x + width - 2, y + 22, 0xFF373737);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 19, face);
            graphics.fill(x + 2, y + 19, x + width - 2, y + 20, face);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFFFFFFFF);
            graphics.fill(x + 1, y + 2, x + 2, y + 19, 0xFFFFFFFF);
            graphics.fill(x + width - 2, y + 2, x + width - 1, y + 19, 0xFF555555);
            graphics.fill(x + 2, y + 19, x + width - 2, y + 20, 0xFF555555);
            graphics.fill(x + 3, y + 20, x + width - 3, y + 21, 0xFF8B8B8B);
        }
    }
}

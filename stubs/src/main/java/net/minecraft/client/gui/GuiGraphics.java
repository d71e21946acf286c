// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.joml.Vector3f;

/**
 * Draws nothing. Records each string and item drawn (at its position after the pose transform, and
 * only when it shows inside the scissor area) and the tooltip shown, for the host to print.
 */
public class GuiGraphics {
    public record DrawnString(String text, int x, int y, int color) {
    }

    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnString> strings = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private List<String> tooltip;
    private List<String> deferredTooltip;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Draws and records nothing here, unlike the game's GuiGraphics, which fills the rectangle
     * with the colour.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    /**
     * Empty here; the game draws a one-pixel outline of the rectangle.
     */
    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /**
     * Empty here; the game draws the given region of the texture.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] a = transform(x0, y0);
        int[] b = transform(x1, y1);
        int[] area = {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                    Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] area = scissors.peek();
        return area == null || (x >= area[0] && x < area[2] && y >= area[1] && y < area[3]);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        int[] p = transform(x, y);
        int[] end = transform(x + font.width(text), y + font.lineHeight);
        if (visible(p[0], p[1], end[0], end[1])) {
            strings.add(new DrawnString(text, p[0], p[1], color));
        }
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getText(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        int[] p = transform(x, y);
        int[] end = transform(x + 16, y + 16);
        if (visible(p[0], p[1], end[0], end[1])) {
            items.add(new DrawnItem(stack.copy(), p[0], p[1]));
        }
    }

    /** Draws the stack size (when not 1) at the item's lower right, as the game does. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the stack count is drawn here; the game's version also draws the durability bar and
        // the cooldown overlay.
        if (!stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    /** The item's tooltip: its name, then the lines its item adds. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        // Only the text of each line is kept here, for getTooltip; nothing is drawn, wrapped or
        // positioned as in the game.
        tooltip = lines.stream().map(Component::getString).toList();
    }

    /** A widget's tooltip, shown unless something drew a tooltip directly. */
    public void setTooltipForNextRenderPass(List<Component> lines) {
        deferredTooltip = lines.stream().map(Component::getString).toList();
    }

    /** Host side: the strings drawn, in order. */
    public List<DrawnString> getStrings() {
        return strings;
    }

    /** Host side: the items drawn, in order. */
    public List<DrawnItem> getItems() {
        return items;
    }

    /** Host side: the tooltip lines shown, or null. */
    public List<String> getTooltip() {
        return tooltip != null ? tooltip : deferredTooltip;
    }

    private int[] transform(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        return new int[] {Math.round(v.x), Math.round(v.y)};
    }

    private boolean visible(int x0, int y0, int x1, int y1) {
        int[] area = scissors.peek();
        if (area == null) {
            return true;
        }
        return Math.max(x0, x1) > area[0] && Math.min(x0, x1) < area[2]
                && Math.max(y0, y1) > area[1] && Math.min(y0, y1) < area[3];
    }
}

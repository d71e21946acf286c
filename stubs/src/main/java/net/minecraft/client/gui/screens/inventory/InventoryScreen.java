// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's inventory: a vanilla-sized 176x166 panel centred on the screen, showing its items. */
public class InventoryScreen extends Screen {
    private final Player player;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Draws the title and the 36 main slots at their vanilla positions (hotbar in the bottom row). */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, leftPos + 97, topPos + 8, 0x404040, false);
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            int x = leftPos + 8 + (slot % 9) * 18;
            int y = slot < 9 ? topPos + 142 : topPos + 84 + (slot / 9 - 1) * 18;
            graphics.renderItem(inventory.items.get(slot), x, y);
            graphics.renderItemDecorations(font, inventory.items.get(slot), x, y);
        }
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    public int getXSize() {
        return imageWidth;
    }

    public int getYSize() {
        return imageHeight;
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: one slot per inventory slot, always over the player's current inventory. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Player player) {
        Container live = new Container() {
            @Override
            public int getContainerSize() {
                return player.getInventory().getContainerSize();
            }

            @Override
            public ItemStack getItem(int slot) {
                return player.getInventory().getItem(slot);
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                player.getInventory().setItem(slot, stack);
            }

            @Override
            public void setChanged() {
                player.getInventory().setChanged();
            }
        };
        for (int i = 0; i < 41; i++) {
            addSlot(new Slot(live, i));
        }
    }
}

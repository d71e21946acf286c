// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void setChanged() {
        container.setChanged();
    }
}

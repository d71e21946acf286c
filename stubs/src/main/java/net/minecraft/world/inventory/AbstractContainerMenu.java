// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    /** Sends slot changes to the client: nothing to send in the stand-in. */
    public void broadcastChanges() {
    }
}

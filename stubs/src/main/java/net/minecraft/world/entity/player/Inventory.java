// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armour, 40 off-hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        List<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = compartment(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /**
     * Empty here; the game's Inventory counts each change in a change counter.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Puts the stack in: first onto stacks of the same item and components (selected slot, off-hand, then
     * the main slots), then into empty main slots. The given stack shrinks by what went in. True when all of
     * it went in; in creative mode what does not fit is destroyed, as in the game.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(addResource(stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player != null && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    /** Moves as much as fits into one slot; returns what is left. */
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) {
            slot = getFreeSlot();
        }
        if (slot == -1) {
            return stack.getCount();
        }
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - existing.getCount());
        existing.grow(moved);
        return stack.getCount() - moved;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)
                && existing.getCount() < existing.getMaxStackSize();
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAnyMatching(Predicate<ItemStack> predicate) {
        for (List<ItemStack> list : List.of(items, armor, offhand)) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty() && predicate.test(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<ItemStack> compartment(int slot) {
        if (slot >= 0 && slot < 36) {
            return items;
        }
        if (slot >= 36 && slot < 40) {
            return armor;
        }
        return slot == SLOT_OFFHAND ? offhand : null;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : 0;
    }
}

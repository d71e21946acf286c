/*
 * Finds, counts and removes player-held items that satisfy a predicate. It looks first in the
 * player's own inventory lists (main items, offhand, armor) and then in every slot of the
 * currently open container menu. hasMatching and consumeOne stop at the first source that matches.
 * countMatching sums both sources and uses an identity set, so a stack object reached through both
 * an inventory list and a menu slot is counted once. consumeMany repeats consumeOne.
 */
package com.calbedor.data;

import com.calbedor.registry.ModItems;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class PlayerInventoryAccess {
    private PlayerInventoryAccess() {
    }

    public static boolean hasObservationCard(Player player) {
        return hasItem(player, ModItems.TIDAL_OBSERVATION_CARD.get());
    }

    /**
     * Matches on item type only, ignoring count and components.
     */
    public static boolean hasItem(Player player, ItemLike item) {
        return hasMatching(player, stack -> stack.is(item.asItem()));
    }

    public static boolean hasMatching(Player player, Predicate<ItemStack> matcher) {
        if (player.getInventory().hasAnyMatching(matcher)) {
            return true;
        }
        if (hasMatchingVanilla(player, matcher)) {
            return true;
        }
        return hasMatchingMenuSlots(player, matcher);
    }

    /**
     * Menu slots are tried only when no inventory stack matched, so an item in the main inventory
     * is always taken before one in an open container.
     */
    public static boolean consumeOne(Player player, Predicate<ItemStack> matcher) {
        return consumeOneVanilla(player, matcher) || consumeOneMenuSlot(player, matcher);
    }

    /**
     * The seen set is shared by both passes; for example, a stack of 16 visible in the main list
     * and again through a menu slot adds 16, not 32.
     */
    public static int countMatching(Player player, Predicate<ItemStack> matcher) {
        Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int count = countMatchingVanilla(player, matcher, seen);
        count += countMatchingMenuSlots(player, matcher, seen);
        return count;
    }

    /**
     * Removes one item at a time and stops at the first failed attempt, returning how many were
     * removed. With 3 matching items and amount 5 it returns 3, and an amount of 0 or below
     * returns 0 without touching anything.
     */
    public static int consumeMany(Player player, Predicate<ItemStack> matcher, int amount) {
        int consumed = 0;
        for (int i = 0; i < amount; i++) {
            if (!consumeOne(player, matcher)) {
                break;
            }
            consumed++;
        }
        return consumed;
    }

    private static boolean hasMatchingVanilla(Player player, Predicate<ItemStack> matcher) {
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().armor) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search order is main items, then offhand, then armor, so the first match in that order
     * loses one item; a stack shrunk to zero stays in its list as an empty stack.
     */
    private static boolean consumeOneVanilla(Player player, Predicate<ItemStack> matcher) {
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                stack.shrink(1);
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                stack.shrink(1);
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().armor) {
            if (!stack.isEmpty() && matcher.test(stack)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private static int countMatchingVanilla(Player player, Predicate<ItemStack> matcher, Set<ItemStack> seen) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            count += countStack(stack, matcher, seen);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            count += countStack(stack, matcher, seen);
        }
        for (ItemStack stack : player.getInventory().armor) {
            count += countStack(stack, matcher, seen);
        }
        return count;
    }

    private static boolean hasMatchingMenuSlots(Player player, Predicate<ItemStack> matcher) {
        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && matcher.test(stack)) {
                return true;
            }
        }
        return false;
    }

    private static int countMatchingMenuSlots(Player player, Predicate<ItemStack> matcher, Set<ItemStack> seen) {
        int count = 0;
        for (Slot slot : player.containerMenu.slots) {
            count += countStack(slot.getItem(), matcher, seen);
        }
        return count;
    }

    /**
     * Returns 0 for empty, non-matching or already seen stacks; seen.add both records the stack
     * and reports whether it was new, and because it runs last only counted stacks get recorded.
     */
    private static int countStack(ItemStack stack, Predicate<ItemStack> matcher, Set<ItemStack> seen) {
        if (stack.isEmpty() || !matcher.test(stack) || !seen.add(stack)) {
            return 0;
        }
        return stack.getCount();
    }

    /**
     * After shrinking, the slot is marked changed and the menu broadcasts its changes so listeners
     * see the new count.
     */
    private static boolean consumeOneMenuSlot(Player player, Predicate<ItemStack> matcher) {
        for (Slot slot : player.containerMenu.slots) {
            if (!slot.hasItem()) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && matcher.test(stack)) {
                stack.shrink(1);
                slot.setChanged();
                player.containerMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }
}

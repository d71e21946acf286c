// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A loot table is a weighted list of single items; one roll gives one stack of one item. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), new int[0]);
    /** The stand-in fishing table: fish only. */
    public static final LootTable FISHING_STAND_IN = new LootTable(
            List.of(Items.COD, Items.SALMON, Items.TROPICAL_FISH, Items.PUFFERFISH), new int[] {60, 25, 2, 13});

    private final List<Item> items;
    private final int[] weights;

    public LootTable(List<Item> items, int[] weights) {
        this.items = items;
        this.weights = weights;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        if (total <= 0) {
            return drops;
        }
        RandomSource random = params.getLevel().getRandom();
        int roll = random.nextInt(total);
        for (int i = 0; i < items.size(); i++) {
            roll -= weights[i];
            if (roll < 0) {
                drops.add(new ItemStack(items.get(i)));
                break;
            }
        }
        return drops;
    }
}

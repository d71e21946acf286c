// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) {
                COLORS.put(item.asItem(), color);
            }
        }

        /** Host side: the colour handler registered for an item, or null. */
        public static ItemColor getColor(ItemLike item) {
            return COLORS.get(item.asItem());
        }
    }
}

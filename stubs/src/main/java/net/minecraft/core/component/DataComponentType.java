// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/** The type of one item data component; identified by its id in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponentType<T> {
    @Override
    public String toString() {
        // Unregistered gives "null"; Minecraft shows "[unregistered]".
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}

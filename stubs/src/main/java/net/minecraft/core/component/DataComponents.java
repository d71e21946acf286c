// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core.component;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The data component types the mod uses (ids "minecraft:<name>"). */
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        return ((MappedRegistry<DataComponentType<?>>) BuiltInRegistries.DATA_COMPONENT_TYPE)
                .register(ResourceLocation.withDefaultNamespace(name), new DataComponentType<>());
    }

    /** Forces the types above to be registered. */
    public static void bootstrap() {
    }
}

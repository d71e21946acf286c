// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry whose get/getKey answer with a default entry for unknown ids/values. */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        // A slash in the path stays here; the game turns it into a dot.
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }
}

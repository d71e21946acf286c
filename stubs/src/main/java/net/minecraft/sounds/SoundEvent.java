// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound id; playing it is a no-op in the stand-in. */
public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}

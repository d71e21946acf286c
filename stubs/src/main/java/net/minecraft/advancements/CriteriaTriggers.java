// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.FishingRodHookedTrigger;

public final class CriteriaTriggers {
    public static final FishingRodHookedTrigger FISHING_ROD_HOOKED = new FishingRodHookedTrigger();

    private CriteriaTriggers() {
    }
}

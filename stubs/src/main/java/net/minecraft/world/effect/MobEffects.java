// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Registers a few vanilla effects, luck and bad luck among them. */
public final class MobEffects {
    /**
     * Only these eleven effects are registered here, unlike the game, which registers every
     * vanilla effect.
     */
    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> STRENGTH = register("strength");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> RESISTANCE = register("resistance");
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");
    public static final Holder<MobEffect> LUCK = register("luck");
    public static final Holder<MobEffect> UNLUCK = register("unluck");
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace");
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power");

    private MobEffects() {
    }

    /** Host hook: forces the static registration above. */
    public static void bootstrap() {
    }

    private static Holder<MobEffect> register(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        ((MappedRegistry<MobEffect>) BuiltInRegistries.MOB_EFFECT).register(id, new MobEffect());
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).orElseThrow();
    }
}

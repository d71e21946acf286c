// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.sounds;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Registers the vanilla sound ids that the mod plays. */
public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");

    static {
        // Only these ids and the two fields above are registered, unlike Minecraft, which
        // registers every vanilla sound.
        for (String id : new String[] {
                "ambient.underwater.enter", "block.amethyst_block.chime", "block.amethyst_block.hit",
                "block.beacon.activate", "block.beacon.power_select", "block.bubble_column.bubble_pop",
                "block.bubble_column.upwards_inside", "block.iron_trapdoor.close", "block.iron_trapdoor.open",
                "block.note_block.bass", "entity.experience_orb.pickup", "entity.item_frame.rotate_item",
                "item.book.page_turn", "item.trident.riptide_1", "particle.soul_escape",
                "ui.toast.challenge_complete"}) {
            register(id);
        }
    }

    private SoundEvents() {
    }

    /** Host hook: forces the static registration above. */
    public static void bootstrap() {
    }

    @SuppressWarnings("unchecked")
    private static SoundEvent register(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        return ((MappedRegistry<SoundEvent>) BuiltInRegistries.SOUND_EVENT).register(id, SoundEvent.createVariableRangeEvent(id));
    }
}

/*
 * Applies server messages on the client. Each method first writes the received values into the
 * static TidalClientData store, then opens, updates or closes the tidal screens. Card state codes
 * drive the feedback. A card moving from state 0 to 1 while the tidal screen is open goes to that
 * screen's observation-draw animation instead of the store. Other changes are stored and answered
 * with a sound. Sounds are looked up by id in the sound registry and play only when a local player
 * exists.
 */
package com.calbedor.client;

import com.calbedor.network.ClientPayloadBridge;
import com.calbedor.network.OpenConfigScreenPayload;
import com.calbedor.network.OpenHistoryPayload;
import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalActionResultPayload;
import com.calbedor.network.TidalSpinPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Client-side implementation of {@link ClientPayloadBridge}.
 */
public final class ClientPayloadBridgeImpl implements ClientPayloadBridge {

    @Override
    public void openScreen(final List<OpenScreenPayload.CardPayload> cards, final int tideValue,
                           final int preserveRemaining, final int freeObserveUses,
                           final int observeDiscountUses, final int observeDiscountPercent) {
        // The cards and counters are stored before the screen is created, so they are in place
        // when it opens.
        TidalClientData.setCards(cards);
        TidalClientData.setTideValue(tideValue);
        TidalClientData.setPreserveRemaining(preserveRemaining);
        TidalClientData.setObserveBonuses(freeObserveUses, observeDiscountUses, observeDiscountPercent);
        final Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new TidalScreen());
        playClientSound("minecraft:block.bubble_column.upwards_inside", 0.8F, 1.0F);
    }

    @Override
    public void updateCard(final int index, final OpenScreenPayload.CardPayload card, final int tideValue,
                           final int preserveRemaining, final int freeObserveUses,
                           final int observeDiscountUses, final int observeDiscountPercent) {
        // The old card is read before anything is written, so the state change can be compared
        // below.
        final OpenScreenPayload.CardPayload previous = TidalClientData.getCard(index);
        TidalClientData.setTideValue(tideValue);
        TidalClientData.setPreserveRemaining(preserveRemaining);
        TidalClientData.setObserveBonuses(freeObserveUses, observeDiscountUses, observeDiscountPercent);
        final Minecraft mc = Minecraft.getInstance();
        // For a 0→1 change with the tidal screen open, the screen takes the card for its draw
        // animation. This method neither stores the card nor plays a sound on that path.
        if (previous != null && previous.state() == 0
                && card != null && card.state() == 1
                && mc.screen instanceof TidalScreen tidalScreen) {
            tidalScreen.startObservationDraw(index, card);
            return;
        }
        // An out-of-range index is ignored by the store. In that case previous was null, becomes
        // state -1 in playClientFeedback and matches no sound.
        TidalClientData.updateCard(index, card);
        playClientFeedback(previous, card);
    }

    @Override
    public void updateSpin(final TidalSpinPayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        // The tide value is stored on both paths below.
        TidalClientData.setTideValue(payload.tideValue());
        // An open tidal screen handles the spin itself. Otherwise the spin is kept in the store,
        // where getSpin returns it, and a new tidal screen is opened.
        if (mc.screen instanceof TidalScreen tidalScreen) {
            tidalScreen.receiveSpinPayload(payload);
        } else {
            TidalClientData.setSpin(payload);
            mc.setScreen(new TidalScreen());
        }
        // The chime plays on both paths.
        playClientSound("minecraft:block.amethyst_block.chime", 0.65F, 0.92F);
    }

    @Override
    public void openConfigEditor(final OpenConfigScreenPayload payload) {
        Minecraft.getInstance().setScreen(new TidalConfigScreen(payload));
    }

    @Override
    public void openHistory(final OpenHistoryPayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        final Screen returnScreen;
        // The tidal screen is told to keep its state and passed as the screen to return to. From
        // any other screen, the history screen gets null.
        if (mc.screen instanceof TidalScreen tidalScreen) {
            tidalScreen.preserveStateForSubscreenReturn();
            returnScreen = tidalScreen;
        } else {
            returnScreen = null;
        }
        mc.setScreen(new TidalHistoryScreen(payload, returnScreen));
    }

    @Override
    public void showActionResult(final TidalActionResultPayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        // A result that arrives while the tidal screen is not showing is dropped.
        if (mc.screen instanceof TidalScreen tidalScreen) {
            tidalScreen.receiveActionResult(payload);
        }
    }

    @Override
    public void closeScreen() {
        final Minecraft mc = Minecraft.getInstance();
        // Only the tidal screen is closed, so another open screen stays. The store is cleared
        // either way.
        if (mc.screen instanceof TidalScreen) {
            mc.setScreen(null);
        }
        TidalClientData.clear();
    }

    private static void playClientFeedback(final OpenScreenPayload.CardPayload previous,
                                           final OpenScreenPayload.CardPayload current) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || current == null) {
            return;
        }
        // A missing previous card maps to -1, which matches no transition, so a slot with no prior
        // card plays no sound.
        final int previousState = previous == null ? -1 : previous.state();
        final int currentState = current.state();
        // Only three transitions make a sound: 0→1 page turn, 1→2 level-up, 1→3 soul escape. For
        // example, 2→3 is silent.
        if (previousState == 0 && currentState == 1) {
            playClientSound("minecraft:item.book.page_turn", 0.85F, 1.0F);
        } else if (previousState == 1 && currentState == 2) {
            playClientSound("minecraft:entity.player.levelup", 0.62F, 0.92F);
        } else if (previousState == 1 && currentState == 3) {
            playClientSound("minecraft:particle.soul_escape", 0.85F, 1.0F);
        }
    }

    private static void playClientSound(final String soundId, final float volume, final float pitch) {
        final Minecraft mc = Minecraft.getInstance();
        // With no local player, such as before a world is joined, no sound is played.
        if (mc.player == null) {
            return;
        }
        // The sound is looked up by id each time; an id with no registered event plays nothing.
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(soundId));
        if (sound != null) {
            mc.player.playSound(sound, volume, pitch);
        }
    }
}

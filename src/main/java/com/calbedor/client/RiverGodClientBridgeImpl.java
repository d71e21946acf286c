/*
 * Client side of the river god exchange: open swaps in a question screen built from the payload
 * and plays an entry sound. showResult passes the outcome to that screen only while it is still
 * open for the same session, then plays a sound picked by whether the outcome is negative.
 */
package com.calbedor.client;

import com.calbedor.network.RiverGodOpenPayload;
import com.calbedor.network.RiverGodResultPayload;
import com.calbedor.rivergod.RiverGodClientBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class RiverGodClientBridgeImpl implements RiverGodClientBridge {
	@Override
	public void open(RiverGodOpenPayload payload) {
		Minecraft.getInstance().setScreen(new RiverGodScreen(payload.sessionId(), payload.questionId(),
				payload.answerOne(), payload.answerTwo(), payload.answerThree(), payload.familiar()));
		playSound("minecraft:ambient.underwater.enter", 0.8F, 0.78F);
	}

	@Override
	public void showResult(RiverGodResultPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		// A result for another session, or one that arrives after the screen closed, is not shown,
		// but its sound still plays.
		if (minecraft.screen instanceof RiverGodScreen screen && screen.sessionId() == payload.sessionId()) {
			screen.showResult(payload);
		}
		playSound(RiverGodResultPayload.isNegative(payload.outcome())
				? "minecraft:block.bubble_column.bubble_pop"
				: "minecraft:block.amethyst_block.chime", 0.75F, RiverGodResultPayload.isNegative(payload.outcome()) ? 0.72F : 1.05F);
	}

	private static void playSound(String id, float volume, float pitch) {
		Minecraft minecraft = Minecraft.getInstance();
		// Without a local player no sound plays, and an id missing from the registry is also
		// skipped.
		if (minecraft.player == null) {
			return;
		}
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
		if (sound != null) {
			minecraft.player.playSound(sound, volume, pitch);
		}
	}
}

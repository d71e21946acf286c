/*
 * Carries the client's chosen answer to the server on the trs:river_god_choice channel. The
 * session id lets the receiver match the answer to the session announced earlier by
 * RiverGodOpenPayload. On the wire it is an 8-byte long followed by a var-int choice.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client sends its chosen answer for the pending River God session. */
public record RiverGodChoicePayload(long sessionId, int choice) implements CustomPacketPayload {
    public static final Type<RiverGodChoicePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "river_god_choice")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RiverGodChoicePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RiverGodChoicePayload decode(RegistryFriendlyByteBuf buffer) {
            // Reads in exactly the order encode writes. A var-int choice below 128 takes a single
            // byte.
            return new RiverGodChoicePayload(buffer.readLong(), buffer.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, RiverGodChoicePayload payload) {
            buffer.writeLong(payload.sessionId());
            buffer.writeVarInt(payload.choice());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends the server's invitation to a River God exchange: a session id, a question id, three answer
 * ids shaped like RiverGodDialogue.Encounter, and a familiar flag. encode and decode mirror one
 * fixed field order. Every id goes as a var-int, so small ids cost one byte each.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server tells the client to open the River God question screen. */
public record RiverGodOpenPayload(long sessionId, int questionId, int answerOne, int answerTwo, int answerThree, boolean familiar) implements CustomPacketPayload {
    public static final Type<RiverGodOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "river_god_open")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RiverGodOpenPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RiverGodOpenPayload decode(RegistryFriendlyByteBuf buffer) {
            // All four ints use the same var-int encoding, so reordering reads here without
            // changing encode would silently shuffle the ids rather than fail.
            return new RiverGodOpenPayload(
                    buffer.readLong(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, RiverGodOpenPayload payload) {
            buffer.writeLong(payload.sessionId());
            buffer.writeVarInt(payload.questionId());
            buffer.writeVarInt(payload.answerOne());
            buffer.writeVarInt(payload.answerTwo());
            buffer.writeVarInt(payload.answerThree());
            // familiar comes last and is written as a single boolean byte.
            buffer.writeBoolean(payload.familiar());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

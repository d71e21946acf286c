/*
 * Sends a card index, an action code and a level from client to server as three VarInts.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server Tide card interaction packet.
 */
public record InteractCardPayload(int cardIndex, int action, int level) implements CustomPacketPayload {
    public static final Type<InteractCardPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "interact_card"));

    /**
     * The composite codec writes the fields in the listed order and rebuilds the record through
     * its canonical constructor, so the getter order here must match the constructor's parameter
     * order: cardIndex, action, level.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InteractCardPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, InteractCardPayload::cardIndex,
            ByteBufCodecs.VAR_INT, InteractCardPayload::action,
            ByteBufCodecs.VAR_INT, InteractCardPayload::level,
            InteractCardPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a single history action code from client to server, encoded as one VarInt through a
 * composite codec.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request for a Tide History action, such as opening the screen. */
public record HistoryActionPayload(int action) implements CustomPacketPayload {
    /**
     * The only action code defined here; it is sent as the single VarInt field, so OPEN costs one
     * byte on the wire.
     */
    public static final int OPEN = 0;

    public static final Type<HistoryActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "history_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, HistoryActionPayload::action,
                    HistoryActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Empty packet used to close an already open tidal observation screen.
 *
 * Sent after a forced refresh through TidalObservationCardItem, so the player
 * reopens the panel with a normal right click.
 */
public record CloseScreenPayload() implements CustomPacketPayload {
    /**
     * The trs:close_screen id must be registered the same way on both sides, or the packet cannot
     * be routed.
     */
    public static final Type<CloseScreenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "close_screen"));

    /**
     * No bytes are sent; decode always yields one shared empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloseScreenPayload> STREAM_CODEC =
            StreamCodec.unit(new CloseScreenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Reports the outcome of an action on one card as two VarInts, the card index followed by a result
 * code, and the codec reads them back in that order.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Result of a Tidal action on one card. */
public record TidalActionResultPayload(int cardIndex, int result) implements CustomPacketPayload {
    /**
     * This is the only named result code here. The codec does not check result values, so any int
     * passes through unchanged.
     */
    public static final int REDEEM_NOT_ENOUGH = 1;

    public static final Type<TidalActionResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "tidal_action_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TidalActionResultPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, TidalActionResultPayload p) {
                    VarInt.write(buf, p.cardIndex());
                    VarInt.write(buf, p.result());
                }

                @Override
                public TidalActionResultPayload decode(RegistryFriendlyByteBuf buf) {
                    // Arguments are evaluated left to right, so the card index is read first,
                    // matching the write order.
                    return new TidalActionResultPayload(VarInt.read(buf), VarInt.read(buf));
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Client request naming a card, an action code and an argument, which the composite codec encodes
 * as three VarInts in component order.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S request for a Tidal Spin in-game operation. */
public record TidalSpinActionPayload(int cardIndex, int action, int arg) implements CustomPacketPayload {
    /**
     * These are the action codes 1 to 4. The codec does not validate them, so any int, including
     * 0, decodes unchanged, and the receiver decides what to do with it.
     */
    public static final int ACTION_LOCK = 1;
    public static final int ACTION_ORB = 2;
    public static final int ACTION_MIRROR = 3;
    public static final int ACTION_SETTLE = 4;

    public static final Type<TidalSpinActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "tidal_spin_action"));

    /**
     * composite pairs each codec with its getter and passes the decoded values to the canonical
     * constructor in the listed order, so reordering these lines changes the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TidalSpinActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TidalSpinActionPayload::cardIndex,
                    ByteBufCodecs.VAR_INT, TidalSpinActionPayload::action,
                    ByteBufCodecs.VAR_INT, TidalSpinActionPayload::arg,
                    TidalSpinActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

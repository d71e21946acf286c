/*
 * Reports a resolved answer from the server to the client. It carries the session id, the choice
 * echoed back, an outcome code from the OUTCOME_ constants and the reward stacks. isNegative lets
 * callers treat the two bad outcomes alike. The rewards use ItemStack.LIST_STREAM_CODEC, which
 * needs the registry-aware buffer this codec is typed on.
 */
package com.calbedor.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Server tells the client what happened after the answer was resolved. */
public record RiverGodResultPayload(long sessionId, int choice, int outcome, List<ItemStack> rewards) implements CustomPacketPayload {
    /**
     * Outcome codes travel as plain var-ints, and the codec does not check that a received value
     * is one of these six.
     */
    public static final int OUTCOME_SAFE = 0;
    public static final int OUTCOME_BLESSING = 1;
    public static final int OUTCOME_BOUNTY = 2;
    public static final int OUTCOME_GIFT = 3;
    public static final int OUTCOME_MISFORTUNE = 4;
    public static final int OUTCOME_CONFISCATED = 5;

    /**
     * Only MISFORTUNE and CONFISCATED count as negative. SAFE, BLESSING, BOUNTY, GIFT and any
     * unknown code give false.
     */
    public static boolean isNegative(int outcome) {
        return outcome == OUTCOME_MISFORTUNE || outcome == OUTCOME_CONFISCATED;
    }

    public static final Type<RiverGodResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "river_god_result")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RiverGodResultPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RiverGodResultPayload decode(RegistryFriendlyByteBuf buffer) {
            return new RiverGodResultPayload(
                    buffer.readLong(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    ItemStack.LIST_STREAM_CODEC.decode(buffer)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, RiverGodResultPayload payload) {
            buffer.writeLong(payload.sessionId());
            buffer.writeVarInt(payload.choice());
            buffer.writeVarInt(payload.outcome());
            ItemStack.LIST_STREAM_CODEC.encode(buffer, payload.rewards());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

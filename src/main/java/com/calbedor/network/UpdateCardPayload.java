/*
 * Sends one card's updated state together with the tide value and the preserve and observe
 * counters, as a lighter alternative to resending a whole screen. The codec flattens the nested
 * CardPayload by writing the card's fields in constructor order, then the five outer values.
 * encode, decode and the CardPayload constructor all have to agree on this order, or fields will
 * be read into the wrong components.
 */
package com.calbedor.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Single-card incremental state update (lightweight). */
public record UpdateCardPayload(int cardIndex,
                                OpenScreenPayload.CardPayload card,
                                int tideValue,
                                int preserveRemaining,
                                int freeObserveUses,
                                int observeDiscountUses,
                                int observeDiscountPercent)
        implements CustomPacketPayload {

    public static final Type<UpdateCardPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "update_card"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCardPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, UpdateCardPayload p) {
                    // The card index comes first, so the receiver knows which card the remaining
                    // fields belong to.
                    VarInt.write(buf, p.cardIndex());
                    OpenScreenPayload.CardPayload c = p.card();
                    // The state takes a single byte, and writeByte keeps only the low 8 bits.
                    // Because decode reads the byte as unsigned, states are limited to 0 to 255.
                    // For example, 256 would arrive as 0 and -1 as 255.
                    buf.writeByte(c.state());
                    VarInt.write(buf, c.previewLevel());
                    VarInt.write(buf, c.revealedLevel());
                    // The item tag goes through the vanilla NBT codec, which lets an arbitrary
                    // compound travel with the card.
                    ByteBufCodecs.COMPOUND_TAG.encode(buf, c.itemTag());
                    buf.writeUtf(c.rewardType());
                    buf.writeUtf(c.rewardTarget());
                    VarInt.write(buf, c.rewardDuration());
                    VarInt.write(buf, c.rewardAmplifier());
                    VarInt.write(buf, c.rewardValue());
                    VarInt.write(buf, c.revealedCount());
                    VarInt.write(buf, c.buyPrice());
                    VarInt.write(buf, c.spinResult());
                    VarInt.write(buf, c.randomLevel());
                    buf.writeBoolean(c.preserved());
                    // The outer values follow all of the card's fields, and decode reads them only
                    // after the card's preserved flag.
                    VarInt.write(buf, p.tideValue());
                    VarInt.write(buf, p.preserveRemaining());
                    VarInt.write(buf, p.freeObserveUses());
                    VarInt.write(buf, p.observeDiscountUses());
                    VarInt.write(buf, p.observeDiscountPercent());
                }

                @Override
                public UpdateCardPayload decode(RegistryFriendlyByteBuf buf) {
                    int idx = VarInt.read(buf);
                    // readUnsignedByte matches the single byte written for the state and yields a
                    // value from 0 to 255.
                    int state = buf.readUnsignedByte();
                    int preview = VarInt.read(buf);
                    int reveal = VarInt.read(buf);
                    // The decoded tag is a new object built from the buffer's bytes.
                    CompoundTag tag = ByteBufCodecs.COMPOUND_TAG.decode(buf);
                    String rewardType = buf.readUtf();
                    String rewardTarget = buf.readUtf();
                    int rewardDuration = VarInt.read(buf);
                    int rewardAmplifier = VarInt.read(buf);
                    int rewardValue = VarInt.read(buf);
                    int count = VarInt.read(buf);
                    int price = VarInt.read(buf);
                    int spinResult = VarInt.read(buf);
                    int randomLevel = VarInt.read(buf);
                    boolean preserved = buf.readBoolean();
                    int tideValue = VarInt.read(buf);
                    int preserveRemaining = VarInt.read(buf);
                    int freeObserveUses = VarInt.read(buf);
                    int observeDiscountUses = VarInt.read(buf);
                    int observeDiscountPercent = VarInt.read(buf);
                    // The card is rebuilt with its fields in the same order they were written,
                    // then wrapped together with the outer values.
                    return new UpdateCardPayload(idx,
                            new OpenScreenPayload.CardPayload(state, preview, reveal, tag,
                                    rewardType, rewardTarget, rewardDuration, rewardAmplifier,
                                    rewardValue, count, price, spinResult, randomLevel, preserved),
                            tideValue, preserveRemaining, freeObserveUses, observeDiscountUses, observeDiscountPercent);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

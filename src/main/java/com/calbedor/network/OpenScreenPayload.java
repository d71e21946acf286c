/*
 * Moves the tidal observation screen's state from server to client as one packet: a counted list
 * of per-card records followed by five player-wide counters. STREAM_CODEC writes and reads the
 * same fields in the same order, so encode and decode must always be changed together. The outer
 * record only holds the values and reports its type. CardPayload is the nested per-card record,
 * and its fourteen components are streamed one after another inside the list loop.
 */
package com.calbedor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A server-to-client packet that carries the tidal observation screen base data: the list
 * of cards plus the player's tide value, preserve and observe counters.
 *
 * Integer values are encoded as VarInt; the card state is a single byte.
 */
public record OpenScreenPayload(
        List<CardPayload> cards,
        int tideValue,
        int preserveRemaining,
        int freeObserveUses,
        int observeDiscountUses,
        int observeDiscountPercent
) implements CustomPacketPayload {
    /**
     * The id pairs the "trs" namespace with the "open_screen" path and must stay distinct from the
     * other payload ids, such as close_screen.
     */
    public static final Type<OpenScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trs", "open_screen"));

    /**
     * Fields carry no tags or per-card lengths, so decode must read exactly the sequence encode
     * writes. One mismatched read shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, OpenScreenPayload payload) {
            // Encode the card list into the byte buffer. Changing this field
            // order breaks client-server compatibility.
            List<CardPayload> list = payload.cards();
            // The count goes first so decode knows how many card blocks follow. An empty list
            // writes a single zero and then the five counters.
            VarInt.write(buf, list.size());
            for (CardPayload card : list) {
                // Only the low eight bits of state are written and they are read back unsigned, so
                // values 0 to 255 round-trip while, for example, -1 arrives as 255.
                buf.writeByte(card.state());
                VarInt.write(buf, card.previewLevel());
                VarInt.write(buf, card.revealedLevel());
                ByteBufCodecs.COMPOUND_TAG.encode(buf, card.itemTag());
                buf.writeUtf(card.rewardType());
                buf.writeUtf(card.rewardTarget());
                // VarInt uses one byte for 0 to 127 and more bytes for larger values. A value of
                // 300 takes two bytes, and any negative number takes five.
                VarInt.write(buf, card.rewardDuration());
                VarInt.write(buf, card.rewardAmplifier());
                VarInt.write(buf, card.rewardValue());
                VarInt.write(buf, card.revealedCount());
                VarInt.write(buf, card.buyPrice());
                VarInt.write(buf, card.spinResult());
                VarInt.write(buf, card.randomLevel());
                buf.writeBoolean(card.preserved());
            }
            // The player-wide counters follow the last card, so decode reaches them only after
            // consuming every card block.
            VarInt.write(buf, payload.tideValue());
            VarInt.write(buf, payload.preserveRemaining());
            VarInt.write(buf, payload.freeObserveUses());
            VarInt.write(buf, payload.observeDiscountUses());
            VarInt.write(buf, payload.observeDiscountPercent());
        }

        @Override
        public OpenScreenPayload decode(RegistryFriendlyByteBuf buf) {
            int size = VarInt.read(buf);
            // The capacity comes from the wire count. The encoder writes it from list.size(), so
            // it is never negative for packets the encoder produced.
            List<CardPayload> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // readUnsignedByte mirrors writeByte in encode and yields a value from 0 to 255.
                int state = buf.readUnsignedByte();
                int previewLevel = VarInt.read(buf);
                int revealedLevel = VarInt.read(buf);
                CompoundTag itemTag = ByteBufCodecs.COMPOUND_TAG.decode(buf);
                String rewardType = buf.readUtf();
                String rewardTarget = buf.readUtf();
                int rewardDuration = VarInt.read(buf);
                int rewardAmplifier = VarInt.read(buf);
                int rewardValue = VarInt.read(buf);
                int revealedCount = VarInt.read(buf);
                int buyPrice = VarInt.read(buf);
                int spinResult = VarInt.read(buf);
                int randomLevel = VarInt.read(buf);
                // preserved is the last per-card field, so the next card's state byte, or
                // tideValue after the last card, follows directly.
                boolean preserved = buf.readBoolean();
                list.add(new CardPayload(state, previewLevel, revealedLevel, itemTag, rewardType, rewardTarget,
                        rewardDuration, rewardAmplifier, rewardValue, revealedCount, buyPrice, spinResult, randomLevel, preserved));
            }
            int tideValue = VarInt.read(buf);
            int preserveRemaining = VarInt.read(buf);
            int freeObserveUses = VarInt.read(buf);
            int observeDiscountUses = VarInt.read(buf);
            int observeDiscountPercent = VarInt.read(buf);
            // The counters are passed to the constructor in the same order as the record
            // components.
            return new OpenScreenPayload(list, tideValue, preserveRemaining, freeObserveUses,
                    observeDiscountUses, observeDiscountPercent);
        }
    };

    /**
     * The payload for one Tide card. The item is carried as a compound tag;
     * reward type and target are carried as strings.
     */
    public record CardPayload(
            int state,
            int previewLevel,
            int revealedLevel,
            CompoundTag itemTag,
            String rewardType,
            String rewardTarget,
            int rewardDuration,
            int rewardAmplifier,
            int rewardValue,
            int revealedCount,
            int buyPrice,
            int spinResult,
            int randomLevel,
            boolean preserved
    ) {}

    /**
     * Returns the shared TYPE constant, so every instance reports the same id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

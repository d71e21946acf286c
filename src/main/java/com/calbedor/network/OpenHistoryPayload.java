/*
 * Sends a list of history entries in one packet, each entry written as a fixed sequence of nine
 * fields after a leading VarInt count. Decode reads the count, limits it to the range 0 to 100,
 * and rebuilds that many entries in the same field order.
 */
package com.calbedor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client history snapshot for the History screen. */
public record OpenHistoryPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * One history row; timestamp is the only long and is written with writeLong as eight fixed
     * bytes, while every other number is a VarInt.
     */
    public record Entry(
            int action,
            long timestamp,
            int level,
            String primaryItemId,
            int primaryCount,
            String secondaryItemId,
            int secondaryCount,
            int detailA,
            int detailB) {
    }

    public static final Type<OpenHistoryPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "open_history"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHistoryPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, OpenHistoryPayload payload) {
                    VarInt.write(buf, payload.entries().size());
                    for (Entry entry : payload.entries()) {
                        VarInt.write(buf, entry.action());
                        buf.writeLong(entry.timestamp());
                        VarInt.write(buf, entry.level());
                        buf.writeUtf(entry.primaryItemId());
                        VarInt.write(buf, entry.primaryCount());
                        buf.writeUtf(entry.secondaryItemId());
                        VarInt.write(buf, entry.secondaryCount());
                        VarInt.write(buf, entry.detailA());
                        VarInt.write(buf, entry.detailB());
                    }
                }

                @Override
                public OpenHistoryPayload decode(RegistryFriendlyByteBuf buf) {
                    // The count is clamped before it sizes the list: a count of 250 reads 100
                    // entries, and a negative count reads none.
                    int size = Math.min(100, Math.max(0, VarInt.read(buf)));
                    List<Entry> entries = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Constructor arguments are evaluated left to right, matching the encode
                        // order: action, timestamp, level, primary item and count, secondary item
                        // and count, detailA, detailB.
                        entries.add(new Entry(
                                VarInt.read(buf), buf.readLong(), VarInt.read(buf),
                                buf.readUtf(), VarInt.read(buf), buf.readUtf(),
                                VarInt.read(buf), VarInt.read(buf), VarInt.read(buf)));
                    }
                    return new OpenHistoryPayload(entries);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

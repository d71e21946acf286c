/*
 * Carries the edited reward pool entries of one level, plus a selected position, as a custom
 * network payload. The hand-written codec writes the level, the entry count, every field of each
 * entry in record order, and then the selected position. The decoder reads the same sequence back,
 * so a field added to EntryPayload has to be added to the write loop and the read loop at the same
 * position. The decoder also rejects entry counts outside 1 to 4096 before it allocates the list.
 */
package com.calbedor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Saves the edited reward pool entries of one level. */
public record SaveConfigPoolPayload(
        int level,
        List<EntryPayload> entries,
        int selectedPosition) implements CustomPacketPayload {

    /**
     * The id trs:save_config_pool tags this payload on the wire, and it is the key under which the
     * codec has to be registered.
     */
    public static final Type<SaveConfigPoolPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "save_config_pool"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigPoolPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, SaveConfigPoolPayload value) {
                    VarInt.write(buf, value.level());
                    // The count prefix tells the decoder how many entries follow. The encoder does
                    // not check the 1 to 4096 limit, so an empty list or one with 5000 entries
                    // encodes without error and only fails when it is decoded.
                    VarInt.write(buf, value.entries().size());
                    for (EntryPayload e : value.entries()) {
                        VarInt.write(buf, e.originalIndex());
                        buf.writeUtf(e.rewardType());
                        buf.writeUtf(e.selectorType());
                        buf.writeUtf(e.selectorValue());
                        VarInt.write(buf, e.rewardValue());
                        VarInt.write(buf, e.weight());
                        VarInt.write(buf, e.countMin());
                        VarInt.write(buf, e.countMax());
                        VarInt.write(buf, e.priceMin());
                        VarInt.write(buf, e.priceMax());
                        buf.writeUtf(e.componentsJson());
                        buf.writeUtf(e.customDataJson());
                    }
                    // The selected position is written after all entries, which is why the decoder
                    // reads it last.
                    VarInt.write(buf, value.selectedPosition());
                }

                @Override
                public SaveConfigPoolPayload decode(RegistryFriendlyByteBuf buf) {
                    int level = VarInt.read(buf);
                    int size = VarInt.read(buf);
                    // The size is checked before the ArrayList is created, so a corrupt or
                    // oversized count throws instead of allocating. For example, a count of 0
                    // gives "Invalid reward pool size: 0".
                    if (size < 1 || size > 4096) {
                        throw new IllegalArgumentException("Invalid reward pool size: " + size);
                    }
                    List<EntryPayload> entries = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Java evaluates constructor arguments left to right, so these reads
                        // consume the buffer in exactly the order encode wrote the fields.
                        entries.add(new EntryPayload(
                                VarInt.read(buf),
                                buf.readUtf(),
                                buf.readUtf(),
                                buf.readUtf(),
                                VarInt.read(buf),
                                VarInt.read(buf),
                                VarInt.read(buf),
                                VarInt.read(buf),
                                VarInt.read(buf),
                                VarInt.read(buf),
                                buf.readUtf(),
                                buf.readUtf()));
                    }
                    return new SaveConfigPoolPayload(level, entries, VarInt.read(buf));
                }
            };

    /**
     * One pool entry as edited. Its int fields go out as VarInts, so a negative value takes the
     * full five bytes while small non-negative values take one.
     */
    public record EntryPayload(
            int originalIndex,
            String rewardType,
            String selectorType,
            String selectorValue,
            int rewardValue,
            int weight,
            int countMin,
            int countMax,
            int priceMin,
            int priceMax,
            String componentsJson,
            String customDataJson) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

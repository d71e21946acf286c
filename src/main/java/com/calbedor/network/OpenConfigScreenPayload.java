/*
 * Packs one level's configuration entries, a list of the player's inventory items and the editor's
 * status, scroll and selection into one packet. The hand-written codec writes the level, then a
 * count followed by each entry, then a count followed by each inventory item, then the three
 * trailing fields. Decode reads them back in exactly that sequence. The JSON text fields and the
 * status are written as empty strings when null.
 */
package com.calbedor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries one level's configuration entries and the player's inventory items
 * into the in-game configuration editor.
 */
public record OpenConfigScreenPayload(
        int level,
        List<EntryPayload> entries,
        List<InventoryItemPayload> inventoryItems,
        String status,
        int scrollOffset,
        int selectedEntryIndex) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenConfigScreenPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "open_config_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenConfigScreenPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, OpenConfigScreenPayload payload) {
                    // Example layout for two entries and one item: level, 2, two runs of thirteen
                    // entry fields, 1, six item fields, then status, scrollOffset and
                    // selectedEntryIndex.
                    VarInt.write(buf, payload.level());
                    VarInt.write(buf, payload.entries().size());
                    for (EntryPayload entry : payload.entries()) {
                        VarInt.write(buf, entry.index());
                        buf.writeUtf(entry.rewardType());
                        buf.writeUtf(entry.selectorType());
                        buf.writeUtf(entry.selectorValue());
                        VarInt.write(buf, entry.rewardValue());
                        VarInt.write(buf, entry.weight());
                        VarInt.write(buf, entry.countMin());
                        VarInt.write(buf, entry.countMax());
                        VarInt.write(buf, entry.priceMin());
                        VarInt.write(buf, entry.priceMax());
                        // advanced is the only boolean in an entry and is written as a single byte
                        // between the price range and the JSON fields.
                        buf.writeBoolean(entry.advanced());
                        buf.writeUtf(entry.componentsJson() == null ? "" : entry.componentsJson());
                        buf.writeUtf(entry.customDataJson() == null ? "" : entry.customDataJson());
                    }
                    VarInt.write(buf, payload.inventoryItems().size());
                    for (InventoryItemPayload item : payload.inventoryItems()) {
                        VarInt.write(buf, item.slotIndex());
                        buf.writeUtf(item.itemId());
                        buf.writeUtf(item.displayName());
                        VarInt.write(buf, item.count());
                        buf.writeUtf(item.componentsJson() == null ? "" : item.componentsJson());
                        buf.writeUtf(item.customDataJson() == null ? "" : item.customDataJson());
                    }
                    buf.writeUtf(payload.status() == null ? "" : payload.status());
                    VarInt.write(buf, payload.scrollOffset());
                    VarInt.write(buf, payload.selectedEntryIndex());
                }

                @Override
                public OpenConfigScreenPayload decode(RegistryFriendlyByteBuf buf) {
                    int level = VarInt.read(buf);
                    // Each list is prefixed by its size, so decode knows how many records to read
                    // before moving on to the next section; the size also presizes the list.
                    int entryCount = VarInt.read(buf);
                    List<EntryPayload> entries = new ArrayList<>(entryCount);
                    for (int i = 0; i < entryCount; i++) {
                        // Arguments are read in the order written because Java evaluates them left
                        // to right, which puts the three leading strings after the index and the
                        // boolean after priceMax.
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
                                buf.readBoolean(),
                                buf.readUtf(),
                                buf.readUtf()));
                    }
                    // The inventory section starts only after every entry has been read, since the
                    // stream holds no offsets to jump to it.
                    int inventoryCount = VarInt.read(buf);
                    List<InventoryItemPayload> inventoryItems = new ArrayList<>(inventoryCount);
                    for (int i = 0; i < inventoryCount; i++) {
                        inventoryItems.add(new InventoryItemPayload(
                                VarInt.read(buf),
                                buf.readUtf(),
                                buf.readUtf(),
                                VarInt.read(buf),
                                buf.readUtf(),
                                buf.readUtf()));
                    }
                    // The trailing status, scrollOffset and selectedEntryIndex come last in the
                    // stream, after both lists, and are read here in that order.
                    return new OpenConfigScreenPayload(
                            level,
                            entries,
                            inventoryItems,
                            buf.readUtf(),
                            VarInt.read(buf),
                            VarInt.read(buf));
                }
            };

    /**
     * One configuration entry in wire form; its thirteen fields are encoded in declaration order,
     * with index first.
     */
    public record EntryPayload(
            int index,
            String rewardType,
            String selectorType,
            String selectorValue,
            int rewardValue,
            int weight,
            int countMin,
            int countMax,
            int priceMin,
            int priceMax,
            boolean advanced,
            String componentsJson,
            String customDataJson) {
    }

    /**
     * One inventory item in wire form; slotIndex and count travel as VarInts, and the id, display
     * name and JSON fields as strings.
     */
    public record InventoryItemPayload(
            int slotIndex,
            String itemId,
            String displayName,
            int count,
            String componentsJson,
            String customDataJson) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

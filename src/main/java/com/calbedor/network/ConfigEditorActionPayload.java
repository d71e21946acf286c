/*
 * Carries one editor action from the client to the server, with all the entry fields the editor
 * may need packed into a single flat record whatever the action. The action field holds one of the
 * ACTION_ constants, and the stream codec writes and reads the same fields in a fixed order. That
 * lets one record serve select, save, delete, copy, add and reload requests.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server actions for the in-game configuration editor.
 */
public record ConfigEditorActionPayload(
        int action,
        int level,
        int entryIndex,
        String selectorType,
        String selectorValue,
        int weight,
        int countMin,
        int countMax,
        int priceMin,
        int priceMax,
        int scrollOffset,
        int selectedEntryIndex,
        String componentsJson,
        String customDataJson) implements CustomPacketPayload {

    /**
     * Action codes are sent as VarInts; values 0 through 6 are defined here, and nothing in this
     * record rejects other numbers.
     */
    public static final int ACTION_SELECT_LEVEL = 0;
    public static final int ACTION_SAVE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_COPY = 3;
    public static final int ACTION_ADD_BLANK = 4;
    public static final int ACTION_ADD_MAIN_HAND = 5;
    public static final int ACTION_RELOAD = 6;

    public static final Type<ConfigEditorActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "config_editor_action"));

    /**
     * Hand-written codec: encode and decode must list the fourteen fields in the same order, and
     * decode relies on Java evaluating constructor arguments left to right to read them back in
     * that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigEditorActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ConfigEditorActionPayload value) {
                    VarInt.write(buffer, value.action());
                    VarInt.write(buffer, value.level());
                    VarInt.write(buffer, value.entryIndex());
                    // Null strings are written as empty strings, so a decoded payload never holds
                    // null text; for example, a null selectorType arrives as "" on the receiving
                    // side.
                    buffer.writeUtf(value.selectorType() == null ? "" : value.selectorType());
                    buffer.writeUtf(value.selectorValue() == null ? "" : value.selectorValue());
                    // VarInt keeps small non-negative numbers short, for example 3 takes one byte,
                    // while a negative value such as -1 takes five.
                    VarInt.write(buffer, value.weight());
                    VarInt.write(buffer, value.countMin());
                    VarInt.write(buffer, value.countMax());
                    VarInt.write(buffer, value.priceMin());
                    VarInt.write(buffer, value.priceMax());
                    VarInt.write(buffer, value.scrollOffset());
                    VarInt.write(buffer, value.selectedEntryIndex());
                    buffer.writeUtf(value.componentsJson() == null ? "" : value.componentsJson());
                    buffer.writeUtf(value.customDataJson() == null ? "" : value.customDataJson());
                }

                @Override
                public ConfigEditorActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ConfigEditorActionPayload(
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            buffer.readUtf(),
                            buffer.readUtf(),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            VarInt.read(buffer),
                            buffer.readUtf(),
                            buffer.readUtf());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Snapshot of spin state sent to the spin screen, using a fixed layout with no array length
 * prefixes. The layout is five scalar VarInts, five symbols, five locked flags, five rolling
 * flags, three four-int orb arrays, two more VarInts, the reward item id as text, and the reward
 * amount. Because the lengths are fixed, encode pads or truncates whatever arrays it is given, and
 * decode always produces arrays of exactly those lengths. writeIntArray and readIntArray hold the
 * shared padding and reading logic for the int arrays.
 */
package com.calbedor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C Tidal Spin state for the spin screen.
 * Slot arrays are written with 5 entries and orb arrays with 4, padded with 0/false.
 */
public record TidalSpinPayload(
        int cardIndex,
        int spinMode,
        int tideValue,
        int points,
        int moonPhase,
        int[] symbols,
        boolean[] locked,
        boolean[] rollingSlots,
        int[] orbs,
        int[] orbRanges,
        int[] orbCosts,
        int lockActions,
        int handType,
        ResourceLocation rewardItem,
        int rewardAmount) implements CustomPacketPayload {

    public static final Type<TidalSpinPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trs", "tidal_spin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TidalSpinPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buf, TidalSpinPayload p) {
                    VarInt.write(buf, p.cardIndex());
                    VarInt.write(buf, p.spinMode());
                    VarInt.write(buf, p.tideValue());
                    VarInt.write(buf, p.points());
                    VarInt.write(buf, p.moonPhase());
                    // Extra symbols beyond five are dropped, and missing ones become 0. For
                    // example, {3, 7} is written as 3, 7, 0, 0, 0.
                    writeIntArray(buf, p.symbols(), 5);
                    for (int i = 0; i < 5; i++) {
                        // The length check short-circuits before indexing, so a short array never
                        // throws and its missing flags are written as false.
                        buf.writeBoolean(i < p.locked().length && p.locked()[i]);
                    }
                    for (int i = 0; i < 5; i++) {
                        buf.writeBoolean(i < p.rollingSlots().length && p.rollingSlots()[i]);
                    }
                    writeIntArray(buf, p.orbs(), 4);
                    writeIntArray(buf, p.orbRanges(), 4);
                    writeIntArray(buf, p.orbCosts(), 4);
                    VarInt.write(buf, p.lockActions());
                    VarInt.write(buf, p.handType());
                    // The item id is sent as its text form and parsed back on decode. toString is
                    // called on rewardItem here, so it must be non-null when encoding.
                    buf.writeUtf(p.rewardItem().toString());
                    VarInt.write(buf, p.rewardAmount());
                }

                @Override
                public TidalSpinPayload decode(RegistryFriendlyByteBuf buf) {
                    int cardIndex = VarInt.read(buf);
                    int mode = VarInt.read(buf);
                    int tide = VarInt.read(buf);
                    int points = VarInt.read(buf);
                    int moon = VarInt.read(buf);
                    int[] symbols = readIntArray(buf, 5);
                    boolean[] locked = new boolean[5];
                    // The decoded flag arrays are always length 5, whatever lengths the sender's
                    // arrays had.
                    for (int i = 0; i < locked.length; i++) locked[i] = buf.readBoolean();
                    boolean[] rolling = new boolean[5];
                    for (int i = 0; i < rolling.length; i++) rolling[i] = buf.readBoolean();
                    int[] orbs = readIntArray(buf, 4);
                    int[] ranges = readIntArray(buf, 4);
                    int[] costs = readIntArray(buf, 4);
                    int lockActions = VarInt.read(buf);
                    int handType = VarInt.read(buf);
                    // ResourceLocation.parse accepts the text written by encode. Text that is not
                    // a valid id makes decoding fail.
                    ResourceLocation item = ResourceLocation.parse(buf.readUtf());
                    int rewardAmount = VarInt.read(buf);
                    return new TidalSpinPayload(cardIndex, mode, tide, points, moon, symbols, locked,
                            rolling, orbs, ranges, costs, lockActions, handType, item, rewardAmount);
                }
            };

    /**
     * Writes exactly expected VarInts, taking values from the array while they last and writing 0
     * after that.
     */
    private static void writeIntArray(RegistryFriendlyByteBuf buf, int[] values, int expected) {
        for (int i = 0; i < expected; i++) VarInt.write(buf, i < values.length ? values[i] : 0);
    }

    /**
     * Always reads length VarInts into a new array and has no knowledge of how many real values
     * the sender had.
     */
    private static int[] readIntArray(RegistryFriendlyByteBuf buf, int length) {
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = VarInt.read(buf);
        return values;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        // A new tag per call; the game hands out cached instances for every byte value.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public long getAsLong() {
        return data;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public String getAsString() {
        return data + "b";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Variable-length int: 7 bits per byte, low bits first, high bit set while more bytes follow (at most 5). */
public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & -128) != 0) {
            buffer.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int size = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 127) << size++ * 7;
            if (size > MAX_VARINT_SIZE) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.VarInt;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buffer, Integer value) {
            VarInt.write(buffer, value);
        }

        @Override
        public Integer decode(ByteBuf buffer) {
            return VarInt.read(buffer);
        }
    };

    /** Binary NBT: type id byte then the payload, no name. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buffer, CompoundTag value) {
            try {
                if (value == null) {
                    buffer.writeByte(Tag.TAG_END);
                } else {
                    NbtIo.writeAnyTag(value, new ByteBufOutputStream(buffer));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to encode NBT", e);
            }
        }

        @Override
        public CompoundTag decode(ByteBuf buffer) {
            Tag tag;
            try {
                // Decoding sets no size quota here, whereas Minecraft reads a compound tag against
                // a fixed byte budget and rejects larger ones.
                tag = NbtIo.readAnyTag(new ByteBufInputStream(buffer));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to decode NBT", e);
            }
            if (tag instanceof CompoundTag compound) {
                return compound;
            }
            throw new IllegalStateException("Not a compound tag: " + tag);
        }
    };

    private ByteBufCodecs() {
    }
}

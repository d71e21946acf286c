// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Binary NBT: a tag is its type id byte followed by its payload (network form: no root name). */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    /** Reads a type id and its payload; null for TAG_END. */
    public static Tag readAnyTag(DataInput input) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? null : readPayload(type, input, 0);
    }

    private static Tag readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                if (elementType == Tag.TAG_END && size > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String name = input.readUTF();
                    compound.put(name, readPayload(entryType, input, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Unsupported NBT tag type in the stand-in: " + type);
        }
    }

    /** Host helper: saves a compound to a file (binary, uncompressed). */
    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            writeAnyTag(tag, new DataOutputStream(out));
        }
    }

    /** Host helper: reads a compound saved by write(), or null when the file does not exist. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            Tag tag = readAnyTag(new DataInputStream(in));
            if (!(tag instanceof CompoundTag compound)) {
                throw new IOException("Root tag must be a compound tag in " + file);
            }
            return compound;
        }
    }
}

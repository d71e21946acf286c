// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT value. write() puts out the payload only (no type id, no name), as in the game's binary format. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;

    /** The value as text (a string's own text; SNBT for the others). */
    String getAsString();
}

// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public int getAsInt() {
        return (int) getAsLong();
    }

    public byte getAsByte() {
        return (byte) getAsLong();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}

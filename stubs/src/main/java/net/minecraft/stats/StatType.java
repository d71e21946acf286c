// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.stats;

public class StatType<T> {
    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}

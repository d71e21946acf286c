// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }
}

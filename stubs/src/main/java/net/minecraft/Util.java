// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}

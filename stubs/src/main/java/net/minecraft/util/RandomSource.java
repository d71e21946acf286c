// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.util;

import java.util.Random;

/** A random number source; the stand-in wraps java.util.Random. */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }
        };
    }

    int nextInt(int bound);

    long nextLong();
}

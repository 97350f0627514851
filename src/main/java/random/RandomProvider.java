/*
 * Supplies the calling thread's ThreadLocalRandom as the Random, so each thread draws from its own
 * generator.
 */
package random;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import randombase.RandomBase;

public final class RandomProvider extends RandomBase {
    @Override
    public Random getRandom() {
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        Objects.requireNonNull(threadLocalRandom, "current(...)");
        return threadLocalRandom;
    }
}

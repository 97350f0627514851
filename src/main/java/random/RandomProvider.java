package random;

import j$.util.concurrent.ThreadLocalRandom;

import java.util.Random;

import randombase.RandomBase;
import w7.k_2;

public final class RandomProvider extends RandomBase {
    @Override
    public Random getRandom() {
        // Each calling thread gets its own generator, so the returned Random should stay on the
        // thread that requested it.
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        k_2.d(threadLocalRandom, "current(...)");
        return threadLocalRandom;
    }
}

package app.random;

import internal.NullChecks;
import platform.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomSource {
   @Override
   public Random getRandom() {
      // Fetched on every call because the instance belongs to the calling thread and must not be
      // handed to other threads.
      ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
      NullChecks.checkNotNullExpressionValue(threadLocalRandom, "current()");
      return threadLocalRandom;
   }
}

/*
 * Gives kotlin.random a java.util.Random backed by the calling thread's ThreadLocalRandom, which
 * is fetched again and null-checked on every getImpl call.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
   @Override
   public Random getImpl() {
      ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
      Intrinsics.checkNotNullExpressionValue(threadLocalRandom, "current()");
      return threadLocalRandom;
   }
}

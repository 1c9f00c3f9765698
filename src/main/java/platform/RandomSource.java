package platform;

import java.util.Random;

/**
 * Hands out the java.util.Random that subclasses choose.
 */
public abstract class RandomSource {
   public abstract Random getRandom();
}

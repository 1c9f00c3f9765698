/*
 * Integer helpers: max and min return the larger or smaller of two values, and downTo builds a
 * step -1 progression, e.g. 5 down to 2 gives 5, 4, 3, 2.
 */
package util.range;

import kotlin.ranges.IntProgression;

abstract class RangesKt extends RangesBase {
   public static int max(int value, int other) {
      if (value < other) {
         value = other;
      }

      return value;
   }

   public static int min(int value, int other) {
      if (value > other) {
         value = other;
      }

      return value;
   }

   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}

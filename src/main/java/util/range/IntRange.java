/*
 * Closed integer range with step 1. Every empty range (first > last) counts as equal to every
 * other and hashes to -1; for example, 3..2 equals 5..1, and 2..5 hashes to 2*31+5 = 67.
 */
package util.range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
   public static final IntRange.IntRangeCompanion Companion = new IntRange.IntRangeCompanion(null);
   /**
    * The canonical empty range, since 1 > 0.
    */
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   @Override
   public boolean equals(Object object) {
      if (object instanceof IntRange) {
         if (!this.isEmpty() || !((IntRange) object).isEmpty()) {
            int first = this.getFirst();
            IntRange other = (IntRange) object;
            if (first != other.getFirst() || this.getLast() != other.getLast()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.getFirst());
      builder.append("..");
      builder.append(this.getLast());
      return builder.toString();
   }

   public static final class IntRangeCompanion {
      private IntRangeCompanion() {
      }

      public IntRangeCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

package util.range;

import internal.ConstructorMarker;

import java.util.Iterator;

/**
 * first, first+step, ... up to last. last is moved back to the last element that whole steps reach
 * from first, because IntProgressionIterator stops only on last itself.
 */
public class IntProgression implements Iterable<Integer> {
   public static final IntProgression.Companion Companion = new IntProgression.Companion((ConstructorMarker) null);
   private final int first;
   private final int last;
   private final int step;

   public IntProgression(int start, int endInclusive, int step) {
      this.first = start;
      this.last = lastElement(start, endInclusive, step);
      this.step = step;
   }

   private static int lastElement(int start, int end, int step) {
      if (step > 0 ? start >= end : start <= end) {
         return end;
      }
      long distance = Math.abs((long) end - start) % Math.abs((long) step);
      return (int) (step > 0 ? end - distance : end + distance);
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public boolean isEmpty() {
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public Iterator<Integer> iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }

      public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}

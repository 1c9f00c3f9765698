/*
 * Yields first, first+step, and so on up to last inclusive. The walk finishes only when a returned
 * value equals last, so last must be reachable from first in whole steps; for example, 1, 5, 2
 * yields 1, 3, 5.
 */
package util.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int last;
   private boolean pending;
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.last = last;
      this.step = step;
      boolean hasElements = step > 0 ? first <= last : first >= last;

      // An empty progression, such as 5 to 1 with step 1, starts at last with nothing pending, so
      // nextInt throws at once.
      this.pending = hasElements;
      if (!hasElements) {
         first = last;
      }

      this.next = first;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      if (value != this.last) {
         this.next = this.step + value;
      } else {
         if (!this.pending) {
            throw new NoSuchElementException();
         }

         this.pending = false;
      }

      return value;
   }

   @Override
   public boolean hasNext() {
      return this.pending;
   }
}

/*
 * Checks that IntRange and RangesKt.downTo iterate inclusively in their own direction, that empty
 * ranges are equal and hash alike whatever their bounds, and that a LinkedIterableMap iterator
 * keeps insertion order past an entry removed ahead of it.
 */
package util.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import util.map.LinkedIterableMap;

public class UtilTest {
   /**
    * Copies the values into a list so a whole sequence is checked with one assertEquals.
    */
   private static List<Integer> list(Iterable<Integer> values) {
      List<Integer> out = new ArrayList<>();
      for (int v : values) {
         out.add(v);
      }
      return out;
   }

   @Test
   public void rangesIterateAndCompare() {
      assertEquals(List.of(2, 3, 4, 5), list(new IntRange(2, 5)));
      assertEquals(List.of(5, 4, 3, 2), list(RangesKt.downTo(5, 2)));
      assertTrue(RangesKt.downTo(2, 5).isEmpty());
      assertTrue(list(RangesKt.downTo(2, 5)).isEmpty());
      assertTrue(list(new IntRange(1, 0)).isEmpty());

      // Both are empty because start exceeds end, so their differing bounds don't matter.
      assertEquals(new IntRange(1, 0), new IntRange(5, 3));
      assertEquals(new IntRange(1, 0).hashCode(), new IntRange(5, 3).hashCode());
      assertNotEquals(new IntRange(1, 0), new IntRange(1, 1));
      assertEquals(new IntRange(2, 5), new IntRange(2, 5));
   }

   @Test
   public void mapIteratesWhileAnEntryIsRemoved() {
      LinkedIterableMap map = new LinkedIterableMap();
      map.putIfAbsent("a", 1);
      map.putIfAbsent("b", 2);
      map.putIfAbsent("c", 3);
      List<Object> seen = new ArrayList<>();
      Iterator<?> it = map.iterator();
      seen.add(((Map.Entry<?, ?>) it.next()).getKey());
      // The iterator has passed "a" but not reached "b", so it must skip "b" afterwards instead of
      // failing.
      assertEquals(2, map.remove("b"));
      while (it.hasNext()) {
         seen.add(((Map.Entry<?, ?>) it.next()).getKey());
      }
      assertEquals(List.of("a", "c"), seen);
      assertEquals(2, map.size());
   }
}

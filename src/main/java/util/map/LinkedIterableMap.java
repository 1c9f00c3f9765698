/*
 * Keeps key/value entries in insertion order as a doubly linked list, with lookup by a linear scan
 * using equals. Every iterator it hands out is registered in a weak map as a RemovalListener.
 * remove notifies each live iterator before unlinking the node, so an iterator can move its cursor
 * off that node and keep going. Weak keys let discarded iterators be garbage-collected without
 * being unregistered. There is no overwriting put: putIfAbsent only appends.
 */
package util.map;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedIterableMap implements Iterable {

   /**
    * Immutable entry; equals and hashCode combine key and value in the way the Map.Entry contract
    * defines.
    */
   static class Node implements Map.Entry {
      final Object key;
      final Object value;
      Node next;
      Node prev;

      Node(Object k, Object v) {
         this.key = k;
         this.value = v;
      }

      @Override
      public boolean equals(Object object) {
         if (object == this) {
            return true;
         } else if (!(object instanceof Node)) {
            return false;
         } else {
            Node other = (Node) object;
            return this.key.equals(other.key) && this.value.equals(other.value);
         }
      }

      @Override
      public Object getKey() {
         return this.key;
      }

      @Override
      public Object getValue() {
         return this.value;
      }

      @Override
      public int hashCode() {
         return this.key.hashCode() ^ this.value.hashCode();
      }

      @Override
      public Object setValue(Object value) {
         throw new UnsupportedOperationException("An entry modification is not supported");
      }

      @Override
      public String toString() {
         return this.key + "=" + this.value;
      }
   }

   /**
    * The next field is the node to return, and last is the fixed end bound taken when the iterator
    * was created, so entries appended later are not reached.
    */
   private abstract static class BaseIterator extends RemovalListener implements Iterator {
      Node last;
      Node next;

      BaseIterator(Node next, Node last) {
         this.last = last;
         this.next = next;
      }

      /**
       * Returns null once the cursor has reached the bound. For example, with a, b and c
       * ascending, next() returns c, then this sees next == last and ends the walk.
       */
      private Node computeNext() {
         Node n = this.next;
         Node l = this.last;
         return n == l || l == null ? null : this.stepForward(n);
      }

      @Override
      public void onNodeRemoved(Node node) {
         // When the only remaining node is removed, both cursor and bound are cleared and
         // iteration ends.
         if (this.last == node && node == this.next) {
            this.next = null;
            this.last = null;
         }

         // The bound is moved back first so that the computeNext call below compares against the
         // new bound. For example, with next at b, removing the bound c makes b the bound, and b
         // is then returned last.
         Node l = this.last;
         if (l == node) {
            this.last = this.stepBack(l);
         }

         // This works only because remove notifies before unlinking, so the removed node's links
         // are still intact.
         if (this.next == node) {
            this.next = this.computeNext();
         }

      }

      @Override
      public Map.Entry next() {
         Node n = this.next;
         this.next = this.computeNext();
         return n;
      }

      @Override
      public boolean hasNext() {
         return this.next != null;
      }

      abstract Node stepBack(Node node);

      abstract Node stepForward(Node node);
   }

   public abstract static class RemovalListener {
      abstract void onNodeRemoved(Node node);
   }

   private static class DescendingIterator extends BaseIterator {
      DescendingIterator(Node start, Node end) {
         super(start, end);
      }

      @Override
      Node stepBack(Node node) {
         return node.next;
      }

      @Override
      Node stepForward(Node node) {
         return node.prev;
      }
   }

   /**
    * Follows the live links rather than a fixed bound, so nodes appended while it is in use are
    * still reached. Its next returns null at the end instead of throwing.
    */
   public class HeadIterator extends RemovalListener implements Iterator {
      private Node current;
      private boolean notStarted;

      HeadIterator() {
         this.notStarted = true;
      }

      /**
       * Steps the cursor back to the previous node. If the removed node was the head, it resets to
       * not started, so the next call begins again at the current head.
       */
      @Override
      void onNodeRemoved(Node node) {
         Node current = this.current;
         if (node == current) {
            current = current.prev;
            this.current = current;
            this.notStarted = current == null;
         }

      }

      @Override
      public Map.Entry next() {
         if (this.notStarted) {
            this.notStarted = false;
            // The head is read on the first next call, not at creation, so entries added before
            // that point are included.
            this.current = LinkedIterableMap.this.head;
         } else {
            Node current = this.current;
            this.current = current != null ? current.next : null;
         }

         return this.current;
      }

      @Override
      public boolean hasNext() {
         if (this.notStarted) {
            return LinkedIterableMap.this.head != null;
         } else {
            Node current = this.current;
            return current != null && current.next != null;
         }
      }
   }

   static class AscendingIterator extends BaseIterator {
      AscendingIterator(Node start, Node end) {
         super(start, end);
      }

      @Override
      Node stepBack(Node node) {
         return node.prev;
      }

      @Override
      Node stepForward(Node node) {
         return node.next;
      }
   }

   /**
    * Package-visible because HeadIterator, an inner class, reads it.
    */
   Node head;
   /**
    * Used as a weak set of live iterators; the Boolean values are never read.
    */
   private final WeakHashMap iterators;
   private int size;
   private Node tail;

   public LinkedIterableMap() {
      this.iterators = new WeakHashMap();
      this.size = 0;
   }

   public Map.Entry firstEntry() {
      return this.head;
   }

   /**
    * Linear scan from head; returns null when no key is equal.
    */
   protected Node findNode(Object key) {
      Node node;
      for (node = this.head; node != null && !node.key.equals(key); node = node.next) {
      }

      return node;
   }

   public HeadIterator newHeadIterator() {
      HeadIterator iterator = new HeadIterator();
      this.iterators.put(iterator, Boolean.FALSE);
      return iterator;
   }

   public Map.Entry lastEntry() {
      return this.tail;
   }

   public Iterator descendingIterator() {
      DescendingIterator iterator = new DescendingIterator(this.tail, this.head);
      this.iterators.put(iterator, Boolean.FALSE);
      return iterator;
   }

   /**
    * Always links at the tail, so iteration order is insertion order; size is incremented here.
    */
   Node appendNode(Object key, Object value) {
      Node node = new Node(key, value);
      ++this.size;
      Node last = this.tail;
      if (last == null) {
         this.head = node;
         this.tail = node;
         return node;
      } else {
         last.next = node;
         node.prev = last;
         this.tail = node;
         return node;
      }
   }

   @Override
   public boolean equals(Object object) {
      if (object == this) {
         return true;
      } else if (!(object instanceof LinkedIterableMap)) {
         return false;
      } else {
         LinkedIterableMap other = (LinkedIterableMap) object;
         if (this.size() != other.size()) {
            return false;
         } else {
            // Each call to iterator registers another listener, so equals, hashCode and toString
            // all add entries to the weak map.
            Iterator iterator = this.iterator();
            Iterator otherIterator = other.iterator();

            while (iterator.hasNext() && otherIterator.hasNext()) {
               Map.Entry entry = (Map.Entry) iterator.next();
               Object otherEntry = otherIterator.next();
               if (entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry)) {
                  return false;
               }
            }

            // Both walks must end together for the maps to be equal.
            return !iterator.hasNext() && !otherIterator.hasNext();
         }
      }
   }

   /**
    * An existing key keeps its old value, and that value is returned; a new key is appended and
    * null is returned.
    */
   public Object putIfAbsent(Object key, Object value) {
      Node node = this.findNode(key);
      if (node != null) {
         return node.value;
      } else {
         this.appendNode(key, value);
         return null;
      }
   }

   /**
    * Returns null both for a missing key and for a key whose stored value is null.
    */
   public Object remove(Object key) {
      Node node = this.findNode(key);
      if (node == null) {
         return null;
      } else {
         --this.size;
         if (!this.iterators.isEmpty()) {
            Iterator listeners = this.iterators.keySet().iterator();

            while (listeners.hasNext()) {
               ((RemovalListener) listeners.next()).onNodeRemoved(node);
            }
         }

         Node prev = node.prev;
         if (prev != null) {
            prev.next = node.next;
         } else {
            this.head = node.next;
         }

         Node next = node.next;
         if (next != null) {
            next.prev = prev;
         } else {
            this.tail = prev;
         }

         node.prev = null;
         node.next = null;
         return node.value;
      }
   }

   @Override
   public int hashCode() {
      Iterator iterator = this.iterator();

      int hash;
      // Sums the entry hashes, so maps that are equal in order and content always get equal
      // hashes.
      for (hash = 0; iterator.hasNext(); hash += iterator.next().hashCode()) {
      }

      return hash;
   }

   @Override
   public Iterator iterator() {
      AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
      this.iterators.put(iterator, Boolean.FALSE);
      return iterator;
   }

   public int size() {
      return this.size;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      Iterator iterator = this.iterator();

      while (iterator.hasNext()) {
         builder.append(iterator.next().toString());
         if (iterator.hasNext()) {
            builder.append(", ");
         }
      }

      builder.append("]");
      return builder.toString();
   }
}

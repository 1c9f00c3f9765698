/*
 * Builds read-only lists from the given elements, copying them into a new list and throwing
 * NullPointerException on any null element, so asList(null) throws too.
 */
package jp.gr.java_conf.tnk.misememo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListUtils {

    public static List asList(Object e) {
        return immutableListOf(new Object[]{e});
    }

    public static <T> List<T> immutableListOf(final T... array) {
        final List<T> list = new ArrayList<>(array.length);
        for (final T element : array) {
            list.add(Objects.requireNonNull(element));
        }
        return Collections.unmodifiableList(list);
    }
}

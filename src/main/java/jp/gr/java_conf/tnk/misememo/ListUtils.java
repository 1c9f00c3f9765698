package jp.gr.java_conf.tnk.misememo;

import java.util.List;

public abstract class ListUtils {

    /**
     * Wraps the single element e in a one-element list.
     */
    public static List asList(Object e) {
        return ListUtils2.immutableListOf(new Object[]{e});
    }
}

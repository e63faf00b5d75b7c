/*
 * Stand-in for a list helper of an outside library: only the member this project calls.
 */
package org.openrewrite.internal;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    private ListUtils() {
    }

    /**
     * A new list holding the given list's elements, or none when it is null, then the element.
     */
    public static <T> List<T> concat(List<T> ls, T t) {
        List<T> concatenated = ls == null ? new ArrayList<>() : new ArrayList<>(ls);
        concatenated.add(t);
        return concatenated;
    }
}

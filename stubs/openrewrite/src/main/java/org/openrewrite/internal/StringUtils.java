/*
 * Stand-in for a string helper of an outside library: only the member this project calls.
 */
package org.openrewrite.internal;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}

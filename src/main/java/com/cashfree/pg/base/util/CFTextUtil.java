/*
 * Null and "" count as empty; a string of spaces does not.
 */
package com.cashfree.pg.base.util;

public final class CFTextUtil {

    private CFTextUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}

// Stand-in for the host runtime's string helper.
package io.dcloud.common.util;

public final class PdrUtil {
    private PdrUtil() {}

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

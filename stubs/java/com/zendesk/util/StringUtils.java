// Stand-in for the Zendesk SDK's StringUtils, for running the app under Robolectric here;
// not the real SDK.
package com.zendesk.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True when every argument is non-null and non-empty. */
    public static boolean hasLengthMany(String... values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (value == null || value.length() == 0) {
                return false;
            }
        }
        return true;
    }
}

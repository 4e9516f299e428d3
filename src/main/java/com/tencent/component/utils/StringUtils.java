package com.tencent.component.utils;

import android.text.TextUtils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Test if the given String starts with the specified prefix,
     * ignoring upper/lower case.
     *
     * @param str    The String to check
     * @param prefix The prefix to look for
     * @see java.lang.String#startsWith
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Identical references, including two nulls, count as a match.
        if (str == prefix) {
            return true;
        }
        if (str == null || prefix == null) {
            return false;
        }
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Test if the given String ends with the specified suffix,
     * ignoring upper/lower case.
     *
     * @param str    The String to check
     * @param suffix The suffix to look for
     * @see java.lang.String#endsWith
     */
    public static boolean endsWithIgnoreCase(String str, String suffix) {
        if (str == suffix) {
            return true;
        }
        if (str == null || suffix == null) {
            return false;
        }
        int start = str.length() - suffix.length();
        if (start < 0) {
            return false;
        }
        return str.regionMatches(true, start, suffix, 0, suffix.length());
    }

    // Replaces every occurrence of each key with the value that follows it,
    // without using regular expressions.
    public static String replaceWith(String src, Object... keyValues) {
        // Empty or null src returns before the pair-count check, so an odd array throws only for
        // non-empty input.
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        final int length = keyValues.length;
        if (length % 2 != 0) {
            throw new IllegalArgumentException("key value array not valid");
        }
        StringBuilder strBuilder = null;
        for (int i = 0; i < length; i += 2) {
            // A null key or value becomes the text "null".
            final String key = String.valueOf(keyValues[i]);
            final String value = String.valueOf(keyValues[i + 1]);
            // Later pairs search text already changed by earlier ones: ("a", "b", "b", "c") turns
            // "a" into "c".
            int start = strBuilder != null ? strBuilder.indexOf(key) : src.indexOf(key);
            while (start >= 0) {
                // The copy is made only on the first match, so with no match the same src instance
                // is returned.
                if (strBuilder == null) {
                    strBuilder = new StringBuilder(src);
                }
                strBuilder.replace(start, start + key.length(), value);
                // Resume after the inserted value, so a value containing its key is not matched
                // again; "a" with ("a", "aa") gives "aa" instead of looping forever.
                start = strBuilder.indexOf(key, start + value.length());
            }
        }
        return strBuilder != null ? strBuilder.toString() : src;
    }

    // ATTENTION: this method should only be invoked serially,
    // strBuilder MUST NOT be modified on while calling
    public static StringBuilder replaceWith(StringBuilder strBuilder, Object... keyValues) {
        if (TextUtils.isEmpty(strBuilder)) {
            return strBuilder;
        }
        final int length = keyValues.length;
        if (length % 2 != 0) {
            throw new IllegalArgumentException("key value array not valid");
        }
        for (int i = 0; i < length; i += 2) {
            final String key = String.valueOf(keyValues[i]);
            final String value = String.valueOf(keyValues[i + 1]);
            int start = strBuilder.indexOf(key);
            while (start >= 0) {
                strBuilder.replace(start, start + key.length(), value);
                start = strBuilder.indexOf(key, start + value.length());
            }
        }
        return strBuilder;
    }
}

/*
 * Looks up a system property by reflection and falls back to a default whenever the lookup gives
 * nothing usable.
 */
package com.tencent.component.utils;

import android.text.TextUtils;

import com.tencent.tcr.sdk.hide.utils.ReflectUtils;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * Returns the system property key, or def when it is empty or cannot be read.
     */
    public static String getQuickly(String key, String def) {
        // get is static, so null is passed as the target; the key is its single String argument.
        Object value = ReflectUtils.invokeMethod("android.os.SystemProperties", "get",
                new Class<?>[]{String.class}, null, new Object[]{key}, 1,
                PropertyUtils.class.getClassLoader());
        // A null or non-String result from a failed call and an empty value all yield def.
        if (!(value instanceof String) || TextUtils.isEmpty((String) value)) {
            return def;
        }
        return (String) value;
    }
}

/*
 * Forwards each level's message unchanged to the matching android.util.Log call; the private
 * constructor keeps the class from being instantiated.
 */
package com.tencent.component.utils;

import android.util.Log;

/**
 * Logs through android.util.Log under the caller's tag.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

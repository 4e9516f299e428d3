/*
 * Each method hands its tag and message unchanged to the LogUtils method of the same level, so XR
 * code logs through one place; the class has no instances.
 */
package com.tencent.tcr.xr.hide.utils;

import com.tencent.component.utils.LogUtils;

/**
 * Logging for the XR layer, through LogUtils.
 */
public final class XrLog {

    private XrLog() {
    }

    public static void d(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        LogUtils.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        LogUtils.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtils.e(tag, msg);
    }
}

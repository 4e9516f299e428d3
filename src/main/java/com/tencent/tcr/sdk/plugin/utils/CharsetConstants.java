/*
 * Holds one shared UTF-8 Charset constant for the plugin utilities; the class has no instances.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.nio.charset.Charset;

public final class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private CharsetConstants() {
    }
}

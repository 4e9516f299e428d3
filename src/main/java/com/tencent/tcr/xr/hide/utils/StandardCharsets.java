/*
 * Exposes a UTF-8 Charset constant for the XR layer; the class has no instances.
 */
package com.tencent.tcr.xr.hide.utils;

import java.nio.charset.Charset;

public final class StandardCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private StandardCharsets() {
    }
}

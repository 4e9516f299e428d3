/*
 * Groups a left and a right NativeXrView, with a toString that nests each view's text.
 */
package com.tencent.tcr.xr;

public class NativeXrViews {
    public NativeXrView left;
    public NativeXrView right;

    @Override
    public String toString() {
        return "NativeXrViews{" +
                "left=" + left +
                ", right=" + right +
                '}';
    }
}

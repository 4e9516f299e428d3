/*
 * TcrSessionImpl.start builds it from the server session's xr_config and passes it as the
 * XR_CONFIG event data.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * The render target size the server chose for the XR session.
 */
public class XrConfiguration {
    public int targetWidth;
    public int targetHeight;

    public XrConfiguration(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public String toString() {
        return "XrConfiguration{" +
                "targetWidth=" + targetWidth +
                ", targetHeight=" + targetHeight +
                '}';
    }
}

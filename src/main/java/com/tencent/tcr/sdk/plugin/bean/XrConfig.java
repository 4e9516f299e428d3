/*
 * Target width and height read from a session's xr_config object. toString includes them whenever
 * a ServerSession is logged.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class XrConfig {
    @SerializedName("target_width")
    public int targetWidth;
    @SerializedName("target_height")
    public int targetHeight;

    @Override
    public String toString() {
        return "XrConfig{" +
                "targetWidth=" + targetWidth +
                ", targetHeight=" + targetHeight +
                '}';
    }
}

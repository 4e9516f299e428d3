/*
 * Gson-mapped pair of a capture time in milliseconds and a data string, both set by the
 * constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class SEIData {

    @SerializedName("captureTimeMs")
    public long captureTimeMs;

    @SerializedName("data")
    public String data;

    public SEIData(long captureTimeMs, String data) {
        this.captureTimeMs = captureTimeMs;
        this.data = data;
    }
}

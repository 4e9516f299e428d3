/*
 * A label paired with a data string, which Gson maps to the JSON keys label and data, as in the
 * class comment.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * {
 * "label": "1234567",
 * "data": "abcd1234567"
 * }
 */
public class DataChannelMessage {
    public DataChannelMessage(String label, String data) {
        this.label = label;
        this.data = data;
    }

    @SerializedName("label")
    public String label;

    @SerializedName("data")
    public String data;
}

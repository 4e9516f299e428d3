package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The SEI data holds a JSON object like {"xr":{.............}},
 * possibly surrounded by other bytes, so it is read as a String first.
 */
@SuppressWarnings("CanBeFinal")
public class SEIData {
    /**
     * This is null when the payload has no xr key, and the parser then moves on to the next
     * buffer.
     */
    @SerializedName(value = "xr")
    public AugmentedData xr;
}

package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Augmented Data from Video sei frame.
 */
public class AugmentedData {
    /**
     * Field names map to snake_case keys inside the xr object of the SEI payload.
     */
    @SerializedName("display_time")
    public long displayTime;

    /**
     * Render cost us.
     */
    @SerializedName("render_cost")
    public long renderCostUs;

    /**
     * Capture cost us.
     */
    @SerializedName("capture_cost")
    public long captureCostUs;
}

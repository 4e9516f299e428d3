/*
 * Holds six foveation parameters serialized under their own field names, and the initializers
 * supply the values sent when a caller leaves them untouched, as InitEvent does.
 */
package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;

public class Foveation {
    @SerializedName(value = "center_size_x")
    public double center_size_x = 0.4;
    @SerializedName(value = "center_size_y")
    public double center_size_y = 0.4;
    @SerializedName(value = "center_shift_x")
    public double center_shift_x = 0.4;
    @SerializedName(value = "center_shift_y")
    public double center_shift_y = 0.1;
    @SerializedName(value = "edge_ratio_x")
    public double edge_ratio_x = 4.0;
    @SerializedName(value = "edge_ratio_y")
    public double edge_ratio_y = 5.0;
}

/*
 * Head pose message with position, orientation and display time, serialized under snake_case keys
 * with a type of xr_hmd_pose.
 */
package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.xr.api.bean.math.Quaternion4f;
import com.tencent.tcr.xr.api.bean.math.Vector3f;

public class HmdEvent {
    /**
     * The constructor leaves this default in place, so each new event carries the same type.
     */
    @SerializedName(value = "type")
    public String type = "xr_hmd_pose";

    @SerializedName(value = "position")
    public Vector3f position;

    @SerializedName(value = "orientation")
    public Quaternion4f orientation;

    @SerializedName(value = "display_time")
    public long display_time;

    public HmdEvent(Vector3f position, Quaternion4f orientation, long display_time) {
        this.position = position;
        this.orientation = orientation;
        this.display_time = display_time;
    }
}

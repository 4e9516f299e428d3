/*
 * Event named xr_eye_change whose JSON puts both fields of view under fov as left and right, next
 * to ipd.
 */
package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.xr.api.bean.math.Fov;

public class EyeEvent extends EventBase {
    public EyeEvent(Fov leftFov, Fov rightFov, double ipd) {
        super("xr_eye_change");
        // BothFov is private, so outside code cannot build one; Gson still reads its fields by
        // reflection.
        fov = new BothFov();
        fov.left = leftFov;
        fov.right = rightFov;
        this.ipd = ipd;
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static class BothFov {
        @SerializedName(value = "left")
        public Fov left;
        @SerializedName(value = "right")
        public Fov right;
    }

    @SerializedName(value = "fov")
    public BothFov fov;

    @SerializedName(value = "ipd")
    public double ipd;
}

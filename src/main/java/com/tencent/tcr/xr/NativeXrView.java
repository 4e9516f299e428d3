/*
 * Pairs a Pose with a Fov for one view. toString nests their own text and prints null when either
 * is unset.
 */
package com.tencent.tcr.xr;

import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;

public class NativeXrView {
    public Pose pose;
    public Fov fov;

    @Override
    public String toString() {
        return "NativeXrView{" +
                "pose=" + pose +
                ", fov=" + fov +
                '}';
    }
}

/*
 * Plain holder for the left and right fields of view and the ipd, and toString prints all three.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Fov;

public class EyeInfo {
    public Fov leftFov;
    public Fov rightFov;
    public float ipd;

    @Override
    public String toString() {
        return "EyeInfo{" +
                "leftFov=" + leftFov +
                ", rightFov=" + rightFov +
                ", ipd=" + ipd +
                '}';
    }
}

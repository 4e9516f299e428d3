/*
 * Holder whose final fields (a pose, an ipd and an opaque associated object) are set once in the
 * constructor and exposed through getters.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Pose;

public class VrInfo {
    private final Pose pose;
    private final float ipd;
    private final Object associateData;

    public VrInfo(Pose pose, float ipd, Object associateData) {
        this.pose = pose;
        this.ipd = ipd;
        this.associateData = associateData;
    }

    public float getIpd() {
        return ipd;
    }

    public Pose getPose() {
        return pose;
    }

    public Object getAssociateData() {
        return associateData;
    }
}

/*
 * Plain holder for a position vector and an orientation quaternion.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Quaternion4f;
import com.tencent.tcr.xr.api.bean.math.Vector3f;

public class NativeTrackingInfo {
    public Vector3f position;
    public Quaternion4f orientation;
}

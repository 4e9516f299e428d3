/*
 * An input that carries a PoseExt, which adds linear and angular velocity.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.PoseExt;

public class PoseInput extends BaseInput {
    public PoseExt pose;
}

/*
 * Extends a pose with linear and angular velocity vectors, which the constructor leaves null.
 */
package com.tencent.tcr.xr.api.bean.math;

public class PoseExt extends Pose {
    public Vector3f linear_velocity;
    public Vector3f angular_velocity;
    public PoseExt(Vector3f position, Quaternion4f orientation) {
        super(position, orientation);
    }
}

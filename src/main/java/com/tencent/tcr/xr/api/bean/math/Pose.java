/*
 * Pairs a position and an orientation in public mutable fields. toString prints the orientation
 * before the position. equals treats two poses, including a PoseExt, as equal when both parts
 * compare equal by their own equals, so the velocities of a PoseExt are not compared.
 */
package com.tencent.tcr.xr.api.bean.math;

public class Pose {
    public Vector3f position;
    public Quaternion4f orientation;

    public Pose(Vector3f position, Quaternion4f orientation) {
        this.position = position;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "Pose{" +
                orientation +
                ", " + position +
                '}';
    }

    public Vector3f getPosition() {
        return position;
    }

    public Quaternion4f getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Pose))
            return false;
        Pose o = (Pose)obj;
        return o.position.equals(this.position)
                && o.orientation.equals(this.orientation);
    }
}

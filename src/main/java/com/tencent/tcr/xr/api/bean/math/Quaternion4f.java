/*
 * Holds a quaternion as four public mutable floats, compared by exact component values and printed
 * as its four components in x, y, z, w order.
 */
package com.tencent.tcr.xr.api.bean.math;

public class Quaternion4f {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion4f(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Quaternion4f))
            return false;
        Quaternion4f o = (Quaternion4f) obj;
        // Float.compare makes NaN equal to NaN and keeps 0.0 distinct from -0.0, which plain ==
        // would not; all four components must match.
        return Float.compare(o.x, x) == 0 && Float.compare(o.y, y) == 0
                && Float.compare(o.z, z) == 0 && Float.compare(o.w, w) == 0;
    }

    @Override
    public String toString() {
        return "Quaternion4f{" + x + ", " + y + ", " + z + ", " + w + '}';
    }
}

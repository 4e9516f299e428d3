/*
 * Plain three-float vector with public mutable fields, exact value equality and a compact string
 * form.
 */
package com.tencent.tcr.xr.api.bean.math;

public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Vector3f))
            return false;
        Vector3f o = (Vector3f) obj;
        // Components are compared with Float.compare, so NaN equals NaN and 0.0 is not equal to
        // -0.0.
        return Float.compare(o.x, x) == 0 && Float.compare(o.y, y) == 0 && Float.compare(o.z, z) == 0;
    }

    @Override
    public String toString() {
        return "Vector3f{" + x + ", " + y + ", " + z + '}';
    }
}

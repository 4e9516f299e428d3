/*
 * Plain two-float vector with public mutable fields, exact value equality and a compact string
 * form.
 */
package com.tencent.tcr.xr.api.bean.math;

public class Vector2f {
    public float x;
    public float y;

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Vector2f))
            return false;
        Vector2f o = (Vector2f) obj;
        // Float.compare makes NaN components equal and keeps 0.0 distinct from -0.0.
        return Float.compare(o.x, x) == 0 && Float.compare(o.y, y) == 0;
    }

    @Override
    public String toString() {
        return "Vector2f{" + x + ", " + y + '}';
    }
}

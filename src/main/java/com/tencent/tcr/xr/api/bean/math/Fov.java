/*
 * Holds the four edge angles of one eye's view as public mutable floats, with getters, a readable
 * toString and a scaling factory that builds a new instance.
 */
package com.tencent.tcr.xr.api.bean.math;

/**
 * Field of view of one eye, each edge an angle in radians.
 */
public class Fov {
    public float left;
    public float right;
    public float top;
    public float bottom;

    public Fov(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * Returns a new Fov with each of the four angles multiplied by (1 + scale).
     */
    public static Fov scale(Fov fov, float scale) {
        // For example, scale 0.1 gives factor 1.1, so a left edge of -0.8 becomes -0.88; scale 0
        // gives an equal copy and scale -1 sends every edge to zero.
        float factor = 1 + scale;
        // The input Fov is left unchanged.
        return new Fov(fov.left * factor, fov.right * factor, fov.top * factor, fov.bottom * factor);
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        return "Fov{" +
                "left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                '}';
    }
}

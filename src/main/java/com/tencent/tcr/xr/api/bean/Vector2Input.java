/*
 * An input that carries a Vector2f value alongside the inherited path and part.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Vector2f;

public class Vector2Input extends BaseInput {
    public Vector2f vector2f;
}

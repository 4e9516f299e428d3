/*
 * An input that carries one float value alongside the inherited path and part.
 */
package com.tencent.tcr.xr.api.bean;

public class FloatInput extends BaseInput {
    public float float_value;
}

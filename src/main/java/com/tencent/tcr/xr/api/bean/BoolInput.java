/*
 * An input that carries one boolean value alongside the inherited path and part.
 */
package com.tencent.tcr.xr.api.bean;

public class BoolInput extends BaseInput {
    public boolean bool_value;
}

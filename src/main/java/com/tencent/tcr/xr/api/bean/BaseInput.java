/*
 * Holds the path and part strings that the typed input subclasses inherit.
 */
package com.tencent.tcr.xr.api.bean;

public class BaseInput {
    public String path;
    public String part;
}

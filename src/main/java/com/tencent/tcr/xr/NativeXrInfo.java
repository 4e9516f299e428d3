/*
 * Plain holder of a views JSON string and an ipd value, with no behavior.
 */
package com.tencent.tcr.xr;

public class NativeXrInfo {
    public String xrViewsJsonString;
    public float ipd;
}

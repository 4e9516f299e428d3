/*
 * Plain data holder for a recommended width and height together with an EyeInfo, with no behavior.
 */
package com.tencent.tcr.xr;

import com.tencent.tcr.xr.api.bean.EyeInfo;

public class XrInitInfo {
    public int hmdRecommendedWidth;
    public int hmdRecommendedHeight;
    public EyeInfo eyeInfo;
}

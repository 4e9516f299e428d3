/*
 * Carries the assets path, which Gson maps to and from the JSON key xr_assets_path through
 * SerializedName.
 */
package com.tencent.tcr.xr;

import com.google.gson.annotations.SerializedName;

public class XrInitParams {
    @SerializedName("xr_assets_path")
    public String xrAssetsPath;
}

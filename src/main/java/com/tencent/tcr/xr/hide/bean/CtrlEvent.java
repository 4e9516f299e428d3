/*
 * Message that wraps a list of typed inputs under data; its type is xr_controller_input unless a
 * caller reassigns the public field.
 */
package com.tencent.tcr.xr.hide.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.xr.api.bean.BaseInput;

import java.util.List;

public class CtrlEvent {
    @SerializedName(value = "type")
    public String type = "xr_controller_input";

    @SerializedName(value = "data")
    public List<BaseInput> data;

    public CtrlEvent(List<BaseInput> data) {
        this.data = data;
    }
}

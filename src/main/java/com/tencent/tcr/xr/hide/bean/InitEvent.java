/*
 * Builds the xrInitInfo entry for a client session. generateClientSessionExtra() is the only way
 * in, since the constructor is private. It serializes a fresh InitEvent with Gson, reparses that
 * text as an org.json JSONObject and stores it in a new map. Serialization goes through
 * ExclusionStrategies, which reads this instance's skipFiled list, so the list must be filled in
 * the constructor before toJson() runs. deviceType keeps its default, while the constructor always
 * overwrites the default of controller.
 */
package com.tencent.tcr.xr.hide.bean;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class InitEvent {
    @SerializedName(value = "device_type")
    String deviceType = "head_mounted";
    @SerializedName(value = "controller")
    String controller = "oculus/touch_controller";
    @SerializedName(value = "foveation")
    Foveation foveation = new Foveation();
    @SerializedName(value = "xr_eye_change")
    EyeEvent fov;

    @SerializedName(value = "base_width")
    int hmdRecommendedWidth;
    @SerializedName(value = "base_height")
    int hmdRecommendedHeight;
    @SerializedName(value = "expect_width")
    int targetResolutionWidth;

    /**
     * Names of InitEvent fields that Gson must leave out; the list names itself, so it never
     * appears in the JSON.
     */
    private final List<String> skipFiled = new ArrayList<>();

    private InitEvent(EyeEvent fov, String controller, boolean foveationEnabled,
                      int hmdRecommendedWidth, int hmdRecommendedHeight, int targetResolutionWidth) {
        this.fov = fov;
        this.controller = controller;
        // The recommended width is doubled while the height is kept, so 1832 by 1920 is sent as
        // 3664 by 1920.
        this.hmdRecommendedWidth = hmdRecommendedWidth * 2;
        this.hmdRecommendedHeight = hmdRecommendedHeight;
        this.targetResolutionWidth = targetResolutionWidth;
        // With foveation disabled, the foveation key is dropped entirely rather than sent with
        // defaults.
        if (!foveationEnabled) {
            skipFiled.add("foveation");
        }
        skipFiled.add("skipFiled");
    }

    private String toJson(){
        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategies())
                .create()
                .toJson(this);
    }

    private class ExclusionStrategies implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            //noinspection SimplifiableIfStatement
            if (field.getDeclaringClass() == InitEvent.class
                    && skipFiled.contains(field.getName())) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    public static Map<String, Object> generateClientSessionExtra(Fov leftFov, Fov rightFov, double ipd,
                                                                 String controller, boolean foveationEnabled,
                                                                 int hmdRecommendedWidth, int hmdRecommendedHeight,
                                                                 int targetResolutionWidth) {
        Map<String, Object> result = new HashMap<>();
        try {
            InitEvent initEvent = new InitEvent(new EyeEvent(leftFov, rightFov, ipd),
                    controller, foveationEnabled, hmdRecommendedWidth, hmdRecommendedHeight, targetResolutionWidth);
            result.put("xrInitInfo", new JSONObject(initEvent.toJson()));
        } catch (JSONException ex) {
            XrLog.e("ArInitData", "getClientSessionExtra() failed:" + ex.getMessage()
                    + " cause:" + ex.getCause());
        }
        // A JSONException leaves this map empty, without the xrInitInfo key.
        return result;
    }
}

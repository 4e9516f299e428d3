/*
 * Parses JSON text into a requested class through one shared Gson instance, and turns a parse
 * failure into a null result instead of an exception.
 */
package com.tencent.tcr.sdk.plugin.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.component.utils.LogUtils;

public final class JsonUtils {
    private static final String TAG = "JsonUtils";
    /**
     * Gson instances are thread-safe, so this single static instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * Returns null when the JSON is malformed; logFailure says whether that failure is logged.
     */
    public static <T> T fromJson(String json, Class<T> cls, boolean logFailure) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            if (logFailure) {
                LogUtils.e(TAG, "fromJson() failed:" + e.getMessage() + " json:" + json);
            }
            return null;
        }
    }
}

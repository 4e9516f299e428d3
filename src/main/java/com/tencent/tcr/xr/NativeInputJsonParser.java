/*
 * Turns a JSON array of controller input records into a list of BaseInput subclasses, choosing
 * each element's class from its "path" field. One instance, reached through getInstance, builds a
 * single Gson with a RuntimeTypeAdapterFactory in its constructor and reuses that Gson and the
 * list type for every parse call. Syntax errors are logged and yield null. A missing or
 * unregistered path still throws out of parse.
 */
package com.tencent.tcr.xr;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.BoolInput;
import com.tencent.tcr.xr.api.bean.FloatInput;
import com.tencent.tcr.xr.api.bean.PoseInput;
import com.tencent.tcr.xr.api.bean.Vector2Input;

import java.lang.reflect.Type;
import java.util.List;

public class NativeInputJsonParser {
    private static final String TAG = "NativeInputJsonParser";

    protected Gson mNativeInputGson;
    protected Type gsonListType;

    /**
     * The constructor is private, so the Holder's static field is the only place an instance is
     * created.
     */
    private NativeInputJsonParser() {
        initGson();
    }

    /**
     * A syntax error gives null rather than a list. Gson also returns null for a null or empty
     * jsonString.
     */
    public List<BaseInput> parse(String jsonString) {
        return fromJson(mNativeInputGson, jsonString, gsonListType);
    }

    /**
     * Only JsonSyntaxException is caught. A JsonParseException thrown by the type factory, for
     * example for an unknown path label, is not its subclass and so reaches the caller.
     */
    private static <T> T fromJson(Gson gson, String jsonString, Type cls) {
        if (gson == null) {
            LogUtils.e(TAG, "fromJson() gson=null");
            return null;
        }
        T result = null;
        try {
            result = gson.fromJson(jsonString, cls);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson() failed:" + e.getMessage() + " cause:" + e.getCause() + " json:" + jsonString);
        }
        return result;
    }

    private void initGson() {
        // Labels are matched as whole strings, not prefixes. "/thumbstick" alone maps to
        // Vector2Input, while "/thumbstick/x" maps to FloatInput. Many labels can share one class:
        // "/a/click" and "/b/touch" both give BoolInput.
        RuntimeTypeAdapterFactory<BaseInput> runtimeTypeAdapterFactory =
                RuntimeTypeAdapterFactory.of(BaseInput.class, "path")
            .registerSubtype(BoolInput.class, "/thumbstick/click")
            .registerSubtype(BoolInput.class, "/thumbstick/touch")
            .registerSubtype(BoolInput.class, "/thumbrest/touch")
            .registerSubtype(BoolInput.class, "/a/click")
            .registerSubtype(BoolInput.class, "/a/touch")
            .registerSubtype(BoolInput.class, "/b/click")
            .registerSubtype(BoolInput.class, "/b/touch")
            .registerSubtype(BoolInput.class, "/x/click")
            .registerSubtype(BoolInput.class, "/x/touch")
            .registerSubtype(BoolInput.class, "/y/click")
            .registerSubtype(BoolInput.class, "/y/touch")
            .registerSubtype(BoolInput.class, "/trigger/touch")
            .registerSubtype(BoolInput.class, "/menu/click")
            .registerSubtype(FloatInput.class, "/thumbstick/x")
            .registerSubtype(FloatInput.class, "/thumbstick/y")
            .registerSubtype(FloatInput.class, "/squeeze/value")
            .registerSubtype(FloatInput.class, "/trigger/value")
            .registerSubtype(PoseInput.class, "/aim/pose")
            .registerSubtype(PoseInput.class, "/grip/pose")
            .registerSubtype(BoolInput.class, "/back/click")
            .registerSubtype(BoolInput.class, "/squeeze/click")
            .registerSubtype(BoolInput.class, "/trigger/click")
            .registerSubtype(Vector2Input.class, "/thumbstick");

        mNativeInputGson = new GsonBuilder()
                .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
                .create();
        // The anonymous TypeToken subclass keeps the generic List<BaseInput> type, which erasure
        // would otherwise drop. Without it Gson could not know to run the factory on each element.
        gsonListType = new TypeToken<List<BaseInput>>(){}.getType();
    }

    /**
     * The JVM initializes Holder on the first getInstance call, so the parser is created lazily
     * and exactly once without explicit locking.
     */
    private static final class Holder {
        private static final NativeInputJsonParser sINSTANCE = new NativeInputJsonParser();
    }

    public static NativeInputJsonParser getInstance() {
        return Holder.sINSTANCE;
    }

}

/*
 * Lazily builds one shared Gson on the first getGson call; the holder-class idiom makes that
 * creation thread-safe without locking.
 */
package com.tencent.tcr.xr.hide.utils;

import com.google.gson.Gson;

/**
 * One plain Gson shared by the XR layer. It has no BaseInput adapter, so each controller input is
 * written with the fields of its own class.
 */
public final class GsonUtils {

    private GsonUtils() {
    }

    private static final class Holder {
        private static final Gson sINSTANCE = new Gson();
    }

    public static Gson getGson() {
        return Holder.sINSTANCE;
    }
}

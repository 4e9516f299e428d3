/*
 * Static helpers. They pick a controller profile path from a device brand, parse JSON once with a
 * plain Gson (logging and returning null on syntax errors), and copy listed assets into a folder.
 * The copy skips files that already exist and stops at the first file that fails.
 */
package com.tencent.tcr.xr;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.LogUtils;

import java.io.File;
import java.util.List;

public class Util {
    private static final String TAG = "Util";

    /**
     * The match is case-insensitive. Any other brand, including null, falls through to the oculus
     * profile.
     */
    public static String getProfilePathFromBrand(String brand) {
        if ("pico".equalsIgnoreCase(brand)) {
            return "pico/neo3_controller";
        }

        // default
        return "oculus/touch_controller";
    }

    /**
     * A new Gson with no registered adapters is built on each call, so this cannot resolve
     * BaseInput subtypes by path.
     */
    public static <T> T fromJson(String jsonString, Class<T> cls) {
        Gson gson = new Gson();
        T result = null;
        try {
            result = gson.fromJson(jsonString, cls);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson() failed:" + e.getMessage() + " cause:" + e.getCause() + " msg:" + jsonString);
        }
        return result;
    }

    /**
     * Only the file's existence is checked. An existing file is never overwritten or compared with
     * the asset.
     */
    private static boolean copyAssetsTo(Context context, String assetFolder, String assetFile) {
        File asset = new File(assetFolder + File.separator + assetFile);
        if (asset.exists()) {
            return true;
        }

        // assetFile serves both as the asset name and as the file name inside the destination
        // folder.
        if (FileUtils.copyAssets(context, assetFile, asset.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    // copy the given asset files into the assetPath folder, skipping ones that already exist
    public static boolean copyAssetsTo(Context context, String assetPath, List<String> assetFiles) {
        // check dir
        File assetFolder = new File(assetPath);
        if (!assetFolder.exists()) {
            // mkdir creates only the last path component, so the parent directory must already
            // exist.
            boolean res = assetFolder.mkdir();
            if (!res) {
                LogUtils.w(TAG, "copyAssetsTo() mkdir failed, assetFolder:" + assetFolder.getAbsolutePath());
                return false;
            }
        }

        // An empty list returns true once the folder exists. Files copied before a failure are
        // left in place.
        for (String assetFile : assetFiles) {
            if (!copyAssetsTo(context, assetFolder.getAbsolutePath(), assetFile)) {
                LogUtils.w(TAG, "copyAssets() failed2!");
                return false;
            }
        }

        return true;
    }
}

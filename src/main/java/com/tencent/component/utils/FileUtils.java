/*
 * Copies an app asset to a file path in 8 KB chunks and closes both streams in every case, logging
 * rather than throwing any read, write or close failure.
 */
package com.tencent.component.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Copies one asset file to destPath, replacing what is there. Returns false when the asset
     * cannot be read or the file cannot be written.
     */
    public static boolean copyAssets(Context context, String assetName, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            // Opening the output truncates any existing file at destPath.
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The finally block still closes both streams after this return.
            return true;
        } catch (IOException e) {
            LogUtils.w(TAG, "copyAssets() " + assetName + " -> " + destPath + " failed:" + e.getMessage());
            return false;
        } finally {
            // Either stream may be null when opening failed; closeQuietly skips nulls.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * A close failure is logged and not rethrown, so it never changes what copyAssets returns.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.w(TAG, "close failed:" + e.getMessage());
        }
    }
}

/*
 * Pulls the XR timing data out of a decoded video frame's augmented (SEI) buffers.
 * getAugmentedData() walks the buffers in order and passes each one to parseAugmentedData(). That
 * method copies the buffer with clone(), decodes it as UTF-8, cuts out the outermost braces and
 * maps the JSON through SEIData to its xr object. Missing or unparseable data yields null.
 */
package com.tencent.tcr.xr.hide;

import com.google.gson.JsonSyntaxException;
import com.tencent.tcr.sdk.api.VideoFrame;
import com.tencent.tcr.xr.hide.bean.AugmentedData;
import com.tencent.tcr.xr.hide.bean.SEIData;
import com.tencent.tcr.xr.hide.utils.GsonUtils;
import com.tencent.tcr.xr.hide.utils.StandardCharsets;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoFrameHelper {
    private static final String TAG = "VideoFrameHelper";

    /**
     * Copies from position zero whatever the caller's position was, and rewinds the original again
     * so it ends at zero.
     */
    private static ByteBuffer clone(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        ((Buffer) original).rewind();
        clone.put(original);
        ((Buffer) original).rewind();
        ((Buffer) clone).flip();
        return clone;
    }

    private static AugmentedData parseAugmentedData(ByteBuffer augmentedBytes) {
        // array() returns the whole backing array of capacity bytes, so any bytes beyond the
        // copied data decode too; the brace search below drops them.
        String augmentedString = new String(clone(augmentedBytes).array(), StandardCharsets.UTF_8);
        int left = augmentedString.indexOf("{");
        int right = augmentedString.lastIndexOf("}");
        if (left == -1 || right == -1 || left > right) {
            XrLog.w(TAG, "augmentedData(no '{' neither '}'):" + augmentedString);
            return null;
        }
        // For example, ab{"xr":{"render_cost":5}}cd yields {"xr":{"render_cost":5}}.
        String jsonString = augmentedString.substring(left, right + 1);
        try {
            SEIData seiData = GsonUtils.getGson().fromJson(jsonString, SEIData.class);
            if (seiData == null) { // format unexpected
                return null;
            }
            if (seiData.xr == null) {
                return null;
            }
            return seiData.xr;
        } catch (JsonSyntaxException error) {
            XrLog.e(TAG, "parse:" + jsonString + " failed:" + error.getMessage()
                    + " cause:" + error.getCause());
        }
        return null;
    }

    public static AugmentedData getAugmentedData(VideoFrame videoFrame) {
        if (videoFrame == null) {
            return null;
        }
        ByteBuffer[] augmentedDataArray = videoFrame.getAugmentedData();
        if (augmentedDataArray == null) {
            XrLog.w(TAG, "No Augmented data with Video frame!!");
            return null;
        }
        // The first buffer that parses to a non-null xr object wins, and later buffers are not
        // read.
        for (ByteBuffer augmentedBuffer : augmentedDataArray) {
            AugmentedData augmentedData = parseAugmentedData(augmentedBuffer);
            if (augmentedData != null) {
                return augmentedData;
            }
        }
        return null;
    }
}

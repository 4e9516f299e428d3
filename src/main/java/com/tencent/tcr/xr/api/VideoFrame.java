/*
 * Wraps one SDK video frame together with the head pose, the left and right fields of view, and
 * the latency and cost figures that arrive with it. Most getters return values fixed at
 * construction. The two time-cost getters at the end read the wrapped frame directly. The texture
 * is produced lazily through RenderPipeLineMgr on the first updateTexture(), getWidth() or
 * getHeight() call and is reused after that. retain() and release() pass straight through to the
 * wrapped frame.
 */
package com.tencent.tcr.xr.api;

import android.util.Log;

import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.hide.graphics.RenderPipeLineMgr;
import com.tencent.tcr.xr.hide.graphics.Texture;
import com.tencent.tcr.xr.hide.utils.XrLog;

public class VideoFrame {
    private static final String TAG = "VideoFrame";
    private final com.tencent.tcr.sdk.api.VideoFrame mVideoFrame;
    private final Pose mPose;
    private final Object associateData;
    private final Fov mLeftFov;
    private final Fov mRightFov;
    private final long mLatencyMs;
    private final long mRenderCostMs;
    private final long mCaptureCostMs;
    /**
     * Null until a render succeeds; a failed render leaves it null, so a later call tries again.
     */
    private Texture mTexture;

    /**
     * The latency is stored unchanged. The two cost arguments are in microseconds
     * and are truncated to whole milliseconds, so 1999 us becomes 1 ms.
     */
    VideoFrame(com.tencent.tcr.sdk.api.VideoFrame videoFrame, Pose pose, Object associateData, Fov leftFov, Fov rightFov, long latencyMs, long renderCostUs, long captureCostUs) {
        mVideoFrame = videoFrame;
        mPose = pose;
        this.associateData = associateData;
        mLeftFov = leftFov;
        mRightFov = rightFov;
        mLatencyMs = latencyMs;
        mRenderCostMs = renderCostUs / 1000;
        mCaptureCostMs = captureCostUs / 1000;
    }

    public long getRenderCostMs() {
        return mRenderCostMs;
    }

    public long getCaptureCostMs() {
        return mCaptureCostMs;
    }

    /**
     * Only forwards to the wrapped SDK frame; this wrapper keeps no count of its own.
     */
    public void retain() {
        mVideoFrame.retain();
    }

    public void release() {
        mVideoFrame.release();
    }

    /**
     * Renders only until one attempt succeeds and then returns the cached texture id; when
     * rendering throws it logs and returns -1.
     */
    public long updateTexture() {
        if (null == mTexture) {
            try {
                mTexture = RenderPipeLineMgr.getInstance().renderFrameToTexture(mVideoFrame);
            } catch (Exception e) {
                XrLog.e(TAG, "updateTexture() Exception:" + e + " Cause:" + e.getCause());
                XrLog.e(TAG, "updateTexture() ex trace:" + Log.getStackTraceString(e));
                return -1;
            }
        }
        return mTexture.getTextureId();
    }

    /**
     * Makes sure the texture exists before its size is read; -1 when rendering failed, as in
     * updateTexture().
     */
    public long getWidth() {
        updateTexture();
        return mTexture == null ? -1 : mTexture.getWidth();
    }

    public long getHeight() {
        updateTexture();
        return mTexture == null ? -1 : mTexture.getHeight();
    }

    public Pose getPose() {
        return mPose;
    }

    public Object getAssociateData() {
        return associateData;
    }

    public Fov getLeftFov() {
        return mLeftFov;
    }

    public Fov getRightFov() {
        return mRightFov;
    }

    public long getLatency() {
        return mLatencyMs;
    }

    /**
     * Read from the wrapped frame on each call instead of being captured at construction.
     */
    public long getRenderWaitTimeCostMs() {
        return mVideoFrame.getRenderWaitTimeCostMs();
    }

    public long getDecodeTimeCostMs() {
        return mVideoFrame.getDecodeTimeCostMs();
    }
}

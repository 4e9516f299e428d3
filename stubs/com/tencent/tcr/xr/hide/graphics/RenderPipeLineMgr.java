// Stand-in for the XR GPU render pipeline (foveated-rendering decoding and super-resolution
// filtering are not rebuilt in this project): it keeps one RGBA texture of the output size and
// hands it out for each frame, doing no pixel work.
package com.tencent.tcr.xr.hide.graphics;

import android.opengl.GLES20;

import com.tencent.tcr.sdk.api.VideoFrame;
import com.tencent.tcr.xr.hide.utils.XrLog;

/**
 * The output is width x height, times srRatio while super resolution is on (it is on after
 * init()).
 */
public class RenderPipeLineMgr {
    private static final String TAG = "RenderPipeLineMgr";
    private boolean mEnableFFR;
    private float mSrRatio = 1.0f;
    private int mWidth;
    private int mHeight;
    private boolean mSrEnabled;
    private Texture mTexture;

    private static class Holder {
        private static final RenderPipeLineMgr sINSTANCE = new RenderPipeLineMgr();
    }

    private RenderPipeLineMgr() {
    }

    public static RenderPipeLineMgr getInstance() {
        return Holder.sINSTANCE;
    }

    public synchronized void init(boolean enableFFR, float srRatio, int width, int height) {
        XrLog.i(TAG, "init() enableFFR=" + enableFFR + " srRatio=" + srRatio + " size=" + width + "x" + height);
        mEnableFFR = enableFFR;
        mSrRatio = srRatio;
        mWidth = width;
        mHeight = height;
        mSrEnabled = true;
    }

    public synchronized void toggleSR() {
        mSrEnabled = !mSrEnabled;
        XrLog.i(TAG, "toggleSR() srEnabled=" + mSrEnabled);
    }

    /**
     * Returns the kept texture, made anew when the output size has changed.
     */
    public synchronized Texture renderFrameToTexture(VideoFrame frame) {
        float ratio = mSrEnabled ? mSrRatio : 1.0f;
        int width = (int) (mWidth * ratio);
        int height = (int) (mHeight * ratio);
        if (mTexture == null || mTexture.getWidth() != width || mTexture.getHeight() != height) {
            deleteTexture();
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            mTexture = new Texture(ids[0], width, height);
            XrLog.i(TAG, "texture " + ids[0] + " " + width + "x" + height + " ffr=" + mEnableFFR);
        }
        return mTexture;
    }

    public synchronized void release() {
        deleteTexture();
    }

    private void deleteTexture() {
        if (mTexture != null) {
            GLES20.glDeleteTextures(1, new int[]{mTexture.getTextureId()}, 0);
            mTexture = null;
        }
    }
}

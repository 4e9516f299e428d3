// Stand-in for the XR render pipeline's texture (the GPU render pipeline is not rebuilt in this
// project).
package com.tencent.tcr.xr.hide.graphics;

/**
 * A GL texture id with its size.
 */
public class Texture {
    private final int mTextureId;
    private final int mWidth;
    private final int mHeight;

    public Texture(int textureId, int width, int height) {
        mTextureId = textureId;
        mWidth = width;
        mHeight = height;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

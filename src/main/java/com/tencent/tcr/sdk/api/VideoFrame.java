/*
 * TcrSessionImpl wraps each link frame into one of these for the VideoSink. A frame's buffer is
 * either a TextureBuffer, which names a GL texture of OES or RGB type with its transform matrix,
 * or an I420Buffer holding planes in memory.
 */
package com.tencent.tcr.sdk.api;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * A decoded video frame of the session, with the augmented (SEI) data that came with it.
 */
public interface VideoFrame {
    ByteBuffer[] getAugmentedData();

    Buffer getBuffer();

    long getDecodeTimeCostMs();

    int getHeight();

    long getRenderWaitTimeCostMs();

    int getRotation();

    long getTimestampNs();

    int getWidth();

    void release();

    void retain();

    interface Buffer {
        void retain();

        void release();

        I420Buffer toI420();
    }

    interface TextureBuffer extends Buffer {
        enum Type {OES, RGB}

        Matrix getTransformMatrix();

        int getTextureID();

        Type getType();
    }

    /**
     * I420 has a full-size Y plane and U and V planes at half width and half height.
     */
    interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }
}

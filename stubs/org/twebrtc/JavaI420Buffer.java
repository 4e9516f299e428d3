// Stand-in for the WebRTC library's heap I420 buffer (the library is not part of this project).
package org.twebrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An I420 picture in three direct byte buffers, Y at full size and U, V at half width and height.
 * It starts with one reference; the last release() frees the planes.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final int strideUV;
    private ByteBuffer dataY;
    private ByteBuffer dataU;
    private ByteBuffer dataV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideUV = (width + 1) / 2;
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
        dataV = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Returns the plane itself, so a put() moves its position for every later reader, unlike
     * WebRTC's JavaI420Buffer, which hands out a slice.
     */
    @Override
    public ByteBuffer getDataY() {
        return dataY;
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU;
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV;
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // There is no check for a release below zero, which WebRTC's version rejects with an
        // exception.
        if (refCount.decrementAndGet() == 0) {
            dataY = null;
            dataU = null;
            dataV = null;
        }
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }
}

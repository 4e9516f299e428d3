// Stand-in for the WebRTC library's VideoFrame (the library is not part of this project): the
// members this project calls, with real reference counting.
package org.twebrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A decoded frame: a buffer, its rotation and time, the augmented (SEI) data that came with it and
 * the time spent decoding it and waiting to render it. It starts with one reference; the last
 * release() releases the buffer.
 */
public class VideoFrame {

    public interface Buffer {
        int getWidth();

        int getHeight();

        void retain();

        void release();

        I420Buffer toI420();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {OES, RGB}

        Type getType();

        int getTextureId();

        Matrix getTransformMatrix();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private final ByteBuffer[] augmentedData;
    private final long decodeTimeCostMs;
    private final long renderWaitTimeCostMs;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public VideoFrame(Buffer buffer, int rotation, long timestampNs, ByteBuffer[] augmentedData,
                      long decodeTimeCostMs, long renderWaitTimeCostMs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.augmentedData = augmentedData;
        this.decodeTimeCostMs = decodeTimeCostMs;
        this.renderWaitTimeCostMs = renderWaitTimeCostMs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public ByteBuffer[] getAugmentedData() {
        return augmentedData;
    }

    public long getDecodeTimeCostMs() {
        return decodeTimeCostMs;
    }

    public long getRenderWaitTimeCostMs() {
        return renderWaitTimeCostMs;
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        int count = refCount.decrementAndGet();
        if (count < 0) {
            throw new IllegalStateException("VideoFrame released more often than retained");
        }
        if (count == 0) {
            buffer.release();
        }
    }
}

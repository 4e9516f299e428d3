/*
 * Adapts a WebRTC `org.twebrtc.VideoFrame` to the SDK's `VideoFrame` interface so callers only see
 * SDK types. The constructor picks a buffer wrapper once, based on the underlying buffer's runtime
 * type. Texture buffers get a `TextureBufferWrapper`, and any other buffer is treated as an I420
 * buffer. Most getters forward to the wrapped frame. Reference counting passes straight through:
 * `retain` and `release` on the wrapper or its buffers act on the underlying WebRTC objects.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.graphics.Matrix;

import com.tencent.tcr.sdk.api.VideoFrame;

import java.nio.ByteBuffer;

public class WrappedVideoFrame implements VideoFrame {


    /**
     * Shares its reference count with this wrapper, so a `retain` or `release` here changes the
     * frame's lifetime.
     */
    public final org.twebrtc.VideoFrame frame;
    public final Buffer buffer;

    public WrappedVideoFrame(org.twebrtc.VideoFrame frame) {
        this.frame = frame;
        // Decided once at construction. A buffer that is not a `TextureBuffer` is cast to
        // `I420Buffer`, so only these two kinds are handled.
        this.buffer = (frame.getBuffer() instanceof org.twebrtc.VideoFrame.TextureBuffer)
                ? new TextureBufferWrapper((org.twebrtc.VideoFrame.TextureBuffer) frame.getBuffer())
                : new I420BufferWrapper((org.twebrtc.VideoFrame.I420Buffer) frame.getBuffer());
    }

    @Override
    public ByteBuffer[] getAugmentedData() {
        return frame.getAugmentedData();
    }

    @Override
    public Buffer getBuffer() {

        return buffer;
    }

    @Override
    public long getDecodeTimeCostMs()
    {
        return frame.getDecodeTimeCostMs();
    }

    @Override
    public int getHeight() {
        // Read from the wrapped frame's own buffer on each call, not from the `buffer` field.
        return frame.getBuffer().getHeight();
    }

    @Override
    public long getRenderWaitTimeCostMs()
    {
        return frame.getRenderWaitTimeCostMs();
    }

    @Override
    public int getRotation() {
        return frame.getRotation();
    }

    @Override
    public long getTimestampNs() {
        return frame.getTimestampNs();
    }

    @Override
    public int getWidth() {
        return frame.getBuffer().getWidth();
    }

    @Override
    public void release() {
        frame.release();
    }

    @Override
    public void retain() {
        frame.retain();
    }

    /**
     * Inner (non-static) class, so each instance is tied to an enclosing `WrappedVideoFrame`.
     */
    public class TextureBufferWrapper implements TextureBuffer {


        public final org.twebrtc.VideoFrame.TextureBuffer textureBuffer;


        public TextureBufferWrapper(org.twebrtc.VideoFrame.TextureBuffer textureBuffer) {
            this.textureBuffer = textureBuffer;
        }

        @Override
        public Matrix getTransformMatrix() {
            return textureBuffer.getTransformMatrix();
        }

        @Override
        public int getTextureID() {
            return textureBuffer.getTextureId();
        }

        @Override
        public Type getType() {
            // Only `OES` maps to `Type.OES`. Every other underlying texture type is reported as
            // `RGB`.
            return (textureBuffer.getType() == org.twebrtc.VideoFrame.TextureBuffer.Type.OES) ? Type.OES : Type.RGB;
        }

        @Override
        public void release() {
            textureBuffer.release();
        }

        @Override
        public void retain() {
            textureBuffer.retain();
        }

        @Override
        public VideoFrame.I420Buffer toI420() {
            // Converts through the WebRTC texture buffer and wraps the result in a new
            // `I420BufferWrapper`. Its lifetime follows the underlying converted buffer's
            // `retain`/`release`.
            return new I420BufferWrapper(textureBuffer.toI420());
        }
    }

    /**
     * Forwards plane data, strides and reference counting to the wrapped WebRTC I420 buffer.
     */
    public class I420BufferWrapper implements VideoFrame.I420Buffer {

        public final org.twebrtc.VideoFrame.I420Buffer i420Buffer;

        public I420BufferWrapper(org.twebrtc.VideoFrame.I420Buffer i420Buffer) {
            this.i420Buffer = i420Buffer;
        }

        @Override
        public ByteBuffer getDataU() {
            return i420Buffer.getDataU();
        }

        @Override
        public ByteBuffer getDataV() {
            return i420Buffer.getDataV();
        }

        @Override
        public ByteBuffer getDataY() {
            return i420Buffer.getDataY();
        }

        @Override
        public int getStrideU() {
            return i420Buffer.getStrideU();
        }

        @Override
        public int getStrideV() {
            return i420Buffer.getStrideV();
        }

        @Override
        public int getStrideY() {
            return i420Buffer.getStrideY();
        }

        @Override
        public void release() {
            i420Buffer.release();
        }

        @Override
        public void retain() {
            i420Buffer.retain();
        }

        @Override
        public VideoFrame.I420Buffer toI420() {
            // The buffer is already I420, so it returns itself with no conversion, retained once
            // for the caller's release.
            retain();
            return this;
        }
    }
}

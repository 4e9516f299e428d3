/*
 * TcrSessionImpl.setVideoSink wraps this sink and counts each frame before handing it on.
 */
package com.tencent.tcr.sdk.api;

/**
 * Receives the session's decoded video frames.
 */
public interface VideoSink {
    void onFrame(VideoFrame videoFrame);
}

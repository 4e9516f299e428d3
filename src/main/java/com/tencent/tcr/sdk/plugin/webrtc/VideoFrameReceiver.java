/*
 * Declares a single-method callback that is handed raw org.twebrtc frames.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.VideoFrame;

/**
 * Gets each WebRTC frame after the external sink has had it.
 */
public interface VideoFrameReceiver {
    void onFrame(VideoFrame videoFrame);
}

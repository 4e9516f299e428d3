/*
 * Fans each incoming WebRTC frame out to up to two sinks: the external `VideoSink` first, then the
 * `VideoFrameReceiver`. Either sink may be null and is then skipped.
 */
package com.tencent.tcr.sdk.plugin.manager;

import com.tencent.tcr.sdk.plugin.webrtc.VideoFrameReceiver;

import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

public class VideoSinkDispatcher implements VideoSink {

    public volatile VideoSink externalSink;
    public volatile VideoFrameReceiver frameSink;

    public VideoSinkDispatcher() {
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Each volatile field is read once into a local, so a concurrent change to null cannot
        // slip between the check and the call.
        VideoSink vSink = externalSink;
        if (vSink != null) {
            vSink.onFrame(videoFrame);
        }

        VideoFrameReceiver fSink = frameSink;
        if (fSink != null) {
            fSink.onFrame(videoFrame);
        }
    }
}

// Stand-in for the WebRTC library's VideoSink (the library is not part of this project).
package org.twebrtc;

/**
 * Receives the frames of a video track.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}

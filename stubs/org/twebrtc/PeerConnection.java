// Stand-in for the WebRTC link to the cloud renderer (the WebRTC library and the cloud renderer are
// not part of this project). The far end is simulated in this process: it logs each message it
// gets and answers each head pose with one small rendered I420 frame.
package org.twebrtc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One link. Its state changes and its frames reach the observer and the video sink on the link's
 * own thread.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    /**
     * Tag of the simulated far end's log lines.
     */
    public static final String FAR_END_TAG = "FarEnd";
    private static final int FRAME_WIDTH = 32;
    private static final int FRAME_HEIGHT = 16;

    /**
     * Only three states here; WebRTC's PeerConnectionState also has NEW, CONNECTING and FAILED.
     */
    public enum PeerConnectionState {CONNECTED, DISCONNECTED, CLOSED}

    public interface Observer {
        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private final VideoSink videoSink;
    private final boolean lowLatencyRendering;
    private final ExecutorService linkThread = Executors.newSingleThreadExecutor();
    private volatile PeerConnectionState state;
    private volatile boolean videoEnabled = true;

    public PeerConnection(Observer observer, VideoSink videoSink, boolean lowLatencyRendering) {
        this.observer = observer;
        this.videoSink = videoSink;
        this.lowLatencyRendering = lowLatencyRendering;
    }

    /**
     * The local description: video received, data channels, and whether low-latency rendering is
     * asked for.
     */
    public String createOffer() {
        // Returns the offer at once as a string, whereas WebRTC's createOffer delivers it later to
        // an SdpObserver.
        return "v=0\r\n"
                + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=recvonly\r\n"
                + "a=x-low-latency-rendering:" + (lowLatencyRendering ? 1 : 0) + "\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n";
    }

    /**
     * Takes the far end's answer; the link then connects.
     */
    public void setRemoteDescription(final String sdp) {
        runOnLink(new Runnable() {
            @Override
            public void run() {
                // Any answer connects at once, even text that is not SDP such as "v=0 answer",
                // whereas WebRTC's setRemoteDescription parses the description and reports a
                // failure for invalid SDP.
                Log.i(TAG, "remote description:" + sdp.length() + " chars");
                changeState(PeerConnectionState.CONNECTED);
            }
        });
    }

    /**
     * Sends data on the data channel labelled label; false unless connected.
     */
    public boolean send(final String label, final String data) {
        if (state != PeerConnectionState.CONNECTED) {
            Log.w(TAG, "send() not connected, state=" + state);
            return false;
        }
        runOnLink(new Runnable() {
            @Override
            public void run() {
                farEndReceive(label, data);
            }
        });
        return true;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void close() {
        runOnLink(new Runnable() {
            @Override
            public void run() {
                changeState(PeerConnectionState.CLOSED);
                linkThread.shutdown();
            }
        });
    }

    private void runOnLink(Runnable runnable) {
        if (!linkThread.isShutdown()) {
            linkThread.execute(runnable);
        }
    }

    private void changeState(PeerConnectionState newState) {
        if (state == newState || state == PeerConnectionState.CLOSED) {
            return;
        }
        state = newState;
        observer.onConnectionChange(newState);
    }

    private void farEndReceive(String label, String data) {
        Log.i(FAR_END_TAG, "received " + label + ":" + data);
        long displayTime;
        try {
            JSONObject message = new JSONObject(data);
            if (!"xr_hmd_pose".equals(message.optString("type"))) {
                return;
            }
            displayTime = message.getLong("display_time");
        } catch (JSONException e) {
            Log.w(FAR_END_TAG, "not a JSON message:" + e.getMessage());
            return;
        }
        if (!videoEnabled || state != PeerConnectionState.CONNECTED) {
            return;
        }
        // Renders a picture whose brightness follows the pose time, then captures it into the
        // frame's buffer; both steps are timed for the frame's augmented data.
        long renderStart = System.nanoTime();
        byte[] picture = new byte[FRAME_WIDTH * FRAME_HEIGHT];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) ((displayTime + i) & 0xff);
        }
        long captureStart = System.nanoTime();
        JavaI420Buffer buffer = JavaI420Buffer.allocate(FRAME_WIDTH, FRAME_HEIGHT);
        buffer.getDataY().put(picture);
        ((java.nio.Buffer) buffer.getDataY()).rewind();
        long captureEnd = System.nanoTime();
        String sei = "{\"xr\":{\"display_time\":" + displayTime
                + ",\"render_cost\":" + (captureStart - renderStart) / 1000
                + ",\"capture_cost\":" + (captureEnd - captureStart) / 1000 + "}}";
        ByteBuffer augmentedData = ByteBuffer.wrap(sei.getBytes(Charset.forName("UTF-8")));
        VideoFrame frame = new VideoFrame(buffer, 0, captureEnd, new ByteBuffer[]{augmentedData}, 0, 0);
        videoSink.onFrame(frame);
        frame.release();
    }
}

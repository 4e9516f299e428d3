/*
 * Drives one session end to end inside Robolectric: run() sets up the XR SDK with this object as
 * its observer, then waits on latches that onEvent counts down as events arrive. When STATE_INITED
 * brings the client session, onEvent acts as the business server through answer() and passes the
 * result to start(). After three frames, run() sends a right-trigger click, calls toggleSR, waits
 * for one more frame, stops the SDK and waits for STATE_CLOSED. Each wait gives up after 10
 * seconds rather than blocking forever.
 */
package com.tencent.tcr.xr.example;

import android.util.Base64;

import com.tencent.tcr.xr.NativeInputJsonParser;
import com.tencent.tcr.xr.Util;
import com.tencent.tcr.xr.api.TcrXrConfig;
import com.tencent.tcr.xr.api.TcrXrObserver;
import com.tencent.tcr.xr.api.TcrXrSdk;
import com.tencent.tcr.xr.api.VideoFrame;
import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.api.bean.math.Quaternion4f;
import com.tencent.tcr.xr.api.bean.math.Vector3f;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One short run of an XR app and its business server, hosted by Robolectric:
 * {@code mvn -q -Pexample test}. It prints what happens; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class XrExample implements TcrXrObserver {
    /**
     * Client and server sessions in answer() are Base64 of JSON in this charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final TcrXrSdk sdk = TcrXrSdk.getInstance();
    /**
     * Counted down by the first three frames seen before toggleSR; run() waits on it before
     * sending input.
     */
    private final CountDownLatch firstFrames = new CountDownLatch(3);
    /**
     * Counted down once, by the first frame seen after toggled is set.
     */
    private final CountDownLatch frameAfterToggle = new CountDownLatch(1);
    private final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Written on the test thread and read in onEvent, so volatile makes the write visible to
     * whichever thread delivers frames.
     */
    private volatile boolean toggled;
    /**
     * Counts REQUEST_VR_INFO events; each pose sent moves with it.
     */
    private int poseIndex;

    @Test
    public void run() throws Exception {
        sdk.initBasic(RuntimeEnvironment.getApplication());
        EyeInfo eyeInfo = new EyeInfo();
        // The same 0.063 ipd set here is sent again with every VrInfo.
        eyeInfo.leftFov = new Fov(-0.8f, 0.75f, 0.8f, -0.85f);
        eyeInfo.rightFov = new Fov(-0.75f, 0.8f, 0.8f, -0.85f);
        eyeInfo.ipd = 0.063f;
        // The builder's first argument is this object, so every event of the run reaches onEvent.
        TcrXrConfig config = TcrXrConfig.builder(this, Util.getProfilePathFromBrand("pico"), eyeInfo)
                .hmdRecommendedResolution(1832, 1920)
                .enableWideFov(true)
                .srRatio(1.5f)
                .build();
        sdk.init(config);

        firstFrames.await(10, TimeUnit.SECONDS);
        // One JSON array of controller entries, parsed into the SDK's input form before sending.
        String input = "[{\"path\":\"/trigger/click\",\"part\":\"right\",\"bool_value\":true}]";
        sdk.sendControllerEvent(NativeInputJsonParser.getInstance().parse(input));
        System.out.println("controller input sent: " + input);
        sdk.toggleSR();
        // Set only after toggleSR returns, so frames delivered during that call still count toward
        // firstFrames.
        toggled = true;
        frameAfterToggle.await(10, TimeUnit.SECONDS);
        sdk.stop();
        closed.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onEvent(Event event, Object obj) {
        switch (event) {
            case STATE_INITED:
                // The event data is the client session string; only its length is printed.
                System.out.println("STATE_INITED, client session of " + ((String) obj).length() + " chars");
                // start() gets the server session built locally by answer(); a malformed client
                // session throws from here instead.
                boolean started = sdk.start(answer((String) obj));
                System.out.println("start() -> " + started);
                break;
            case STATE_CLOSED:
                System.out.println(event);
                closed.countDown();
                break;
            case REQUEST_VR_INFO:
                int index = poseIndex++;
                // Example: the fourth request has index 3, giving position (0.003, 1.6, 0) and
                // rotation (0, 0.03, 0, 1).
                Pose pose = new Pose(new Vector3f(0.001f * index, 1.6f, 0), new Quaternion4f(0, 0.01f * index, 0, 1));
                sdk.sendVrInfo(new VrInfo(pose, 0.063f, index));
                break;
            case ON_FRAME:
                VideoFrame frame = (VideoFrame) obj;
                // The post-toggle case is tested first, so once toggled is set the next frame goes
                // to frameAfterToggle even if firstFrames has not reached zero; later frames fall
                // to the else branch or are ignored.
                if (toggled && frameAfterToggle.getCount() > 0) {
                    frame.updateTexture();
                    System.out.println("after toggleSR: texture " + frame.getWidth() + "x" + frame.getHeight());
                    frameAfterToggle.countDown();
                } else if (firstFrames.getCount() > 0) {
                    // updateTexture returns the texture id that is printed with the frame's size.
                    long textureId = frame.updateTexture();
                    System.out.println("ON_FRAME pose=" + frame.getPose() + " data=" + frame.getAssociateData()
                            + " latency=" + frame.getLatency() + "ms remote left FOV=" + frame.getLeftFov()
                            + " texture " + textureId + " " + frame.getWidth() + "x" + frame.getHeight());
                    firstFrames.countDown();
                }
                break;
            default:
                System.out.println(event);
        }
    }

    /**
     * The business server's part: answers a client session with a server session.
     */
    private static String answer(String clientSession) {
        try {
            // The client session is decoded from Base64, read as UTF-8 and parsed; only its
            // xrInitInfo object is used.
            JSONObject client = new JSONObject(new String(Base64.decode(clientSession, Base64.NO_WRAP), UTF_8));
            JSONObject info = client.getJSONObject("xrInitInfo");
            int width = info.getInt("expect_width");
            // The height keeps the base aspect ratio at the expected width, with integer division:
            // expect_width 2000 and base 1920x1080 give 2000 * 1080 / 1920 = 1125.
            int height = width * info.getInt("base_height") / info.getInt("base_width");
            JSONObject xrConfig = new JSONObject().put("target_width", width).put("target_height", height);
            JSONObject server = new JSONObject()
                    .put("code", 0)
                    .put("sdp", "v=0\r\ns=answer\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n")
                    .put("request_id", "example-request")
                    .put("metric_key", "example-metric-key")
                    .put("xr_config", xrConfig);
            // Encoded the same way the client session was decoded: UTF-8 JSON, Base64 without line
            // breaks.
            return Base64.encodeToString(server.toString().getBytes(UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            // Bad Base64, bad JSON or missing keys all end here, thrown out of onEvent while it
            // handles STATE_INITED.
            throw new IllegalStateException("bad client session", e);
        }
    }
}

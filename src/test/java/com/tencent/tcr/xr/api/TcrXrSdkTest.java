/*
 * Runs the XR SDK singleton end to end under Robolectric. init() builds a client session, start()
 * takes a base64 server answer, and the stub PeerConnection answers each head pose from sendVrInfo
 * with a frame that comes back through the observer. The observer sorts events three ways:
 * REQUEST_VR_INFO only bumps a counter, ON_FRAME frames go to their own queue, and every other
 * event goes to the states queue, where STATE_INITED also keeps its client session string. What
 * the far end received is read back from Robolectric's log under PeerConnection.FAR_END_TAG. Stats
 * reports are read from a RecordingNetwork put into TcrReporter. Every test drives the same
 * singleton, so tearDown stops it and waits for STATE_CLOSED before the next test starts.
 */
package com.tencent.tcr.xr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.util.Base64;

import com.google.gson.JsonParseException;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.hide.utils.ReflectUtils;
import com.tencent.tcr.sdk.plugin.impl.WrappedVideoFrame;
import com.tencent.tcr.sdk.plugin.manager.RecordingNetwork;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.xr.NativeInputJsonParser;
import com.tencent.tcr.xr.NativeXrFrameStat;
import com.tencent.tcr.xr.StatUtil;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.BoolInput;
import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.api.bean.FloatInput;
import com.tencent.tcr.xr.api.bean.PoseInput;
import com.tencent.tcr.xr.api.bean.Vector2Input;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.api.bean.math.Quaternion4f;
import com.tencent.tcr.xr.api.bean.math.Vector3f;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.twebrtc.JavaI420Buffer;
import org.twebrtc.PeerConnection;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives TcrXrSdk as an XR app does, down to the stand-in link and its simulated far end.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrXrSdkTest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final TcrXrSdk sdk = TcrXrSdk.getInstance();
    private final BlockingQueue<TcrXrObserver.Event> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
    private final AtomicInteger vrInfoRequests = new AtomicInteger();
    private final RecordingNetwork network = new RecordingNetwork();
    /**
     * Written from the observer and read by the test thread, hence volatile. It is still null in
     * tearDown when this test never got STATE_INITED, because JUnit makes a new test instance for
     * each test.
     */
    private volatile String clientSession;
    private final TcrXrObserver observer = new TcrXrObserver() {
        @Override
        public void onEvent(Event event, Object obj) {
            if (event == Event.REQUEST_VR_INFO) {
                vrInfoRequests.incrementAndGet();
            } else if (event == Event.ON_FRAME) {
                frames.add((VideoFrame) obj);
            } else {
                if (event == Event.STATE_INITED) {
                    clientSession = (String) obj;
                }
                states.add(event);
            }
        }
    };

    @After
    public void tearDown() throws Exception {
        sdk.stop();
        // stop() runs even when the test never connected, but only a test that got STATE_INITED
        // waits for the close. The loop skips other leftover states and ends at STATE_CLOSED, or
        // after 5 s with no event, so a missing close cannot hang the teardown.
        if (clientSession != null) {
            TcrXrObserver.Event event;
            do {
                event = states.poll(5, TimeUnit.SECONDS);
            } while (event != null && event != TcrXrObserver.Event.STATE_CLOSED);
        }
    }

    private TcrXrConfig.Builder config() {
        // Both eyes get the same FOV of 0.8 rad on each side. The base width asserted later comes
        // from the recommended resolution set here: 3664 = 2 × 1832.
        EyeInfo eyeInfo = new EyeInfo();
        eyeInfo.leftFov = new Fov(-0.8f, 0.8f, 0.8f, -0.8f);
        eyeInfo.rightFov = new Fov(-0.8f, 0.8f, 0.8f, -0.8f);
        eyeInfo.ipd = 0.064f;
        return TcrXrConfig.builder(observer, "pico/neo3_controller", eyeInfo).hmdRecommendedResolution(1832, 1920);
    }

    /**
     * Runs initBasic, then points the reporter's request queue at the recording network, then
     * calls init, so reports from the session are captured. STATE_INITED must arrive within 5 s.
     * Its client session is base64 of UTF-8 JSON, which is decoded and returned.
     */
    private JSONObject init(TcrXrConfig config) throws Exception {
        sdk.initBasic(RuntimeEnvironment.getApplication());
        TcrReporter.ReporterHolder.INSTANCE.requestQueue = network.startQueue();
        sdk.init(config);
        assertEquals(TcrXrObserver.Event.STATE_INITED, states.poll(5, TimeUnit.SECONDS));
        return new JSONObject(new String(Base64.decode(clientSession, Base64.NO_WRAP), UTF_8));
    }

    /**
     * targetWidth becomes the answer's xr_config target_width; the target height is always 1920.
     */
    private void connect(TcrXrConfig config, int targetWidth) throws Exception {
        init(config);
        assertTrue(sdk.start(serverSession(0, "v=0 answer", targetWidth)));
        assertEquals(TcrXrObserver.Event.STATE_CONNECTED, states.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The business server's answer.
     */
    private static String serverSession(int code, String sdp, int targetWidth) throws Exception {
        // start() accepts only code 0 with a non-empty sdp, as configAndSessionRules checks.
        // request_id and metric_key come back in the stats report and its signature. target_width
        // and target_height set the frame size.
        JSONObject session = new JSONObject().put("code", code).put("sdp", sdp)
                .put("request_id", "req-1").put("metric_key", "key-1")
                .put("xr_config", new JSONObject().put("target_width", targetWidth).put("target_height", 1920));
        return Base64.encodeToString(session.toString().getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * Sets mHasInitBasic back to false on the singleton, which earlier tests have already
     * initialised, so the SDK acts as if initBasic had never run. The assert checks that the
     * reflective write succeeded.
     */
    private void resetInitBasic() {
        assertTrue(ReflectUtils.setFieldValue(TcrXrSdk.class.getName(), "mHasInitBasic", sdk, false, 2,
                getClass().getClassLoader()));
    }

    /**
     * Identity orientation, with w = 1 in x, y, z, w order as sendsHeadPoseAndIpdChanges checks,
     * at height 1.6; x tells the poses apart.
     */
    private static Pose pose(float x) {
        return new Pose(new Vector3f(x, 1.6f, 0), new Quaternion4f(0, 0, 0, 1));
    }

    /**
     * What the simulated far end received of one message type.
     */
    private static List<String> farEnd(String type) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PeerConnection.FAR_END_TAG)) {
            // Matches the compact text "type":"<type>" inside the far end's "received label:data"
            // lines, so a message written with a space after the colon would not be found.
            if (item.msg.contains("\"type\":\"" + type + "\"")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * Polls every 5 ms for up to 5 s and returns what it has even when it is short of count, so
     * callers assert the size themselves.
     */
    private static List<String> waitFarEnd(String type, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (farEnd(type).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return farEnd(type);
    }

    /**
     * A 2 x 2 frame whose only augmented data is the given SEI text, the same shape as the far
     * end's frames, so onFrame can be fed SEI that no pose produced.
     */
    private static com.tencent.tcr.sdk.api.VideoFrame frameWithSei(String sei) {
        ByteBuffer[] augmentedData = {ByteBuffer.wrap(sei.getBytes(UTF_8))};
        return new WrappedVideoFrame(new org.twebrtc.VideoFrame(JavaI420Buffer.allocate(2, 2), 0, 0, augmentedData, 0, 0));
    }

    @Test
    public void startsSessionWithWideFovAndRequestsVrInfo() throws Exception {
        JSONObject client = init(config().enableWideFov(true).build());
        assertTrue(client.getString("sdp").startsWith("v=0"));
        JSONObject info = client.getJSONObject("xrInitInfo");
        assertEquals("pico/neo3_controller", info.getString("controller"));
        // 3664 is twice the recommended width of 1832. 4523 is what wide FOV asks on top of that,
        // and the same number is passed back as the server's target width.
        assertEquals(3664, info.getInt("base_width"));
        assertEquals(4523, info.getInt("expect_width"));
        JSONObject leftFov = info.getJSONObject("xr_eye_change").getJSONObject("fov").getJSONObject("left");
        // Wide FOV pushes the outer edges out by 6° = 6π/180 ≈ 0.1047 rad, so left goes from -0.8
        // to about -0.9047 and top from 0.8 to about 0.9047.
        assertEquals(-0.8 - 6 * Math.PI / 180, leftFov.getDouble("left"), 1e-4);
        assertEquals(0.8 + 6 * Math.PI / 180, leftFov.getDouble("top"), 1e-4);

        assertTrue(sdk.start(serverSession(0, "v=0 answer", 4523)));
        assertEquals(TcrXrObserver.Event.STATE_CONNECTED, states.poll(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 5000;
        // After connecting, the SDK keeps raising REQUEST_VR_INFO; at least five requests must
        // arrive within 5 s.
        while (vrInfoRequests.get() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(vrInfoRequests.get() >= 5);
    }

    @Test
    public void configAndSessionRules() throws Exception {
        // build() gives null for the controller vive/wand even with a recommended resolution, and
        // for oculus/touch_controller when no resolution is set.
        assertNull(TcrXrConfig.builder(observer, "vive/wand", config().build().eyeInfo)
                .hmdRecommendedResolution(1832, 1920).build());
        assertNull(TcrXrConfig.builder(observer, "oculus/touch_controller", config().build().eyeInfo).build());

        resetInitBasic();
        sdk.init(config().build());
        // With the initBasic flag cleared, init() raises no event and start() fails; the empty
        // queue after 100 ms confirms that no event came.
        assertFalse(sdk.start(serverSession(0, "v=0 answer", 4000)));
        assertNull(states.poll(100, TimeUnit.MILLISECONDS));

        JSONObject client = init(config().targetResolution(1000).build());
        // The requested target resolution is not used as is: 1000 becomes 992.
        assertEquals(992, client.getJSONObject("xrInitInfo").getInt("expect_width"));
        // start() returns false for text that is not base64, for a non-zero code and for an empty
        // sdp.
        assertFalse(sdk.start("not-base64!"));
        assertFalse(sdk.start(serverSession(1, "v=0 answer", 4000)));
        assertFalse(sdk.start(serverSession(0, "", 4000)));
    }

    @Test
    public void statusLineCarriesSessionStatsUntilClosed() throws Exception {
        assertTrue(ReflectUtils.setFieldValue(TcrXrSdk.class.getName(), "mStatsInfo", sdk, null, 2,
                getClass().getClassLoader()));
        connect(config().build(), 4000);
        // Groups 1 and 2 are the first and third numbers of FrameRate(...); group 3 is the first
        // number of Frames(...).
        Pattern pattern = Pattern.compile("stats:\\[.*FrameRate\\((\\d+),\\d+,(\\d+)\\) Frames\\((\\d+),");
        Matcher stats = null;
        long end = System.currentTimeMillis() + 5000;
        // Each pass sends a pose so frames keep flowing, then rescans the SDK's log. stats ends as
        // the last matching line found, and the loop gives up after 5 s.
        while (stats == null && System.currentTimeMillis() < end) {
            sdk.sendVrInfo(new VrInfo(pose(1), 0.064f, null));
            Thread.sleep(5);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TcrXrSdk")) {
                Matcher matcher = pattern.matcher(item.msg);
                stats = matcher.find() ? matcher : stats;
            }
        }
        assertNotNull(stats);
        assertTrue(Integer.parseInt(stats.group(1)) > 0 && Integer.parseInt(stats.group(2)) > 0);
        assertTrue(Long.parseLong(stats.group(3)) > 0);

        final BlockingQueue<TcrSession.Event> events = new LinkedBlockingQueue<>();
        // A plain TcrSession from TcrSdk is then started on the same kind of answer, and it must
        // report XR_CONFIG before STATE_CONNECTED.
        TcrSession session = TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder()
                .observer(new TcrSession.Observer() {
                    @Override
                    public void onEvent(TcrSession.Event event, Object data) {
                        events.add(event);
                    }
                }).build());
        assertEquals(TcrSession.Event.STATE_INITED, events.poll(5, TimeUnit.SECONDS));
        assertTrue(session.start(serverSession(0, "v=0 answer", 4000)));
        assertEquals(TcrSession.Event.XR_CONFIG, events.poll(5, TimeUnit.SECONDS));
        assertEquals(TcrSession.Event.STATE_CONNECTED, events.poll(5, TimeUnit.SECONDS));
        session.release();
        assertEquals(TcrSession.Event.STATE_CLOSED, events.poll(5, TimeUnit.SECONDS));
        // After STATE_CLOSED the session must stay silent for a further 1.1 s, not only at the
        // moment of release().
        assertNull(events.poll(1100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sendsHeadPoseAndIpdChanges() throws Exception {
        connect(config().build(), 4000);
        // Three poses give three xr_hmd_pose messages but only two xr_eye_change messages. 0.070
        // differs from the configured 0.064 and is sent, 0.0705 is only 0.0005 from it and is not,
        // and 0.080 is sent.
        sdk.sendVrInfo(new VrInfo(pose(1), 0.070f, null));
        sdk.sendVrInfo(new VrInfo(pose(2), 0.0705f, null));
        sdk.sendVrInfo(new VrInfo(pose(3), 0.080f, null));

        List<String> poses = waitFarEnd("xr_hmd_pose", 3);
        assertEquals(3, poses.size());
        // The far end logs "received label:data", so the JSON starts at the first brace.
        JSONObject first = new JSONObject(poses.get(0).substring(poses.get(0).indexOf('{')));
        assertEquals(1.0, first.getJSONObject("position").getDouble("x"), 0);
        assertEquals(1.0, first.getJSONObject("orientation").getDouble("w"), 0);
        assertTrue(first.getLong("display_time") > 0);
        List<String> eyeChanges = farEnd("xr_eye_change");
        assertEquals(2, eyeChanges.size());
        JSONObject eyeChange = new JSONObject(eyeChanges.get(1).substring(eyeChanges.get(1).indexOf('{')));
        assertEquals(0.08, eyeChange.getDouble("ipd"), 1e-6);
    }

    @Test
    public void framesCarryTheirPoseRemoteFovAndTexture() throws Exception {
        // srRatio 1.5 with a target of 4523 x 1920 gives (int)(4523 × 1.5) = 6784 and 1920 × 1.5 =
        // 2880. This is the size RenderPipeLineMgr computes, since super resolution is on after
        // init.
        connect(config().srRatio(1.5f).build(), 4523);
        Pose pose = pose(7);
        sdk.sendVrInfo(new VrInfo(pose, 0.064f, "frame-7"));

        VideoFrame frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // The frame carries back the very pose and associate data that were sent with it.
        assertEquals(pose, frame.getPose());
        assertEquals("frame-7", frame.getAssociateData());
        // The remote FOV is the configured -0.8 scaled by 4523/4000, which is about -0.9046.
        assertEquals(-0.8f * 4523 / 4000, frame.getLeftFov().getLeft(), 1e-4);
        assertTrue(frame.getLatency() >= 0 && frame.getLatency() < 5000);
        // retain() before updateTexture() and release() after it keep the frame referenced while
        // its texture is made. updateTexture() returns a texture id above 0.
        frame.retain();
        assertTrue(frame.updateTexture() > 0);
        assertEquals(6784, frame.getWidth());
        assertEquals(2880, frame.getHeight());
        frame.release();
    }

    @Test
    public void framesWithoutMatchingPoseAreDroppedUntilFirstMatchThenGetLatestPose() throws Exception {
        connect(config().build(), 4000);
        // These three SEI payloads arrive before any pose was sent: one has no xr object, one has
        // text before the JSON, and one has display_time 42. Before the first match all of them
        // are dropped.
        sdk.onFrame(frameWithSei("{\"other\":{}}"));
        sdk.onFrame(frameWithSei("xx{\"xr\":{\"display_time\":0}}"));
        sdk.onFrame(frameWithSei("{\"xr\":{\"display_time\":42}}"));
        assertNull(frames.poll());

        // The live map of sent poses, read by reflection so its size and iteration order can be
        // watched.
        @SuppressWarnings("unchecked")
        Map<Long, Object> sentPoses = (Map<Long, Object>) ReflectUtils.getFieldValue(TcrXrSdk.class,
                "mPoseDataMap", sdk, 2);
        int sent = 0;
        // Ten poses 5 ms apart each get their own frame from the far end. Afterwards only one
        // entry is left in the map.
        for (; sent < 10; sent++) {
            sdk.sendVrInfo(new VrInfo(pose(sent), 0.064f, sent));
            Thread.sleep(5);
        }
        for (int i = 0; i < sent; i++) {
            assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(1, sentPoses.size());

        // Paused, no frame matches, so poses stay: ten 5 ms apart, and more while the map's hash
        // order happens to end at the newest.
        sdk.pauseStreaming();
        Object lastInIteration = null;
        // Sends at least 20 poses, then keeps going, up to 50, while iterating the map still ends
        // at the newest pose. It stops once iteration order and newest differ, so the assert can
        // tell "latest pose" apart from "last in the map".
        while (sent < 20 || (lastInIteration == sentPoses.get(Collections.max(sentPoses.keySet())) && sent < 50)) {
            sdk.sendVrInfo(new VrInfo(pose(sent), 0.064f, sent));
            sent++;
            Thread.sleep(5);
            for (Object value : sentPoses.values()) {
                lastInIteration = value;
            }
        }
        sdk.onFrame(frameWithSei("{\"xr\":{\"display_time\":42}}"));
        // An unmatched SEI after the first match now gets the latest pose, whose associate data is
        // the boxed value sent - 1.
        assertEquals(sent - 1, frames.poll(1, TimeUnit.SECONDS).getAssociateData());
    }

    @Test
    public void sendsControllerInputWithEachInputsFields() throws Exception {
        // The parser picks the input class by the value field an entry has: bool_value,
        // float_value, vector2f or pose.
        List<BaseInput> inputs = NativeInputJsonParser.getInstance().parse("["
                + "{\"path\":\"/trigger/click\",\"part\":\"right\",\"bool_value\":true},"
                + "{\"path\":\"/trigger/value\",\"part\":\"right\",\"float_value\":0.5},"
                + "{\"path\":\"/thumbstick\",\"part\":\"left\",\"vector2f\":{\"x\":0.1,\"y\":-0.2}},"
                + "{\"path\":\"/aim/pose\",\"part\":\"left\",\"pose\":{\"position\":{\"x\":1,\"y\":2,\"z\":3}}}]");
        assertTrue(inputs.get(0) instanceof BoolInput);
        assertEquals("/trigger/click", inputs.get(0).path);
        assertEquals(0.5f, ((FloatInput) inputs.get(1)).float_value, 0);
        assertEquals(-0.2f, ((Vector2Input) inputs.get(2)).vector2f.y, 0);
        assertEquals(3f, ((PoseInput) inputs.get(3)).pose.position.z, 0);

        connect(config().build(), 4000);
        Thread.sleep(20);
        // The empty list sends nothing, and of the two sends in a row only the first reaches the
        // far end, as the count of 1 after 100 ms shows.
        sdk.sendControllerEvent(Collections.<BaseInput>emptyList());
        sdk.sendControllerEvent(inputs);
        sdk.sendControllerEvent(inputs);
        List<String> sent = waitFarEnd("xr_controller_input", 1);
        Thread.sleep(100);
        assertEquals(1, farEnd("xr_controller_input").size());
        assertTrue(sent.get(0).contains("\"bool_value\":true"));
        assertTrue(sent.get(0).contains("\"float_value\":0.5"));
        Thread.sleep(20);
        // The same inputs sent again after the pauses do go out, so the earlier repeat was dropped
        // for its timing, not for its content.
        sdk.sendControllerEvent(inputs);
        assertEquals(2, waitFarEnd("xr_controller_input", 2).size());
    }

    @Test
    public void controllerInputParseErrors() {
        // Malformed JSON gives null, while well-formed JSON with an unknown path throws
        // JsonParseException naming that path.
        assertNull(NativeInputJsonParser.getInstance().parse("[{\"path\":"));
        try {
            NativeInputJsonParser.getInstance().parse("[{\"path\":\"/nose/click\"}]");
            throw new AssertionError("unknown path parsed");
        } catch (JsonParseException expected) {
            assertTrue(expected.getMessage().contains("/nose/click"));
        }
    }

    @Test
    public void noFramesWhilePaused() throws Exception {
        connect(config().build(), 4000);
        sdk.pauseStreaming();
        // While paused the pose still reaches the far end, but no frame comes back within 300 ms.
        sdk.sendVrInfo(new VrInfo(pose(1), 0.064f, "paused"));
        waitFarEnd("xr_hmd_pose", 1);
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));

        sdk.resumeStreaming();
        sdk.sendVrInfo(new VrInfo(pose(2), 0.064f, "resumed"));
        // The first frame after resume belongs to the resumed pose, so the paused pose never
        // produced one.
        assertEquals("resumed", frames.poll(5, TimeUnit.SECONDS).getAssociateData());
    }

    @Test
    public void stopClosesAndSessionCanStartAgain() throws Exception {
        connect(config().build(), 4000);
        sdk.stop();
        assertEquals(TcrXrObserver.Event.STATE_CLOSED, states.poll(5, TimeUnit.SECONDS));
        Thread.sleep(20);
        // The count is taken 20 ms after STATE_CLOSED and must not change over the next 50 ms, so
        // REQUEST_VR_INFO stops with the close.
        int requests = vrInfoRequests.get();
        Thread.sleep(50);
        assertEquals(requests, vrInfoRequests.get());

        // The same singleton then goes through init and start again and still delivers frames.
        connect(config().build(), 4000);
        sdk.sendVrInfo(new VrInfo(pose(1), 0.064f, "again"));
        assertEquals("again", frames.poll(5, TimeUnit.SECONDS).getAssociateData());
    }

    @Test
    public void toggleSrSwitchesTextureSize() throws Exception {
        // srRatio 2 on a 4000 x 1920 target gives 8000 x 3840. toggleSR() then turns super
        // resolution off, so the next frame is 4000 x 1920.
        connect(config().srRatio(2f).build(), 4000);
        sdk.sendVrInfo(new VrInfo(pose(1), 0.064f, null));
        VideoFrame frame = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(8000, frame.getWidth());
        assertEquals(3840, frame.getHeight());

        sdk.toggleSR();
        Thread.sleep(5);
        sdk.sendVrInfo(new VrInfo(pose(2), 0.064f, null));
        frame = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(4000, frame.getWidth());
        assertEquals(1920, frame.getHeight());
    }

    @Test
    public void glSharedContextIsTcrSdksContext() {
        resetInitBasic();
        // Before initBasic there is no shared context, and -1 is returned.
        assertEquals(-1, sdk.getGLSharedContext());
        sdk.initBasic(RuntimeEnvironment.getApplication());
        TcrReporter.ReporterHolder.INSTANCE.requestQueue = network.startQueue();
        // Robolectric's EGL gives a context the handle of its client version, here 2.
        assertEquals(2, sdk.getGLSharedContext());
        sdk.setCurrentEGLContext();
        // After setCurrentEGLContext(), the context current on this thread has the same native
        // handle as getGLSharedContext().
        assertEquals(EGL14.eglGetCurrentContext().getNativeHandle(), sdk.getGLSharedContext());
    }

    @Test
    public void reportsAveragedStatsInSignedBulk() throws Exception {
        connect(config().build(), 4000);
        TcrReporter reporter = TcrReporter.ReporterHolder.INSTANCE;
        NativeXrFrameStat stat = new NativeXrFrameStat();
        // Two frame stats, with latency 30 and 50 and taken 110 ms apart, end up in one bulk
        // record: xr_frames is 2 and xr_frame_latency is (30 + 50) / 2 = 40.
        stat.frameLatency = 30;
        StatUtil.getInstance().stat(stat);
        Thread.sleep(110);
        stat = new NativeXrFrameStat();
        stat.frameLatency = 50;
        StatUtil.getInstance().stat(stat);
        TcrReporter.flushRecords(reporter);

        // next() gives the xr_frames report as its URL and its body.
        String[] request = network.next("xr_frames");
        assertNotNull(request);
        JSONObject body = new JSONObject(request[1]);
        assertEquals("cg_client_stat", body.getString("metric"));
        JSONObject record = body.getJSONArray("bulk").getJSONObject(body.getJSONArray("bulk").length() - 1);
        assertEquals(2, record.getInt("xr_frames"));
        assertEquals(40.0, record.getDouble("xr_frame_latency"), 1e-6);
        // request_id is the one given in the server answer.
        assertEquals("req-1", record.getString("request_id"));

        // The sig query parameter is lowercase hex HMAC-SHA256, keyed with the answer's
        // metric_key, over at most the first 128 bytes of the body; a longer body is signed only
        // on that prefix.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key-1".getBytes(UTF_8), "HmacSHA256"));
        mac.update(request[1].getBytes(UTF_8), 0, Math.min(128, request[1].getBytes(UTF_8).length));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal()) {
            sig.append(String.format("%02x", b));
        }
        assertEquals("https://stats-collector.example/report_metric_bulk?sig=" + sig, request[0]);
    }
}

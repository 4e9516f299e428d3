/*
 * Robolectric tests for ServerSession parsing, for VideoSinkDispatcher handing WebRTC frames to
 * its two sinks, and for the reflection and string helpers. Session tests feed JSON, raw or
 * Base64-encoded, and check the parsed fields, the derived values and the inputs that yield null.
 * The dispatcher test records every sink call in one list, so the list order shows that the
 * external sink runs before the frame receiver. The reflection and string tests pin down the
 * return values for success, for missing targets and for bad arguments, including the cases that
 * throw.
 */
package com.tencent.tcr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.util.Base64;

import com.tencent.component.utils.StringUtils;
import com.tencent.tcr.sdk.api.VideoFrame;
import com.tencent.tcr.sdk.hide.utils.ReflectUtils;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.impl.WrappedVideoFrame;
import com.tencent.tcr.sdk.plugin.manager.VideoSinkDispatcher;
import com.tencent.tcr.sdk.plugin.webrtc.VideoFrameReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.twebrtc.JavaI420Buffer;
import org.twebrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Server sessions, frame dispatch and the session layer's utilities.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLayerTest {

    /**
     * NO_WRAP keeps the Base64 text on one line; a string with an embedded line break is tried
     * separately below.
     */
    private static String base64(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void parsesBase64ServerSession() {
        ServerSession session = ServerSession.parseBase64ServerSession(base64("{\"code\":0,\"sdp\":\"v=0\","
                + "\"request_id\":\"r-1\",\"server_ip\":\"192.0.2.1\",\"source_server_ip\":\"192.0.2.2\","
                + "\"plan\":\"MobilePlanJetson\",\"xr_config\":{\"target_width\":4000}}"));
        assertEquals("v=0", session.sdp);
        assertEquals("r-1", session.requestID);
        // serverPort is absent from the JSON, yet the parsed session reports 7392.
        assertEquals("7392", session.serverPort);
        assertEquals(4000, session.xrConfig.targetWidth);
        // target_height was omitted, so it keeps the int default 0.
        assertEquals(0, session.xrConfig.targetHeight);
        // Both IPs are set and differ here: getServerIp gives source_server_ip and getOcIp gives
        // server_ip.
        assertEquals("192.0.2.2", session.getServerIp());
        assertEquals("192.0.2.1", session.getOcIp());
        assertTrue(session.isTcrJ());
    }

    @Test
    public void serverSessionRules() {
        // An empty source_server_ip makes getServerIp fall back to server_ip.
        assertEquals("192.0.2.1", ServerSession.parse("{\"code\":0,\"sdp\":\"v\",\"server_ip\":\"192.0.2.1\","
                + "\"source_server_ip\":\"\",\"plan\":\"mobileplanjetson\"}").getServerIp());
        ServerSession same = ServerSession.parse("{\"code\":0,\"sdp\":\"v\",\"server_ip\":\"192.0.2.1\","
                + "\"source_server_ip\":\"192.0.2.1\"}");
        assertEquals("192.0.2.1", same.getServerIp());
        // Without a plan field isTcrJ is false.
        assertFalse(same.isTcrJ());
        // Null cases in order: no code, a non-zero code, a non-zero retcode even with code 0, an
        // empty sdp, and truncated JSON.
        assertNull(ServerSession.parse("{\"sdp\":\"v\"}"));
        assertNull(ServerSession.parse("{\"code\":1,\"sdp\":\"v\"}"));
        assertNull(ServerSession.parse("{\"code\":0,\"retcode\":1,\"sdp\":\"v\"}"));
        assertNull(ServerSession.parse("{\"code\":0,\"sdp\":\"\"}"));
        assertNull(ServerSession.parse("{\"code\":0,"));
        // An empty Base64 string gives null rather than an exception.
        assertNull(ServerSession.parseBase64ServerSession(""));
        // Input with '-' and '_', or with a line break inside it, also comes back as null rather
        // than throwing.
        assertNull(ServerSession.parseBase64ServerSession("eyJjb2RlIjowfQ-_"));
        assertNull(ServerSession.parseBase64ServerSession("eyJj\nb2RlIjowfQ=="));
    }

    @Test
    public void dispatcherHandsWebRtcFramesOnAsSdkFrames() {
        // Both sinks append to this list, so its order is the order in which the dispatcher called
        // them.
        final List<Object> seen = new ArrayList<>();
        VideoSinkDispatcher dispatcher = new VideoSinkDispatcher();
        // The external sink wraps each WebRTC frame as a WrappedVideoFrame, so the assertions
        // below read it through the SDK VideoFrame API.
        dispatcher.externalSink = new VideoSink() {
            @Override
            public void onFrame(org.twebrtc.VideoFrame frame) {
                seen.add(new WrappedVideoFrame(frame));
            }
        };
        dispatcher.frameSink = new VideoFrameReceiver() {
            @Override
            public void onFrame(org.twebrtc.VideoFrame frame) {
                seen.add(frame);
            }
        };
        // The same array is later expected back from getAugmentedData, so the wrapper passes it
        // through rather than copying it.
        ByteBuffer[] sei = {ByteBuffer.wrap("{\"xr\":{}}".getBytes())};
        // A 6x4 I420 buffer with rotation 90; the 3 in the trailing arguments is what
        // getDecodeTimeCostMs reports.
        org.twebrtc.VideoFrame i420Frame = new org.twebrtc.VideoFrame(JavaI420Buffer.allocate(6, 4), 90, 7L, sei, 3, 4);
        dispatcher.onFrame(i420Frame);

        // Index 0 is the wrapped frame from the external sink and index 1 the raw frame from the
        // receiver, which shows the external sink runs first.
        VideoFrame frame = (VideoFrame) seen.get(0);
        assertSame(i420Frame, seen.get(1));
        assertEquals(6, frame.getWidth());
        assertEquals(4, frame.getHeight());
        assertEquals(90, frame.getRotation());
        assertEquals(3, frame.getDecodeTimeCostMs());
        assertSame(sei, frame.getAugmentedData());
        VideoFrame.I420Buffer i420 = (VideoFrame.I420Buffer) frame.getBuffer();
        // For a 6x4 I420 buffer the Y stride is the width 6, the chroma stride is (6 + 1) / 2 = 3,
        // and the V plane holds 3 x 2 = 6 bytes for its two chroma rows.
        assertEquals(6, i420.getStrideY());
        assertEquals(3, i420.getStrideU());
        assertEquals(6, i420.getDataV().capacity());
        // toI420 on a buffer that is already I420 returns the same wrapper object.
        VideoFrame.I420Buffer converted = i420.toI420();
        assertSame(i420, converted);
        // getDataY still returns a buffer after this release.
        converted.release();
        assertNotNull(i420.getDataY());

        // Counts the release calls that reach the stub texture buffer.
        final int[] released = new int[1];
        // Stub texture buffer: id 11, RGB, 64x32, a retain that does nothing, a counted release,
        // and a toI420 that allocates a new 64x32 I420 buffer.
        org.twebrtc.VideoFrame.TextureBuffer texture = new org.twebrtc.VideoFrame.TextureBuffer() {
            public Type getType() {
                return Type.RGB;
            }

            public int getTextureId() {
                return 11;
            }

            public Matrix getTransformMatrix() {
                return new Matrix();
            }

            public int getWidth() {
                return 64;
            }

            public int getHeight() {
                return 32;
            }

            public void retain() {
            }

            public void release() {
                released[0]++;
            }

            public org.twebrtc.VideoFrame.I420Buffer toI420() {
                return JavaI420Buffer.allocate(64, 32);
            }
        };
        // With no receiver set, only the external sink sees the next frame, so the list grows from
        // 2 to 3.
        dispatcher.frameSink = null;
        // A null SEI array and zero values elsewhere are accepted.
        dispatcher.onFrame(new org.twebrtc.VideoFrame(texture, 0, 0, null, 0, 0));
        frame = (VideoFrame) seen.get(2);
        assertEquals(3, seen.size());
        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
        // The wrapper maps the WebRTC texture id and RGB type onto the SDK's own TextureBuffer
        // types.
        assertEquals(11, textureBuffer.getTextureID());
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, textureBuffer.getType());
        assertEquals(64, frame.getWidth());
        assertEquals(32, frame.getHeight());
        // toI420 through the wrapper reaches the stub, so the Y stride is its 64-pixel width.
        assertEquals(64, textureBuffer.toI420().getStrideY());
        // The wrapper counts references itself: after retain, one release leaves the stub
        // untouched, and only the second release reaches the stub.
        frame.retain();
        frame.release();
        assertEquals(0, released[0]);
        frame.release();
        assertEquals(1, released[0]);
    }

    @Test
    public void reflectUtilsInvokesAndSetsOrGivesNullAndFalse() {
        ClassLoader loader = getClass().getClassLoader();
        // invokeMethod takes explicit parameter types: substring(int) on "hello" with argument 1
        // gives "ello".
        assertEquals("ello", ReflectUtils.invokeMethod("java.lang.String", "substring",
                new Class<?>[]{int.class}, "hello", new Object[]{1}, 1, loader));
        // invokeMethodAuto finds the method from the argument values, so concat("b") on "a" gives
        // "ab".
        assertEquals("ab", ReflectUtils.invokeMethodAuto("java.lang.String", "concat", "a",
                new Object[]{"b"}, 1, loader));
        // An unknown class, an unknown method and an exception inside the invoked method all come
        // back as null rather than being thrown.
        assertNull(ReflectUtils.invokeMethod("no.such.Type", "x", null, null, null, 1, loader));
        assertNull(ReflectUtils.invokeMethodAuto("java.lang.String", "nothing", "a", null, 1, loader));
        assertNull(ReflectUtils.invokeMethodAuto("java.lang.Integer", "parseInt", null, new Object[]{"x"}, 1, loader));
        // The same length call gives null when the int argument before the loader is 3 instead of
        // 1.
        assertNull(ReflectUtils.invokeMethod("java.lang.String", "length", null, "a", null, 3, loader));
        // Unlike the lookup failures above, a null argument to invokeMethodAuto is not swallowed:
        // the test expects IllegalArgumentException.
        try {
            ReflectUtils.invokeMethodAuto("java.lang.String", "concat", "a", new Object[]{null}, 1, loader);
            throw new AssertionError("null argument accepted");
        } catch (IllegalArgumentException expected) {
            // no type can be assumed for null
        }

        // setFieldValue finds the class by name through the loader, while getFieldValue takes the
        // Class object directly.
        ServerSession session = new ServerSession();
        String name = ServerSession.class.getName();
        assertTrue(ReflectUtils.setFieldValue(name, "serverPort", session, "8000", 1, loader));
        assertEquals("8000", ReflectUtils.getFieldValue(ServerSession.class, "serverPort", session, 1));
        // For the static TAG the target is null; the int argument decides the result, 2 reading
        // the value and 1 giving null.
        assertEquals("ServerSession", ReflectUtils.getFieldValue(ServerSession.class, "TAG", null, 2));
        assertNull(ReflectUtils.getFieldValue(ServerSession.class, "TAG", null, 1));
        // setFieldValue reports false for TAG, for a field that does not exist and for an unknown
        // class, rather than throwing.
        assertFalse(ReflectUtils.setFieldValue(name, "TAG", null, "x", 2, loader));
        assertFalse(ReflectUtils.setFieldValue(name, "missing", session, "x", 2, loader));
        assertFalse(ReflectUtils.setFieldValue("no.such.Type", "x", null, "x", 1, loader));
    }

    @Test
    public void stringUtilsMatchAndReplace() {
        // Prefix matching ignores case; two nulls count as a match, a null prefix on a real string
        // does not, and a prefix longer than the string fails.
        assertTrue(StringUtils.startsWithIgnoreCase("Hello", "hE"));
        assertTrue(StringUtils.startsWithIgnoreCase(null, null));
        assertFalse(StringUtils.startsWithIgnoreCase("He", "hello"));
        assertFalse(StringUtils.startsWithIgnoreCase("Hello", null));
        // Suffix matching also ignores case, and a null string never matches.
        assertTrue(StringUtils.endsWithIgnoreCase("photo.PNG", ".png"));
        assertFalse(StringUtils.endsWithIgnoreCase("g", ".png"));
        assertFalse(StringUtils.endsWithIgnoreCase(null, ".png"));

        // replaceWith takes key/value pairs as varargs and replaces every occurrence of each key.
        assertEquals("x b x", StringUtils.replaceWith("a b a", "a", "x"));
        // Pairs apply in order, each to the previous result: "a" becomes "b", which then becomes
        // "c".
        assertEquals("c", StringUtils.replaceWith("a", "a", "b", "b", "c"));
        // A value that contains its own key is not rescanned, so "a" to "aa" happens only once.
        assertEquals("aa", StringUtils.replaceWith("a", "a", "aa"));
        // A null value is written as the text "null".
        assertEquals("null!", StringUtils.replaceWith("k!", "k", null));
        String unchanged = "abc";
        // When no key occurs, the same String instance comes back.
        assertSame(unchanged, StringUtils.replaceWith(unchanged, "z", "y"));
        // An empty input returns empty even with an unpaired key, while a non-empty input with an
        // odd-length pair list throws.
        assertEquals("", StringUtils.replaceWith("", "odd"));
        try {
            StringUtils.replaceWith("abc", "odd");
            throw new AssertionError("odd key value array accepted");
        } catch (IllegalArgumentException expected) {
            // keys and values come in pairs
        }
        // The StringBuilder overload edits the builder in place and returns it: "a-a" becomes
        // "aa-aa" and then "aa+aa".
        StringBuilder builder = new StringBuilder("a-a");
        assertSame(builder, StringUtils.replaceWith(builder, "a", "aa", "-", "+"));
        assertEquals("aa+aa", builder.toString());
    }
}

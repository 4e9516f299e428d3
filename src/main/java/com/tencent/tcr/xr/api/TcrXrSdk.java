/*
 * Bridges a cloud rendering session and an XR app through one process-wide instance. Callers run
 * initBasic(), then init() with a config, then start(). On STATE_CONNECTED a single-thread timer
 * fires REQUEST_VR_INFO every 5 ms, and the app answers with sendVrInfo(). That stores each pose
 * under its send time and sends it, with IPD changes, on the "xr" data channel. Decoded frames
 * come back through onFrame(), which matches each frame to a stored pose by its display time and
 * hands it to the observer as an ON_FRAME VideoFrame. XR_CONFIG sets up the render pipeline and
 * the remote FOV, and stop() releases everything so init() can run again.
 */
package com.tencent.tcr.xr.api;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Pair;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.VideoSink;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.data.XrConfiguration;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.hide.VideoFrameHelper;
import com.tencent.tcr.xr.hide.bean.AugmentedData;
import com.tencent.tcr.xr.hide.bean.CtrlEvent;
import com.tencent.tcr.xr.hide.bean.EyeEvent;
import com.tencent.tcr.xr.hide.bean.HmdEvent;
import com.tencent.tcr.xr.hide.bean.InitEvent;
import com.tencent.tcr.xr.hide.graphics.RenderPipeLineMgr;
import com.tencent.tcr.xr.hide.utils.GsonUtils;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TcrXrSdk implements VideoSink, TcrSession.Observer {
    /**
     * Six degrees in radians, about 0.1047, added to each side of each eye's FOV when wide FOV is
     * enabled.
     */
    static final float EXPECTED_EXTRA_FOV_6_DEGREES = (float) (6 * Math.PI / 180);
    /**
     * Period of the REQUEST_VR_INFO timer, so the observer is asked for tracking data up to 200
     * times per second.
     */
    private static final long TRACKING_INFO_REQUEST_INTERVAL_MS = 5;
    /**
     * The only business channel registered with the session; pose, eye and controller messages all
     * travel on it.
     */
    private static final String XR_DATA_CHANNEL = "xr";
    private static final String TAG = "TcrXrSdk";
    private volatile boolean mHasInit = false;
    /**
     * Only initBasic() sets this, and nothing in this class clears it, so TcrSdk initialisation
     * runs at most once for the singleton.
     */
    private volatile boolean mHasInitBasic = false;
    /**
     * This and mOnFrameTime are read only by the once-per-second status log.
     */
    private volatile long mSendVrInfoTime;
    private volatile long mOnFrameTime;
    private long mLastLogNotifyRequestVrInfoTime;
    private float mSrRatio;
    private boolean mEnableFFR;
    /**
     * Stays false until the first exact pose match; until then getPose() returns null on a miss
     * instead of falling back to the latest pose. init() resets it for each session.
     */
    private boolean mReceivedCorrectPose;
    private TcrSession mSession;
    private TcrXrObserver mObserver;
    /**
     * FOV sent to the remote side and attached to every frame; it is first assigned when XR_CONFIG
     * is handled, and onFrame() and sendIpd() read it.
     */
    private volatile Pair<Fov, Fov> mRemoteFov;
    private volatile Pair<Fov, Fov> mDeviceFov;
    /**
     * Latest stats from CLIENT_STATS, used only in the status log.
     */
    private volatile StatsInfo mStatsInfo;
    private volatile int mTargetResolutionWidth;

    /**
     * Keyed by the millisecond time a pose was sent; onFrame looks entries up by the frame's
     * displayTime. A match removes the entries sent before it, and stop() removes the rest. Two
     * poses sent in the same millisecond share a key, and the later one replaces the earlier.
     */
    private final Map<Long, Pair<Pose, Object>> mPoseDataMap = new ConcurrentHashMap<>();
    /**
     * One thread, so REQUEST_VR_INFO callbacks never overlap and always run off the caller's
     * thread.
     */
    private final ScheduledExecutorService mExecutor;
    private ScheduledFuture<?> mScheduledFuture;
    /**
     * Starting at 0 makes the first controller batch pass the 15 ms check.
     */
    private long mLastSendControllerEventTimeMs = 0;
    /**
     * Starting at 0 makes the first IPD differ by more than the threshold, so it is sent.
     */
    private double mLastIpd = 0;

    /**
     * The holder class is loaded on the first getInstance() call, and JVM class initialisation
     * creates the instance exactly once, even across threads.
     */
    private static class Holder {
        private static final TcrXrSdk sINSTANCE = new TcrXrSdk();
    }

    private TcrXrSdk() {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public static TcrXrSdk getInstance() {
        return Holder.sINSTANCE;
    }

    /**
     * Returns the pose sent last, the one with the greatest timestamp key, or null when the map is
     * empty.
     */
    private Pair<Pose, Object> getLatestPose() {
        Pair<Pose, Object> latest = null;
        // Starting at Long.MIN_VALUE lets the first entry always win the comparison.
        long latestTimestamp = Long.MIN_VALUE;
        for (Map.Entry<Long, Pair<Pose, Object>> entry : mPoseDataMap.entrySet()) {
            if (entry.getKey() > latestTimestamp) {
                latestTimestamp = entry.getKey();
                latest = entry.getValue();
            }
        }
        return latest;
    }

    /**
     * On an exact match it records that a correct pose arrived and drops all older keys. For
     * example, with keys 100, 105 and 110, a frame at 105 removes 100 and keeps 105 and 110. On a
     * miss it returns the latest pose, but only after a first exact match; before that it returns
     * null and onFrame() drops the frame.
     */
    private Pair<Pose, Object> getPose(long timestamp) {
        Pair<Pose, Object> pair = mPoseDataMap.get(timestamp);
        if (pair != null) {
            mReceivedCorrectPose = true;
            // Removing through the key-set iterator is allowed on a ConcurrentHashMap while
            // sendPose() keeps adding entries from another thread.
            for (Iterator<Long> keys = mPoseDataMap.keySet().iterator(); keys.hasNext(); ) {
                if (keys.next() < timestamp) {
                    keys.remove();
                }
            }
        } else if (mReceivedCorrectPose) {
            XrLog.w(TAG, "get latest Pose for " + timestamp);
            pair = getLatestPose();
        }
        return pair;
    }

    @Override
    public void onFrame(com.tencent.tcr.sdk.api.VideoFrame videoFrame) {
        mOnFrameTime = System.currentTimeMillis();
        AugmentedData augmentedData = VideoFrameHelper.getAugmentedData(videoFrame);
        if (augmentedData == null) {
            XrLog.e(TAG, "onFrame() augmentedData=null");
            return;
        }
        long srcFramePoseTimestamp = augmentedData.displayTime;
        // A zero display time means the frame carries no pose timestamp to look up, so the frame
        // is dropped.
        if (srcFramePoseTimestamp == 0) {
            XrLog.e(TAG, "onFrame() getTargetTimestamp=0");
            return;
        }
        Pair<Pose, Object> pair = getPose(srcFramePoseTimestamp);
        if (pair == null) {
            XrLog.w(TAG, "onFrame() pose=null");
            return;
        }

        // Measured from the frame's display time, not from the key of a fallback pose. A pose sent
        // at 1000 whose frame arrives at 1042 gives a latency of 42 ms.
        long latency = System.currentTimeMillis() - srcFramePoseTimestamp;
        // The unqualified VideoFrame is this package's type, wrapping the session frame with its
        // pose, associated data, the remote FOV of both eyes and timing.
        VideoFrame frame = new VideoFrame(videoFrame, pair.first, pair.second, mRemoteFov.first, mRemoteFov.second,
                latency, augmentedData.renderCostUs, augmentedData.captureCostUs);
        notifyEvent(TcrXrObserver.Event.ON_FRAME, frame);
    }

    /**
     * mObserver is set only by init(), so events raised earlier, for example an initBasic()
     * failure, are only logged. Callbacks run on whichever thread raised the event: the timer
     * thread or the session's callback thread.
     */
    private void notifyEvent(TcrXrObserver.Event event, Object obj) {
        if (mObserver == null) {
            XrLog.e(TAG, "notifyEvent() observer=null event=" + event);
            return;
        }
        mObserver.onEvent(event, obj);
    }

    private void startVrInfoRequesting() {
        // Cancelling first keeps a repeated STATE_CONNECTED from leaving two timers running.
        stopVrInfoRequesting();
        XrLog.i(TAG, "startVrInfoRequesting()");
        mScheduledFuture = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Throttles the status line to once per second while the request itself fires
                // every 5 ms.
                if (now - mLastLogNotifyRequestVrInfoTime > 1000) {
                    String statsLog = "";
                    if (mStatsInfo != null) {
                        // Bitrate is divided by 1024 twice, e.g. 10485760 becomes 10.00 Mbit/s.
                        statsLog = String.format(Locale.ENGLISH, "[Bitrate:%.2fMbit/s FrameRate(%d,%d,%d) Frames(%d,%d) pktLost:%d rtt:%d]",
                                mStatsInfo.videoRecvBitrate / 1024.0 / 1024.0, mStatsInfo.frameRateReceived, mStatsInfo.frameRateDecoded, mStatsInfo.frameRateOutput,
                                mStatsInfo.framesReceived, mStatsInfo.framesDecoded, mStatsInfo.packetLost, mStatsInfo.rtt);
                    }
                    XrLog.i(TAG, String.format(Locale.ENGLISH, "REQUEST_VR_INFO now:%d sendVrInfo:%d onFrame:%d stats:%s", now, mSendVrInfoTime, mOnFrameTime, statsLog));
                    mLastLogNotifyRequestVrInfoTime = now;
                }
                // No payload; the observer is expected to answer with sendVrInfo().
                notifyEvent(TcrXrObserver.Event.REQUEST_VR_INFO, null);
            }
        }, 0, TRACKING_INFO_REQUEST_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopVrInfoRequesting() {
        // Null when the timer was never started or is already stopped, e.g. when STATE_CLOSED
        // follows stop().
        if (mScheduledFuture == null) {
            XrLog.w(TAG, "stopVrInfoRequesting() mScheduledFuture=null");
            return;
        }
        XrLog.i(TAG, "stopVrInfoRequesting()");
        // cancel(true) also interrupts a tick that is running at that moment.
        mScheduledFuture.cancel(true);
        mScheduledFuture = null;
    }

    /**
     * <p>NOTE: We add a small buffer to the FOV to make sure remote render area is
     * bigger than device render area.</p>
     */
    private static Fov plusAngle(Fov fov, float angle) {
        // Subtracts from left and bottom and adds to right and top. With left -0.80 and right 0.70
        // and the 6-degree constant, the result is -0.9047 and 0.8047, a span of 1.7094 instead of
        // 1.50.
        return new Fov(fov.getLeft() - angle, fov.getRight() + angle, fov.getTop() + angle, fov.getBottom() - angle);
    }

    @Override
    public void onEvent(TcrSession.Event event, Object obj) {
        // The request timer runs only from STATE_CONNECTED until STATE_RECONNECTING or
        // STATE_CLOSED. Session events without a case here are ignored.
        switch (event) {
            case STATE_CLOSED:
                XrLog.w(TAG, "connection closed.");
                notifyEvent(TcrXrObserver.Event.STATE_CLOSED, null);
                stopVrInfoRequesting();
                break;
            case STATE_RECONNECTING:
                XrLog.w(TAG, "reconnecting.");
                notifyEvent(TcrXrObserver.Event.STATE_RECONNECTING, null);
                stopVrInfoRequesting();
                break;
            case STATE_CONNECTED:
                XrLog.i(TAG, "connected");
                notifyEvent(TcrXrObserver.Event.STATE_CONNECTED, null);
                startVrInfoRequesting();
                break;
            case STATE_INITED:
                // For STATE_INITED the payload is a String, passed on to the observer unchanged.
                String extra = (String) obj;
                XrLog.i(TAG, "init session success:" + extra);
                notifyEvent(TcrXrObserver.Event.STATE_INITED, extra);
                break;
            case XR_CONFIG:
                XrConfiguration xrConfiguration = (XrConfiguration) obj;
                XrLog.i(TAG, "xrConfig:" + xrConfiguration);
                // The pipeline is sized to the server's chosen target size, using the FFR and
                // super-resolution settings stored by init().
                RenderPipeLineMgr.getInstance().init(mEnableFFR, mSrRatio, xrConfiguration.targetWidth, xrConfiguration.targetHeight);
                mRemoteFov = mDeviceFov;
                // Compared with the unscaled width from the config, so a wide-FOV width sent in
                // init() that the server accepts triggers this. For example, 3840 requested and
                // 4224 returned gives scale 4224 / 3840 - 1 = 0.1, which is passed to Fov.scale
                // for both eyes.
                if (mTargetResolutionWidth < xrConfiguration.targetWidth) {
                    float scale = (float) xrConfiguration.targetWidth / mTargetResolutionWidth - 1.0f;
                    mRemoteFov = new Pair<>(Fov.scale(mDeviceFov.first, scale), Fov.scale(mDeviceFov.second, scale));
                    XrLog.i(TAG, String.format(Locale.ENGLISH, "enable wide fov, device:%s remote:%s scale:%f", mDeviceFov, mRemoteFov, scale));
                }
                break;
            case CLIENT_STATS:
                // Only the latest stats are kept, for the status log.
                mStatsInfo = (StatsInfo) obj;
                break;
        }
    }

    /**
     * 必须在持有当前EGL上下文的线程中调用setCurrentEGLContext()。
     */
    public void setCurrentEGLContext() {
        if (EGL14.eglGetCurrentContext() == null) {
            throw new RuntimeException("setCurrentEGLContext() eglGetCurrentContext=null");
        }
        TcrSdk.getInstance().setEGLContext(EGL14.eglGetCurrentContext());
    }

    /**
     * 仅初始化TcrSdk;
     */
    public void initBasic(Context context) {
        if (mHasInitBasic) {
            XrLog.w(TAG, "initBasic mHasInitBasic=true");
            return;
        }
        Context appContext = context.getApplicationContext();
        TcrSdk.getInstance().init(appContext, null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                XrLog.i(TAG, "initBasic success");
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                XrLog.e(TAG, "initBasic failed:" + errorCode + " msg:" + errorMsg);
                // The observer is set only in init(), so a failure that arrives before init()
                // reaches nobody but the log.
                notifyEvent(TcrXrObserver.Event.STATE_INIT_FAILURE, null);
            }
        });
        // Set as soon as the asynchronous init is started, not on success, so later calls return
        // early even while that init is pending.
        mHasInitBasic = true;
    }

    public void toggleSR() {
        RenderPipeLineMgr.getInstance().toggleSR();
    }

    /**
     * 初始化TcrSession，XR渲染Pipeline;
     */
    public void init(TcrXrConfig config) {
        // initBasic() must come first. Once init() succeeds, further calls do nothing until stop()
        // clears mHasInit.
        if (!mHasInitBasic) {
            XrLog.e(TAG, "init() mHasInitBasic=false");
            return;
        }
        if (mHasInit) {
            XrLog.e(TAG, "init() mHasInit=true");
            return;
        }
        XrLog.i(TAG, "init() version=1.0.10-SNAPSHOT git=492f3be70 buildTime=20240318_2158 config=" + config);
        mHasInit = true;
        mEnableFFR = config.enableFFR;
        mSrRatio = config.srRatio;
        mObserver = config.observer;
        mDeviceFov = new Pair<>(config.eyeInfo.leftFov, config.eyeInfo.rightFov);
        // Reset so the new session again waits for an exact pose match before falling back to the
        // latest pose.
        mReceivedCorrectPose = false;
        mTargetResolutionWidth = config.targetResolutionWidth;
        int targetResolutionWidth = mTargetResolutionWidth;
        Fov leftFov = mDeviceFov.first;
        Fov rightFov = mDeviceFov.second;

        // Each eye is widened by the constant on every side, and the target width grows by the
        // left eye's widened-to-original horizontal span ratio. For example, a 1.50 span becomes
        // 1.7094, a scale of 1.1396, so 3840 becomes 4376. That width is not re-rounded to a
        // multiple of 32.
        if (config.enableWideFov) {
            leftFov = plusAngle(leftFov, EXPECTED_EXTRA_FOV_6_DEGREES);
            rightFov = plusAngle(rightFov, EXPECTED_EXTRA_FOV_6_DEGREES);
            float scale = (leftFov.right - leftFov.left) / (config.eyeInfo.leftFov.right - config.eyeInfo.leftFov.left);
            targetResolutionWidth = (int) (mTargetResolutionWidth * scale);
            LogUtils.i(TAG, "enable wide fov scale:" + scale + " newTargetResolutionWidth:" + targetResolutionWidth);
        }

        // The session extra gets the possibly widened FOVs and width, while mTargetResolutionWidth
        // keeps the unscaled value for the XR_CONFIG comparison.
        Map<String, Object> extra = InitEvent.generateClientSessionExtra(leftFov, rightFov, config.eyeInfo.ipd,
                config.controller, config.enableFFR, config.hmdRecommendedWidth, config.hmdRecommendedHeight, targetResolutionWidth);
        // This object is registered as the session observer here and as its video sink below, so
        // session events reach onEvent() and frames reach onFrame().
        mSession = TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().
                idleThreshold(60000).
                enableLowLegacyRendering(true).
                setClientSessionExtra(extra).
                setBizChannels(Collections.singletonList(XR_DATA_CHANNEL)).observer(this).build());
        mSession.setVideoSink(this);
    }

    public boolean start(String sessionInfo) {
        XrLog.i(TAG, "start() serverSession=" + sessionInfo);
        if (mSession == null) {
            XrLog.e(TAG, "start() session=null");
            return false;
        }
        // Returns false without starting when init() has not run or stop() has already cleared the
        // session.
        return mSession.start(sessionInfo);
    }

    public void stop() {
        XrLog.i(TAG, "stop()");
        if (mSession == null) {
            XrLog.w(TAG, "stop() session=null");
            return;
        }
        // Clearing mHasInit lets init() build a new session, and clearing the pose map keeps stale
        // poses from matching frames of the next session.
        mSession.release();
        stopVrInfoRequesting();
        RenderPipeLineMgr.getInstance().release();
        mSession = null;
        mHasInit = false;
        mPoseDataMap.clear();
    }

    private void sendPose(TcrSession session, Pose pose, Object associateData) {
        // The same millisecond value is both the map key and the timestamp in the HmdEvent, so the
        // frame's display time can later find this pose.
        long timestamp = System.currentTimeMillis();
        mPoseDataMap.put(timestamp, new Pair<>(pose, associateData));
        String data = GsonUtils.getGson().toJson(new HmdEvent(pose.position, pose.orientation, timestamp));
        session.sendBizData(XR_DATA_CHANNEL, data);
    }

    private boolean shouldUpdateIpd(double ipd) {
        // mLastIpd is updated on every call, so changes smaller than 0.001 between calls never
        // send, e.g. 0.0630 followed by 0.0635.
        boolean newIpd = Math.abs(ipd - mLastIpd) > 0.001;
        mLastIpd = ipd;
        return newIpd;
    }

    private void sendIpd(TcrSession session, float ipdFloat) {
        double ipd = ipdFloat;
        if (shouldUpdateIpd(ipd)) {
            XrLog.d(TAG, "sendVrInfo() change Ipd=" + ipdFloat);
            // The eye event carries the remote FOV rather than the device FOV, together with the
            // new IPD.
            String data = GsonUtils.getGson().toJson(new EyeEvent(mRemoteFov.first, mRemoteFov.second, ipd));
            session.sendBizData(XR_DATA_CHANNEL, data);
        }
    }

    private void sendControllerEvent(TcrSession session, List<BaseInput> inputs) {
        if (inputs.isEmpty()) {
            XrLog.w(TAG, "sendControllerEvent() inputs.isEmpty");
            return;
        }

        long now = System.currentTimeMillis();
        // A batch less than 15 ms after the last sent batch is dropped, not queued.
        if (checkCallFrequency(now, mLastSendControllerEventTimeMs)) {
            XrLog.w(TAG, "Sending too frequently. The call frequency cannot exceed 20ms.");
            return;
        }
        // Only sent batches move the window. With the last send at 1000, a batch at 1010 is
        // dropped and a batch at 1016 is sent.
        mLastSendControllerEventTimeMs = now;
        String msg = GsonUtils.getGson().toJson(new CtrlEvent(inputs));
        session.sendBizData(XR_DATA_CHANNEL, msg);
    }

    public void sendVrInfo(VrInfo vrInfo) {
        if (mSession == null) {
            XrLog.w(TAG, "sendVrInfo() session=null");
            return;
        }
        mSendVrInfoTime = System.currentTimeMillis();
        sendPose(mSession, vrInfo.getPose(), vrInfo.getAssociateData());
        // Sent after the pose, and only when the IPD moved by more than 0.001 since the previous
        // call.
        sendIpd(mSession, vrInfo.getIpd());
    }

    public void sendControllerEvent(List<BaseInput> inputs) {
        if (mSession == null) {
            XrLog.w(TAG, "sendControllerEvent() session=null");
            return;
        }
        sendControllerEvent(mSession, inputs);
    }

    public void pauseStreaming() {
        if (mSession == null) {
            XrLog.w(TAG, "onXrPauseStreaming() session=null");
            return;
        }
        XrLog.d(TAG, "xr pause streaming");
        // The sink is detached before pausing so no frames reach onFrame() while paused;
        // resumeStreaming() reattaches it after resuming.
        mSession.setVideoSink(null);
        mSession.pauseStreaming();
    }

    public void resumeStreaming() {
        if (mSession == null) {
            XrLog.w(TAG, "onXrPauseStreaming() session=null");
            return;
        }
        mSession.resumeStreaming();
        XrLog.d(TAG, "xr resume streaming");
        mSession.setVideoSink(this);
    }

    public long getGLSharedContext() {
        if (!mHasInitBasic) {
            XrLog.e(TAG, "getGLSharedContext() mHasInitBasic=false");
            // -1 tells the caller that initBasic() has not run.
            return -1;
        }
        return TcrSdk.getInstance().getEGLContext().getNativeHandle();
    }

    public void report(Map<String, Object> extras) {
        if (mSession == null) {
            XrLog.w(TAG, "report() session=null");
        } else {
            mSession.report(extras);
        }
    }

    /**
     * True means the last send was less than 15 ms before now, so the batch must be dropped.
     */
    private boolean checkCallFrequency(long now, long lastCallTimeMs) {
        long callFrequencyMs = 15;
        return (now - lastCallTimeMs) < callFrequencyMs;
    }
}

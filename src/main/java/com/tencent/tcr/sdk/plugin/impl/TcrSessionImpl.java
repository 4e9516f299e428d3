/*
 * Runs one cloud session over a PeerConnection. The constructor wires frame counting into the
 * dispatcher and, a moment later on the shared pool, reports STATE_INITED with a Base64 client
 * session holding the link's offer. start() parses the server session, configures the shared
 * reporter, raises XR_CONFIG and applies the remote description; connection changes then start or
 * stop an idle check and a once-a-second stats task. Frames pass through the dispatcher to the
 * caller's sink, and sendBizData both sends data and keeps the idle check from closing the
 * session.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.util.Base64;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.VideoSink;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.data.XrConfiguration;
import com.tencent.tcr.sdk.hide.ThreadPools;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.manager.VideoSinkDispatcher;
import com.tencent.tcr.sdk.plugin.utils.CharsetConstants;
import com.tencent.tcr.sdk.plugin.webrtc.VideoFrameReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.PeerConnection;
import org.twebrtc.VideoFrame;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session over one WebRTC link. It reports STATE_INITED with the client session, connects the
 * link with the server session given to start(), and hands the link's frames to the video sink.
 */
public class TcrSessionImpl implements TcrSession, PeerConnection.Observer {
    private static final String TAG = "TcrSessionImpl";
    /**
     * The client session is made a little after construction, so that createTcrSession() has
     * returned the session to its caller first.
     */
    private static final long INIT_DELAY_MS = 10;
    /**
     * Once started by the first successful start() in the process, the reporter flushes every 5
     * seconds.
     */
    private static final long FLUSH_INTERVAL_SECONDS = 5;
    /**
     * Rates in CLIENT_STATS are differences over this interval, so they are per second only while
     * it stays 1000 ms.
     */
    private static final long STATS_INTERVAL_MS = 1000;

    private final TcrSessionConfig mConfig;
    /**
     * Given to the PeerConnection; its frameSink counts every frame, and its externalSink, set by
     * setVideoSink, passes frames on.
     */
    private final VideoSinkDispatcher mDispatcher = new VideoSinkDispatcher();
    private final PeerConnection mPeerConnection;
    /**
     * Time of the last sendBizData or of connecting; the idle check measures from it.
     */
    private volatile long mLastBizDataTimeMs;
    /**
     * Set on the first CONNECTED and kept after cancel, so a later CONNECTED schedules no new
     * check.
     */
    private volatile ScheduledFuture<?> mIdleCheck;
    /**
     * Received frames and their estimated bytes, both counted by frameSink.
     */
    private final AtomicLong mFramesReceived = new AtomicLong();
    private final AtomicLong mBytesReceived = new AtomicLong();
    /**
     * Frames handed to the caller's sink.
     */
    private final AtomicLong mFramesOutput = new AtomicLong();
    /**
     * Guards mStatsTask, so that no CLIENT_STATS is raised once the link has closed.
     */
    private final Object mStatsLock = new Object();
    /**
     * Like mIdleCheck, kept after cancel, so stats are scheduled at most once per session.
     */
    private ScheduledFuture<?> mStatsTask;

    public TcrSessionImpl(TcrSessionConfig config) {
        mConfig = config;
        // The session observes the link's state, and the dispatcher receives its frames.
        mPeerConnection = new PeerConnection(this, mDispatcher, config.enableLowLegacyRendering);
        mDispatcher.frameSink = new VideoFrameReceiver() {
            @Override
            public void onFrame(VideoFrame videoFrame) {
                VideoFrame.Buffer buffer = videoFrame.getBuffer();
                // The link delivers decoded I420 frames: width x height x 3 / 2 bytes each.
                mBytesReceived.addAndGet((long) buffer.getWidth() * buffer.getHeight() * 3 / 2);
                mFramesReceived.incrementAndGet();
            }
        };
        ThreadPools.WORK_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                // STATE_INITED arrives on a pool thread, not on the constructor's thread.
                notifyEvent(Event.STATE_INITED, createClientSession());
            }
        }, INIT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Base64 of the JSON object holding the link's offer under "sdp" and each client session
     * extra entry.
     */
    private String createClientSession() {
        JSONObject clientSession = new JSONObject();
        try {
            // The offer goes in first, so a client session extra keyed sdp replaces it.
            clientSession.put("sdp", mPeerConnection.createOffer());
            for (Map.Entry<String, Object> entry : mConfig.clientSessionExtra.entrySet()) {
                clientSession.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // After a failure the object holds whatever was put before it, possibly nothing, and
            // is still encoded and sent.
            LogUtils.e(TAG, "createClientSession() failed:" + e.getMessage());
        }
        byte[] json = clientSession.toString().getBytes(CharsetConstants.DEFAULT_CHARSET);
        return Base64.encodeToString(json, Base64.NO_WRAP);
    }

    private void notifyEvent(Event event, Object data) {
        // Without an observer events are dropped; with one, it runs on the thread that raised the
        // event.
        if (mConfig.observer != null) {
            mConfig.observer.onEvent(event, data);
        }
    }

    @Override
    public boolean start(String serverSession) {
        ServerSession session = ServerSession.parseBase64ServerSession(serverSession);
        // Nothing is set up for a server session that does not parse.
        if (session == null) {
            LogUtils.e(TAG, "start() invalid server session");
            return false;
        }
        startReporter(session);
        if (session.xrConfig != null) {
            // Raised synchronously, before the remote description is applied.
            notifyEvent(Event.XR_CONFIG,
                    new XrConfiguration(session.xrConfig.targetWidth, session.xrConfig.targetHeight));
        }
        mPeerConnection.setRemoteDescription(session.sdp);
        // True means only that the server session parsed; the connection outcome comes later
        // through onConnectionChange.
        return true;
    }

    private static void startReporter(ServerSession session) {
        // The reporter is shared by every session, so each start() overwrites its signature key
        // and common params.
        final TcrReporter reporter = TcrReporter.ReporterHolder.INSTANCE;
        reporter.signatureKey = session.metricKey;
        // Null values are skipped and leave any earlier value in place.
        putCommonParam(reporter, "request_id", session.requestID);
        putCommonParam(reporter, "server_ip", session.getServerIp());
        putCommonParam(reporter, "user_id", session.userID);
        ArrayList<String> logs;
        // The pending list is taken and cleared under its lock and replayed outside it, so a
        // second start() replays nothing.
        synchronized (reporter.pendingLogsLock) {
            logs = reporter.pendingLogs;
            reporter.pendingLogs = null;
        }
        if (logs != null) {
            for (String log : logs) {
                reporter.reportLog(log);
            }
        }
        synchronized (reporter.recordsLock) {
            // Checked under recordsLock so that concurrent starts schedule one flush task for the
            // whole process.
            if (reporter.flushTask == null) {
                reporter.flushTask = ThreadPools.WORK_EXECUTOR.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        TcrReporter.flushRecords(reporter);
                    }
                }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private static void putCommonParam(TcrReporter reporter, String key, String value) {
        if (value != null) {
            reporter.commonParams.put(key, value);
        }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        LogUtils.i(TAG, "onConnectionChange() " + newState);
        switch (newState) {
            case CONNECTED:
                // Resetting the time here makes idleness count from the connection, not from data
                // sent before it.
                mLastBizDataTimeMs = System.currentTimeMillis();
                startIdleCheck();
                startStats();
                notifyEvent(Event.STATE_CONNECTED, null);
                break;
            // DISCONNECTED only notifies; the idle check and stats keep running.
            case DISCONNECTED:
                notifyEvent(Event.STATE_RECONNECTING, null);
                break;
            case CLOSED:
                // Both tasks are cancelled before the observer hears STATE_CLOSED.
                stopIdleCheck();
                stopStats();
                notifyEvent(Event.STATE_CLOSED, null);
                break;
        }
    }

    /**
     * Closes a connected session that has sent no business data for the idle threshold.
     */
    private void startIdleCheck() {
        final long threshold = mConfig.idleThresholdMs;
        // 0 or less disables the check; a non-null mIdleCheck means it was already scheduled.
        if (threshold <= 0 || mIdleCheck != null) {
            return;
        }
        // Checks at least once a second: a 300 ms threshold checks every 300 ms and a 60000 ms
        // threshold every 1000 ms, so closing comes at most a second late.
        long period = Math.min(threshold, 1000);
        mIdleCheck = ThreadPools.WORK_EXECUTOR.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - mLastBizDataTimeMs >= threshold) {
                    LogUtils.w(TAG, "idle for " + threshold + "ms, closing");
                    // release() runs on the pool thread and cancels this same task; cancel(false)
                    // lets the current run finish.
                    release();
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    private void stopIdleCheck() {
        ScheduledFuture<?> idleCheck = mIdleCheck;
        if (idleCheck != null) {
            idleCheck.cancel(false);
        }
    }

    /**
     * About once a second, CLIENT_STATS with the totals and the counts of the last second.
     */
    private void startStats() {
        synchronized (mStatsLock) {
            if (mStatsTask != null) {
                return;
            }
            mStatsTask = ThreadPools.WORK_EXECUTOR.scheduleAtFixedRate(new Runnable() {
                // Values from the previous run, kept in the task so each run reports the change
                // since the last one.
                private long mLastFrames;
                private long mLastBytes;
                private long mLastOutput;

                @Override
                public void run() {
                    long frames = mFramesReceived.get();
                    long bytes = mBytesReceived.get();
                    long output = mFramesOutput.get();
                    StatsInfo stats = new StatsInfo();
                    stats.framesReceived = frames;
                    // Frames are counted after decoding, so received and decoded are the same
                    // number.
                    stats.framesDecoded = frames;
                    stats.frameRateReceived = (int) (frames - mLastFrames);
                    stats.frameRateDecoded = stats.frameRateReceived;
                    stats.frameRateOutput = (int) (output - mLastOutput);
                    // Bytes to bits: 30 frames of 1280x720 in one second give 41,472,000 bytes, so
                    // 331,776,000.
                    stats.videoRecvBitrate = (bytes - mLastBytes) * 8;
                    mLastFrames = frames;
                    mLastBytes = bytes;
                    mLastOutput = output;
                    // cancel(false) does not stop a run already in progress, so this check under
                    // mStatsLock keeps a run that raced stopStats from raising CLIENT_STATS after
                    // the close.
                    synchronized (mStatsLock) {
                        if (!mStatsTask.isCancelled()) {
                            notifyEvent(Event.CLIENT_STATS, stats);
                        }
                    }
                }
            }, STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void stopStats() {
        synchronized (mStatsLock) {
            if (mStatsTask != null) {
                mStatsTask.cancel(false);
            }
        }
    }

    @Override
    public void release() {
        LogUtils.i(TAG, "release()");
        stopIdleCheck();
        // Stats stop only when CLOSED reaches onConnectionChange.
        mPeerConnection.close();
    }

    @Override
    public void setVideoSink(final VideoSink sink) {
        if (sink == null) {
            // Without an external sink, frames are still counted as received but not as output.
            mDispatcher.externalSink = null;
            return;
        }
        mDispatcher.externalSink = new org.twebrtc.VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                // Counted before the caller's sink runs, so output counts every frame handed over,
                // whatever the sink does with it.
                mFramesOutput.incrementAndGet();
                sink.onFrame(new WrappedVideoFrame(frame));
            }
        };
    }

    @Override
    public boolean sendBizData(String channel, String data) {
        // Exact match against the configured list; the default empty list rejects every channel.
        if (!mConfig.bizChannels.contains(channel)) {
            LogUtils.e(TAG, "sendBizData() channel not registered:" + channel);
            return false;
        }
        // The idle timer resets before sending, even when send returns false.
        mLastBizDataTimeMs = System.currentTimeMillis();
        return mPeerConnection.send(channel, data);
    }

    @Override
    public void pauseStreaming() {
        // Only video is switched off; the link stays connected and the idle check keeps counting.
        mPeerConnection.setVideoEnabled(false);
    }

    @Override
    public void resumeStreaming() {
        mPeerConnection.setVideoEnabled(true);
    }

    @Override
    public void report(Map<String, Object> params) {
        // The params go to the process-wide reporter, not to this session.
        TcrReporter.ReporterHolder.INSTANCE.addEventParams(params);
    }
}

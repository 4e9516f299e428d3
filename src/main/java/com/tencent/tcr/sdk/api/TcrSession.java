/*
 * Implemented by TcrSessionImpl, which raises these events to the config's observer.
 */
package com.tencent.tcr.sdk.api;

import java.util.Map;

/**
 * One cloud-rendering session. Created by TcrSdk.createTcrSession(); it reports STATE_INITED with
 * the client session, and start() takes the server session that the business server answers.
 */
public interface TcrSession {

    /**
     * STATE_CONNECTED, STATE_RECONNECTING and STATE_CLOSED follow the link state; XR_CONFIG
     * carries an XrConfiguration and CLIENT_STATS a StatsInfo.
     */
    enum Event {
        STATE_INITED, STATE_CONNECTED, STATE_RECONNECTING, STATE_CLOSED, XR_CONFIG, CLIENT_STATS
    }

    interface Observer {
        void onEvent(Event event, Object eventData);
    }

    boolean start(String serverSession);

    void release();

    void setVideoSink(VideoSink sink);

    boolean sendBizData(String channel, String data);

    void pauseStreaming();

    void resumeStreaming();

    void report(Map<String, Object> params);
}

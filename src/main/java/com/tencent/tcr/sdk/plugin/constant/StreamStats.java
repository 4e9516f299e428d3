/*
 * A mutable holder of public counters with no logic of its own; whoever fills it sets each field
 * directly, and fields left unset read as zero or null.
 */
package com.tencent.tcr.sdk.plugin.constant;

/**
 * A snapshot of the stream's statistics, shown by the debug panel.
 */
public class StreamStats {
    public long playedSeconds;
    public String codec;
    public String codecImpl;
    public int videoWidth;
    public int videoHeight;
    public long firstAudioPacketMs;
    public long firstVideoPacketMs;
    public long connectTimeMs;
    public long firstRenderMs;
    public double freezeDuration;
    public double freezeLast10s;
    public long videoBitrateReceived;
    public long videoBitrateSent;
    public long audioBitrateReceived;
    public long audioBitrateSent;
    public long framesReceived;
    public long framesDecoded;
    public long framesDropped;
    public long videoPacketsReceived;
    public long videoPacketsSent;
    public long videoPacketsLost;
    public long audioPacketsReceived;
    public long audioPacketsSent;
    public long audioPacketsLost;
    public long freezeCount;
    public int fpsReceived;
    public int fpsDecoded;
    public int fpsRendered;
    public long stunPingRequests;
    public long stunPingResponses;
    public long jitterBufferMs;
    public long rttMs;
    public long ackCostMs;
    public long nackCount;
    public long targetDelayMs;
    public long currentDelayMs;

    /**
     * Reads fpsRendered, not fpsDecoded or fpsReceived.
     */
    public int getRenderFps() {
        return fpsRendered;
    }
}

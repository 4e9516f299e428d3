/*
 * TcrSessionImpl fills it each second: frame counts are running totals, rates are the change over
 * the last second, and the bitrate is estimated I420 bytes times 8.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * Client stream statistics sent with CLIENT_STATS.
 */
public class StatsInfo {
    public long videoRecvBitrate;
    public int frameRateReceived;
    public int frameRateDecoded;
    public int frameRateOutput;
    public long framesReceived;
    public long framesDecoded;
    public long packetLost;
    public long rtt;
}

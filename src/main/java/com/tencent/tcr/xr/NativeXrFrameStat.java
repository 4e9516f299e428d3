/*
 * Holds one frame's timing and pose-difference figures as public floats. StatUtil sums and
 * averages every field across a window and reports each one under its own key. A field added here
 * is only reported if it is also added there.
 */
package com.tencent.tcr.xr;

public class NativeXrFrameStat {
    public float frameLatency;
    public float frameDecodeCost;
    public float frameCaptureCost;
    public float frameRenderCost;
    public float transportCost;
    public float totalLatency;
    public float submitLatency;
    public float renderDelay;
    public float vsyncDuration;
    public float predicateLatency;
    public float actualLatency;
    public float posePositionDiff;
    public float poseOrientationDiff;

    @Override
    public String toString() {
        // Lists all thirteen fields in declaration order. It is meant for logging only.
        return "NativeXrFrameStat{" +
                "frameLatency=" + frameLatency +
                ", frameDecodeCost=" + frameDecodeCost +
                ", frameCaptureCost=" + frameCaptureCost +
                ", frameRenderCost=" + frameRenderCost +
                ", transportCost=" + transportCost +
                ", totalLatency=" + totalLatency +
                ", submitLatency=" + submitLatency +
                ", renderDelay=" + renderDelay +
                ", vsyncDuration=" + vsyncDuration +
                ", predicateLatency=" + predicateLatency +
                ", actualLatency=" + actualLatency +
                ", posePositionDiff=" + posePositionDiff +
                ", poseOrientationDiff=" + poseOrientationDiff +
                '}';
    }
}

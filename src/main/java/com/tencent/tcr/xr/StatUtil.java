/*
 * Collects per-frame NativeXrFrameStat records with their arrival time. Once the oldest pending
 * record is at least 100 ms old, it reports the field-by-field mean of all pending records and
 * their count through TcrXrSdk, then starts a new window. A single instance is reached through
 * getInstance. stat itself does no locking around the shared deque.
 */
package com.tencent.tcr.xr;

import android.util.Pair;

import com.tencent.tcr.xr.api.TcrXrSdk;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class StatUtil {
    /**
     * Holds the pending records, oldest first, each paired with its System.currentTimeMillis at
     * insertion. The deque is emptied after each report.
     */
    private final ArrayDeque<Pair<Long, NativeXrFrameStat>> mStatRecords = new ArrayDeque<>();

    private static final class Holder {
        private static final StatUtil INSTANCE = new StatUtil();
    }

    private StatUtil() {

    }

    public static StatUtil getInstance() {
        return Holder.INSTANCE;
    }

    public void stat(NativeXrFrameStat stat) {
        long currentTime = System.currentTimeMillis();
        mStatRecords.add(new Pair<>(currentTime, stat));
        // The add just above means the deque is never empty here, so getFirst returns the oldest
        // record. Example: records at 0, 40 and 80 ms stay pending. A record at 105 ms triggers a
        // report over all four, including itself.
        Pair<Long, NativeXrFrameStat> firstRecord = mStatRecords.getFirst();
        if (firstRecord == null || currentTime - firstRecord.first < 100) {
            return;
        }
        // A new NativeXrFrameStat starts with every field at zero, so its fields act as running
        // sums before the division.
        NativeXrFrameStat avgStat = new NativeXrFrameStat();
        for (Pair<Long, NativeXrFrameStat> record : mStatRecords) {
            avgStat.frameLatency += record.second.frameLatency;
            avgStat.frameDecodeCost += record.second.frameDecodeCost;
            avgStat.frameCaptureCost += record.second.frameCaptureCost;
            avgStat.frameRenderCost += record.second.frameRenderCost;
            avgStat.transportCost += record.second.transportCost;
            avgStat.totalLatency += record.second.totalLatency;
            avgStat.submitLatency += record.second.submitLatency;
            avgStat.renderDelay += record.second.renderDelay;
            avgStat.vsyncDuration += record.second.vsyncDuration;
            avgStat.predicateLatency += record.second.predicateLatency;
            avgStat.actualLatency += record.second.actualLatency;
            avgStat.posePositionDiff += record.second.posePositionDiff;
            avgStat.poseOrientationDiff += record.second.poseOrientationDiff;
        }
        // The size is at least 1 at this point, so none of these divisions divide by zero.
        avgStat.frameLatency /= mStatRecords.size();
        avgStat.frameDecodeCost /= mStatRecords.size();
        avgStat.frameCaptureCost /= mStatRecords.size();
        avgStat.frameRenderCost /= mStatRecords.size();
        avgStat.transportCost /= mStatRecords.size();
        avgStat.totalLatency /= mStatRecords.size();
        avgStat.submitLatency /= mStatRecords.size();
        avgStat.renderDelay /= mStatRecords.size();
        avgStat.vsyncDuration /= mStatRecords.size();
        avgStat.predicateLatency /= mStatRecords.size();
        avgStat.actualLatency /= mStatRecords.size();
        avgStat.posePositionDiff /= mStatRecords.size();
        avgStat.poseOrientationDiff /= mStatRecords.size();

        // frames is the number of records in the window, 4 in the example above. Clearing after
        // the report means the next call opens a fresh window timed from itself.
        report(avgStat, mStatRecords.size());
        mStatRecords.clear();
    }


    /**
     * The frame count is boxed as a Long and each average as a Float before being handed to the
     * SDK's report method.
     */
    private void report(NativeXrFrameStat stat, long frames) {
        Map<String, Object> data = new HashMap<>();
        data.put("xr_frames", frames);
        data.put("xr_frame_latency", stat.frameLatency);
        data.put("xr_frame_decode", stat.frameDecodeCost);
        data.put("xr_frame_capture", stat.frameCaptureCost);
        data.put("xr_frame_render", stat.frameRenderCost);
        data.put("xr_transport", stat.transportCost);
        data.put("xr_total_latency", stat.totalLatency);
        data.put("xr_submit_latency", stat.submitLatency);
        data.put("xr_render_delay", stat.renderDelay);
        data.put("xr_vsync_duration", stat.vsyncDuration);
        data.put("xr_predicate_latency", stat.predicateLatency);
        data.put("xr_actual_latency", stat.actualLatency);
        data.put("xr_pose_pos_diff", stat.posePositionDiff);
        data.put("xr_pose_ori_diff", stat.poseOrientationDiff);

        TcrXrSdk.getInstance().report(data);
    }
}

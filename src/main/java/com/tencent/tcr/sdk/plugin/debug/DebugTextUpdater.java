/*
 * Refreshes a DebugPanel's text views from one StreamStats and one ServerSession each time it
 * runs. All three objects are fixed at construction, so new values arrive only through changed
 * fields in the same stats object or a new updater. run sets view text, so under Android's view
 * rule it has to execute on the UI thread. With a null session it returns before writing anything,
 * stats included.
 */
package com.tencent.tcr.sdk.plugin.debug;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.StreamStats;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager.DebugPanel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DebugTextUpdater implements Runnable {
    public final DebugPanel panel;
    public final StreamStats stats;
    public final ServerSession session;

    public DebugTextUpdater(DebugPanel panel, StreamStats stats, ServerSession session) {
        this.panel = panel;
        this.stats = stats;
        this.session = session;
    }

    @Override
    public void run() {
        if (session == null) {
            LogUtils.w("DebugViewManager", "setSdkTextInternal()serverSession=null");
            return;
        }
        // Time is value-only and not pinned, so it keeps its first-insertion slot. Each run
        // replaces its value, formatted to the millisecond by the panel's dateFormat.
        panel.generalInfoView.addEntry("Time", panel.dateFormat.format(System.currentTimeMillis()), true, false);
        // These pinned entries are moved below every unpinned entry on each addEntry call.
        // addEntry is called four times per run, and each call rebuilds the text.
        panel.generalInfoView.addEntry("Client Version:", "0.0.8", false, true);
        panel.generalInfoView.addEntry("Build Time:", "20231129_1958", false, true);

        // played time as hours:minutes:seconds
        long played = stats.playedSeconds;
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(played);
        long minutes = unit.toMinutes(played) - unit.toHours(played) * 60L;
        long seconds = unit.toSeconds(played) - unit.toMinutes(played) * 60L;
        Locale locale = Locale.ENGLISH;
        panel.generalInfoView.addEntry("Played:",
                String.format(locale, "%d:%d:%d", hours, minutes, seconds), false, true);

        // Shows both addresses: the one picked by getServerIp (sourceIp when it differs) and the
        // raw server_ip from getOcIp.
        panel.serverInfoView.setText(DebugPanel.formatLine("Server Version: %s", session.serverVersion)
                + DebugPanel.formatLine("RequestId: %s", session.requestID)
                + DebugPanel.formatLine("ServerIp: %s", session.getServerIp())
                + DebugPanel.formatLine("OC Ip: %s", session.getOcIp())
                + DebugPanel.formatLine("InstanceType: %s", session.instanceType)
                + DebugPanel.formatLine("Region: %s", session.region));

        // formatLine formats with the default locale, unlike the explicit Locale.ENGLISH used for
        // Played and the freeze values.
        panel.codecView.setText(DebugPanel.formatLine("Codec: %s", stats.codec)
                + DebugPanel.formatLine("CodecImpl: %s", stats.codecImpl)
                + DebugPanel.formatLine("Resolution: %s x %s", stats.videoWidth, stats.videoHeight)
                + DebugPanel.formatLine("1stAudioPacket/1stVideoPacket: %sms/%sms",
                stats.firstAudioPacketMs, stats.firstVideoPacketMs)
                + DebugPanel.formatLine("connectTime/1stRender: %sms/%sms",
                stats.connectTimeMs, stats.firstRenderMs));

        // One decimal place with a '.' separator under Locale.ENGLISH; for example, 2.36 becomes
        // "2.4".
        String freezeDuration = String.format(locale, "%.1f", stats.freezeDuration);
        String freezeLast10s = String.format(locale, "%.1f", stats.freezeLast10s);
        // Divides by 1024 twice before the panel's #.### format. For example, 1572864 becomes 1.5,
        // shown as "1.5", and 2097152 becomes 2.0, shown as "2".
        String videoBitrateReceived = panel.decimalFormat.format(stats.videoBitrateReceived / 1024.0 / 1024.0);
        String videoBitrateSent = panel.decimalFormat.format(stats.videoBitrateSent / 1024.0 / 1024.0);
        String audioBitrateReceived = panel.decimalFormat.format(stats.audioBitrateReceived / 1024.0 / 1024.0);
        String audioBitrateSent = panel.decimalFormat.format(stats.audioBitrateSent / 1024.0 / 1024.0);
        panel.frameStatsView.setText(DebugPanel.formatLine("Frames: Received/Decode/Drop: %s/%s/%s",
                stats.framesReceived, stats.framesDecoded, stats.framesDropped)
                + DebugPanel.formatLine("Video Packet: Received/Sent/Lost: %s/%s/%s",
                stats.videoPacketsReceived, stats.videoPacketsSent, stats.videoPacketsLost)
                + DebugPanel.formatLine("Audio Packet: Received/Sent/Lost: %s/%s/%s",
                stats.audioPacketsReceived, stats.audioPacketsSent, stats.audioPacketsLost)
                + DebugPanel.formatLine("FreezeCnt/FreezeDuration/FreezeLast10s: %s/%s/%s",
                stats.freezeCount, freezeDuration, freezeLast10s)
                + DebugPanel.formatLine("VideoBitrate(Received): %sMbit/s", videoBitrateReceived)
                + DebugPanel.formatLine("VideoBitrate(sent): %sMbit/s", videoBitrateSent)
                + DebugPanel.formatLine("AudioBitrate(Received): %sMbit/s", audioBitrateReceived)
                + DebugPanel.formatLine("AudioBitrate(Sent): %sMbit/s", audioBitrateSent)
                + DebugPanel.formatLine("Fps:Received/Decode/Render: %s/%s/%s",
                stats.fpsReceived, stats.fpsDecoded, stats.getRenderFps()));

        panel.networkView.setText(DebugPanel.formatLine("Stun Ping(Request/Response): %s/%s",
                stats.stunPingRequests, stats.stunPingResponses)
                + DebugPanel.formatLine("JitterBuffer: %sms", stats.jitterBufferMs)
                + DebugPanel.formatLine("RTT: %sms", stats.rttMs)
                + DebugPanel.formatLine("Gate_RTT: %sms", 0L)
                + DebugPanel.formatLine("Baidu_RTT: %sms", 0L)
                + DebugPanel.formatLine("Ack Cost: %sms", stats.ackCostMs)
                + DebugPanel.formatLine("Nack: %s", stats.nackCount)
                + DebugPanel.formatLine("Target Delay: %sms", stats.targetDelayMs)
                + DebugPanel.formatLine("Current Delay: %sms", stats.currentDelayMs));
    }
}

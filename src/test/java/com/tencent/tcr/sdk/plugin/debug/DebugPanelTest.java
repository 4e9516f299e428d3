/*
 * Robolectric tests for DebugPanel, the debug overlay, built here with a null attribute set and a
 * zero style. They check which child views sit where in the portrait and landscape layouts, run
 * DebugTextUpdater with a StreamStats and a ServerSession and compare the formatted text, and post
 * event lines from the main thread and from a worker thread. The field initialiser runs once per
 * test instance, after Robolectric applies that test's configuration, so the landscape qualifier
 * takes effect before the panel is built.
 */
package com.tencent.tcr.sdk.plugin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;
import android.widget.LinearLayout;

import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.StreamStats;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager.DebugPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The debug overlay: its layouts, the stats it shows and its event lines.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {
    private final DebugPanel panel = new DebugPanel(RuntimeEnvironment.getApplication(), null, 0);

    @Test
    public void portraitStacksViewsInOneColumn() {
        // In portrait every view sits in one vertical column, with local events first and frame
        // stats last.
        assertEquals(1, panel.getChildCount());
        LinearLayout column = (LinearLayout) panel.getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        assertEquals(7, column.getChildCount());
        assertSame(panel.localEventView, column.getChildAt(0));
        assertSame(panel.generalInfoView, column.getChildAt(2));
        assertSame(panel.frameStatsView, column.getChildAt(6));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesTwoRows() {
        // Landscape splits into two rows: the top row holds a left and a right column, and the
        // bottom row is horizontal with frame stats before network.
        assertEquals(2, panel.getChildCount());
        LinearLayout top = (LinearLayout) panel.getChildAt(0);
        // The left column starts with general info and has codec third; the right column starts
        // with sent events.
        LinearLayout left = (LinearLayout) top.getChildAt(0);
        LinearLayout right = (LinearLayout) top.getChildAt(1);
        assertSame(panel.generalInfoView, left.getChildAt(0));
        assertSame(panel.codecView, left.getChildAt(2));
        assertSame(panel.sentEventView, right.getChildAt(0));
        LinearLayout bottom = (LinearLayout) panel.getChildAt(1);
        assertEquals(LinearLayout.HORIZONTAL, bottom.getOrientation());
        assertSame(panel.frameStatsView, bottom.getChildAt(0));
        assertSame(panel.networkView, bottom.getChildAt(1));
    }

    @Test
    public void updaterShowsStatsAndSession() {
        StreamStats stats = new StreamStats();
        // 3725 s is 1 h 2 min 5 s, which the Played line prints as 1:2:5 without zero padding.
        stats.playedSeconds = 3725;
        stats.codec = "H264";
        // 2097152 is 2 x 1024 x 1024 and appears below as the whole figure 2Mbit/s.
        stats.videoBitrateReceived = 2097152;
        stats.fpsRendered = 58;
        // With a null session the updater leaves the general info text empty.
        new DebugTextUpdater(panel, stats, null).run();
        assertEquals("", panel.generalInfoView.getText().toString());

        // Code 0, an sdp and a request id are enough for parse to return a session.
        ServerSession session = ServerSession.parse("{\"code\":0,\"sdp\":\"v\",\"request_id\":\"r-9\"}");
        new DebugTextUpdater(panel, stats, session).run();
        String general = panel.generalInfoView.getText().toString();
        // Played is the last entry of the general text, and every entry ends with a space before
        // its line break.
        assertTrue(general.endsWith("Played:: 1:2:5 \n"));
        assertTrue(general.contains("Client Version:: 0.0.8 \n"));
        assertTrue(panel.serverInfoView.getText().toString().contains("RequestId: r-9\n"));
        assertTrue(panel.codecView.getText().toString().startsWith("Codec: H264\n"));
        String frameStats = panel.frameStatsView.getText().toString();
        assertTrue(frameStats.contains("VideoBitrate(Received): 2Mbit/s\n"));
        // The order is received/decode/render; only the render count was set, so the other two
        // print 0.
        assertTrue(frameStats.contains("Fps:Received/Decode/Render: 0/0/58\n"));
        // An RTT that was never set prints as 0ms.
        assertTrue(panel.networkView.getText().toString().contains("RTT: 0ms\n"));
    }

    @Test
    public void showsEventsAndPinnedOrValueOnlyEntries() throws Exception {
        // Called on the test's main thread, the text is set before the call returns.
        DebugPanel.showLocalEvent(panel, "local-1");
        assertEquals("local-1", panel.localEventView.getText().toString());
        // Called from a worker thread; the test joins it and then runs the pending main-looper
        // tasks before reading the text.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                DebugPanel.showSentEvent(panel, "sent-1");
            }
        });
        sender.start();
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sent-1", panel.sentEventView.getText().toString());

        DebugInfoView info = panel.generalInfoView;
        // The flags decide placement: "a", passed true as the last flag, ends up after the others;
        // "Time", passed true as the third flag, prints only its value; the second "b" replaces
        // the first in place, ahead of "Time".
        info.addEntry("a", "1", false, true);
        info.addEntry("b", "2", false, false);
        info.addEntry("Time", "12:00", true, false);
        info.addEntry("b", "3", false, false);
        assertEquals("b: 3 \n12:00\na: 1 \n", info.getText().toString());

        // A platform layout supplies a real AttributeSet; moving the parser to the first start tag
        // puts it on the root element, whose id the view then reads.
        XmlResourceParser layout = RuntimeEnvironment.getApplication().getResources()
                .getLayout(android.R.layout.simple_list_item_1);
        while (layout.next() != XmlPullParser.START_TAG) {
        }
        info = new DebugInfoView(RuntimeEnvironment.getApplication(), Xml.asAttributeSet(layout));
        assertEquals(android.R.id.text1, info.getId());
    }
}

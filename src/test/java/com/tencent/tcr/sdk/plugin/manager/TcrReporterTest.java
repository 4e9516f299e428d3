/*
 * Robolectric tests for TcrReporter and ActivityMonitor. Each test gets a reporter whose Volley
 * queue runs on RecordingNetwork, so sent bulks can be read back by body text, and a request_id
 * common parameter that every record and log should carry. The tests cover the record cap,
 * flushing with and without a signature key, re-queueing a failed bulk, holding logs until the
 * pending list is cleared, and the foreground changes of a monitored activity reaching observers
 * and the shared reporter.
 */
package com.tencent.tcr.sdk.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * The reporter's records, bulks and logs, and the foreground monitor that feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrReporterTest {
    private final TcrReporter reporter = new TcrReporter();
    private final RecordingNetwork network = new RecordingNetwork();

    {
        // Runs before each test, so every request this reporter makes lands in RecordingNetwork.
        reporter.requestQueue = network.startQueue();
        reporter.commonParams.put("request_id", "r-1");
    }

    @Test
    public void recordsCarryCommonParamsAndStopAtCap() throws Exception {
        // A record merges the common params with the event fields and a positive timestamp.
        assertTrue(reporter.addEvent("fps", 60));
        JSONObject record = reporter.pendingRecords.get(0);
        assertEquals("r-1", record.getString("request_id"));
        assertEquals(60, record.getInt("fps"));
        assertTrue(record.getLong("timestamp") > 0);
        // Empty or null parameter maps are refused.
        assertFalse(reporter.addEventParams(Collections.<String, Object>emptyMap()));
        assertFalse(reporter.addEventParams(null));

        // One record plus 299 more makes 300; the next add is refused and the list stays at 300.
        for (int i = 1; i < 300; i++) {
            assertTrue(reporter.addEventParams(Collections.<String, Object>singletonMap("n", i)));
        }
        assertFalse(reporter.addEvent("fps", 61));
        assertEquals(300, reporter.pendingRecords.size());
    }

    @Test
    public void flushSendsSignedBulkAndPutsBackFailedOne() throws Exception {
        reporter.addEvent("fps", 60);
        // Without a signature key, flushing sends nothing and leaves the record pending.
        TcrReporter.flushRecords(reporter);
        assertEquals(1, reporter.pendingRecords.size());
        assertNull(network.requests.poll(200, TimeUnit.MILLISECONDS));

        // With a key the pending record is sent; a second flush with nothing pending sends
        // nothing.
        reporter.signatureKey = "key-1";
        TcrReporter.flushRecords(reporter);
        assertNotNull(network.next("\"fps\":60"));
        TcrReporter.flushRecords(reporter);
        assertNull(network.requests.poll(100, TimeUnit.MILLISECONDS));
        reporter.addEvent("fps", 59);
        TcrReporter.flushRecords(reporter);
        String[] request = network.next("\"fps\":59");
        // The bulk goes to report_metric_bulk with the signature in the sig query parameter, and
        // the body names the metric cg_client_stat with one record in bulk.
        assertTrue(request[0].matches("https://stats-collector\\.example/report_metric_bulk\\?sig=[0-9a-f]{64}"));
        JSONObject body = new JSONObject(request[1]);
        assertEquals("cg_client_stat", body.getString("metric"));
        assertEquals(1, body.getJSONArray("bulk").length());

        // After a failed send the record returns to pendingRecords on another thread, so the test
        // polls for up to 5 s.
        network.fail = true;
        reporter.addEvent("fps", 58);
        TcrReporter.flushRecords(reporter);
        assertNotNull(network.next("\"fps\":58"));
        long end = System.currentTimeMillis() + 5000;
        while (reporter.pendingRecords.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(58, reporter.pendingRecords.get(0).getInt("fps"));

        network.fail = false;
        ArrayList<JSONObject> records = new ArrayList<>();
        // sendReportDirect posts to the URL given; here it comes back unchanged, with no sig
        // added.
        reporter.sendReportDirect(10001, new JSONArray().put(new JSONObject().put("fps", 57)),
                "https://stats-collector.example/report_metric_bulk", records);
        assertEquals("https://stats-collector.example/report_metric_bulk", network.next("\"fps\":57")[0]);
    }

    @Test
    public void logsAreHeldUntilReleasedThenSent() throws Exception {
        reporter.signatureKey = "key-1";
        // While pendingLogs is non-null, reportLog only appends to it and nothing is sent.
        reporter.reportLog("held");
        assertEquals(Collections.singletonList("held"), reporter.pendingLogs);
        assertNull(network.requests.poll(200, TimeUnit.MILLISECONDS));

        // Setting pendingLogs to null releases logging, after which reportLog sends straight to
        // report_log_bulk.
        reporter.pendingLogs = null;
        reporter.reportLog("sent");
        String[] request = network.next("sent");
        assertTrue(request[0].startsWith("https://stats-collector.example/report_log_bulk?sig="));
        JSONObject body = new JSONObject(request[1]);
        assertEquals("cg_client_log", body.getString("metric"));
        JSONObject log = body.getJSONArray("bulk").getJSONObject(0);
        assertEquals("sent", log.getString("content"));
        // Log entries carry the common params as well.
        assertEquals("r-1", log.getString("request_id"));
    }

    @Test
    public void monitoredActivityStartAndStopReachObserversAndReporter() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Initialising the SDK ties the shared ActivityMonitor to the application; an init failure
        // fails the test.
        TcrSdk.getInstance().init(application, null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        // The shared reporter gets the recording queue, so records from the monitor stay local.
        TcrReporter.ReporterHolder.INSTANCE.requestQueue = network.startQueue();
        ActivityMonitor monitor = ActivityMonitor.MonitorHolder.INSTANCE;
        assertEquals(application, monitor.mApplication);
        final List<Object> events = new ArrayList<>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object event) {
                events.add(event);
            }
        };
        monitor.addObserver(observer);
        ActivityController<Activity> monitored = Robolectric.buildActivity(Activity.class).create();
        // Only this activity is watched for foreground changes.
        monitor.mMonitoredActivity = new WeakReference<>(monitored.get());

        // Starting and stopping an activity that is not monitored notifies nobody.
        Robolectric.buildActivity(Activity.class).create().start().stop();
        assertTrue(events.isEmpty());
        // Starting the monitored activity sets mIsForeground and notifies 0; stopping it clears
        // the flag and notifies 1.
        monitored.start();
        assertTrue(monitor.mIsForeground);
        monitored.stop();
        assertFalse(monitor.mIsForeground);
        monitor.deleteObserver(observer);
        assertEquals(java.util.Arrays.<Object>asList(0, 1), events);
        List<JSONObject> records = TcrReporter.ReporterHolder.INSTANCE.pendingRecords;
        // The shared reporter's last record has foreground_chg 1, the value of the last
        // notification.
        assertEquals(1, records.get(records.size() - 1).getInt("foreground_chg"));
    }
}

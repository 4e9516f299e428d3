/*
 * Collects telemetry as JSON records and posts them in bulk over Volley to a stats endpoint.
 * Requests are signed with an HMAC, or sent unsigned when the `debug_direct_link` property is
 * true. `addEvent` and `addEventParams` build a record from the common params, a timestamp and the
 * event fields, then queue it under `recordsLock`. `flushRecords` swaps out the pending list and
 * sends it as one batch, and failed data sends put their records back. `reportLog` buffers lines
 * while `pendingLogs` is non-null, otherwise sends each line alone and drops it on failure.
 * `requestQueue` must be set before any send.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.hide.ThreadPools;
import com.tencent.tcr.sdk.plugin.network.NetworkRequest;
import com.tencent.tcr.sdk.plugin.utils.CharsetConstants;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcrReporter {
    private static final String TAG = "TcrReporter";

    /**
     * Read once at class initialisation, so changing the property later has no effect in this
     * process.
     */
    public static final boolean DEBUG_DIRECT_LINK = Boolean.parseBoolean(
            PropertyUtils.getQuickly("debug_direct_link", "false"));

    private static final String KEY_SIG = "sig";

    private static final String URL_BASE = "https://stats-collector.example";

    private static final String URL_REPORT_LOG = URL_BASE + "/report_log_bulk";
    private static final String URL_REPORT_DATA = URL_BASE + "/report_metric_bulk";

    private static final int METRIC_LOG = 10000;
    private static final String METRIC_LOG_NAME = "cg_client_log";

    private static final int METRIC_DATA = 10001;
    private static final String METRIC_DATA_NAME = "cg_client_stat";

    /**
     * addRecord refuses a record once the list holds this many. Records put back after a failed
     * send bypass the cap.
     */
    private static final int MAX_PENDING_RECORDS = 300;

    /**
     * Copied into every data record first, so an event field with the same key replaces the common
     * value, because `JSONObject.put` overwrites.
     */
    public final ConcurrentHashMap<String, Object> commonParams = new ConcurrentHashMap<>();
    /**
     * Zero-length arrays used only as monitors for the two pending lists.
     */
    public final byte[] recordsLock = new byte[0];
    public final byte[] pendingLogsLock = new byte[0];
    /**
     * While this list is non-null, `reportLog` appends lines here instead of sending them.
     */
    public volatile ArrayList<String> pendingLogs = new ArrayList<>();
    public volatile ArrayList<JSONObject> pendingRecords = new ArrayList<>(MAX_PENDING_RECORDS);

    public volatile RequestQueue requestQueue;
    public volatile ScheduledFuture<?> flushTask;
    /**
     * HMAC key for signed sends. When null or empty, `sendReport` sends nothing and data records
     * go back to the queue.
     */
    public volatile String signatureKey;

    public static class ReporterHolder {
        public static final TcrReporter INSTANCE = new TcrReporter();
    }

    public boolean addEvent(String name, Object value) {
        JSONObject record = new JSONObject();
        putParams2Record(record, commonParams);
        // Put after the common params, so it overrides any common `"timestamp"`. An event named
        // `"timestamp"` would in turn replace it on the next line.
        putParam2Record(record, "timestamp", System.currentTimeMillis());
        putParam2Record(record, name, value);
        return addRecord(record);
    }

    public boolean addEventParams(Map<String, Object> params) {
        // A null or empty map queues nothing and returns false, unlike `addEvent`, which always
        // builds a record.
        if (params == null || params.isEmpty()) {
            return false;
        }

        JSONObject record = new JSONObject();
        putParams2Record(record, this.commonParams);
        putParam2Record(record, "timestamp", System.currentTimeMillis());
        putParams2Record(record, params);
        return addRecord(record);
    }

    public boolean addRecord(JSONObject record) {
        synchronized (this.recordsLock) {
            int size = this.pendingRecords.size();
            // With 300 records pending, the 301st call logs an error and returns false without
            // queuing.
            if (size >= MAX_PENDING_RECORDS) {
                LogUtils.e(TAG, "addRecord() fail. size=" + size);
                return false;
            }
            this.pendingRecords.add(record);
        }
        return true;
    }

    /**
     * Static and given the reporter explicitly. With nothing pending it returns before building a
     * request.
     */
    public static void flushRecords(TcrReporter reporter) {
        ArrayList<JSONObject> records;
        synchronized (reporter.recordsLock) {
            if (reporter.pendingRecords.size() == 0) {
                return;
            }

            // The list is swapped under the lock so callers can keep adding to the fresh list
            // while this batch is serialised and sent outside the lock.
            records = reporter.pendingRecords;
            reporter.pendingRecords = new ArrayList<>(MAX_PENDING_RECORDS);
        }

        JSONArray dataBulk = new JSONArray();
        for (JSONObject record : records) {
            dataBulk.put(record);
        }

        // The direct path posts without a `sig` query parameter and does not need `signatureKey`.
        if (DEBUG_DIRECT_LINK) {
            reporter.sendReportDirect(METRIC_DATA, dataBulk, URL_REPORT_DATA, records);
        } else {
            reporter.sendReport(METRIC_DATA, dataBulk, URL_REPORT_DATA, records);
        }
    }

    /**
     * Unsigned variant of `sendReport`. It builds the same `{"metric", "bulk"}` body and posts it
     * to `baseUrl` unchanged.
     */
    public final void sendReportDirect(final int metricType, final JSONArray dataBulk,
                                  final String baseUrl, final ArrayList<JSONObject> records) {
        final JSONObject reportJson = new JSONObject();
        try {
            String metric = (metricType == METRIC_DATA) ? METRIC_DATA_NAME : METRIC_LOG_NAME;
            reportJson.put("metric", metric);
            reportJson.put("bulk", dataBulk);
        } catch (JSONException e) {
            LogUtils.e(TAG, "doReport() e=" + e.getMessage());
        }

        final String json = reportJson.toString();

        LogUtils.v(TAG, "doReport() reportJson=" + reportJson);
        LogUtils.v(TAG, "doReport() url=" + baseUrl);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // Starts at 0, so a response that is not JSON or has no `"code"` only logs a
                // warning, and only a non-zero code logs an error.
                int code = 0;
                try {
                    JSONObject resultJson = new JSONObject(result);
                    code = resultJson.getInt("code");
                } catch (JSONException e) {
                    LogUtils.w(TAG, "doReport() json error. response=" + result);
                }
                if (code != 0) {
                    LogUtils.e(TAG, "doReport() code error. response=" + result);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only data sends pass a record list. Log sends pass null and take the other
                // branch, so null is never added back.
                if (metricType == METRIC_DATA) {
                    LogUtils.e(TAG, "report data failure:" + error + " msg=" + error.getMessage());
                    synchronized (recordsLock) {            // 恢复数据
                        pendingRecords.addAll(records);
                    }
                } else {
                    LogUtils.v(TAG, "report log failure:" + error + " msg=" + error.getMessage());
                }
            }
        };

        NetworkRequest request = new NetworkRequest(this.requestQueue,
                Request.Method.POST, baseUrl, listener, errorListener) {

            @Override
            public byte[] getBody() {
                // The body is the prepared JSON string, encoded with the default charset each time
                // Volley asks for it.
                return json.getBytes(CharsetConstants.DEFAULT_CHARSET);
            }

        };

        // Asynchronous: the listeners run later, when Volley completes or fails the request.
        this.requestQueue.add(request);
    }


    /**
     * Signed send. It appends `?sig=` plus a lowercase hex HMAC-SHA256 of the body's first bytes,
     * keyed with `signatureKey`.
     */
    public final void sendReport(final int metricType, final JSONArray dataBulk,
                            final String baseUrl, final ArrayList<JSONObject> records) {
        // Returns before sending; a data batch is put back on the queue for the next flush.
        if (TextUtils.isEmpty(this.signatureKey)) {
            LogUtils.w(TAG, "doReport() mSignatureKey empty");
            if (metricType == METRIC_DATA) {
                synchronized (recordsLock) {
                    pendingRecords.addAll(records);
                }
            }
            return;
        }

        final JSONObject reportJson = new JSONObject();
        try {
            String metric = (metricType == METRIC_DATA) ? METRIC_DATA_NAME : METRIC_LOG_NAME;
            reportJson.put("metric", metric);
            reportJson.put("bulk", dataBulk);
        } catch (JSONException e) {
            LogUtils.e(TAG, "doReport() e=" + e.getMessage());
        }

        final String json = reportJson.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("?").append(KEY_SIG).append("=");

        // signature: hex HMAC-SHA256 of at most the first 128 bytes of the body
        Charset charset = CharsetConstants.DEFAULT_CHARSET;
        byte[] data = json.getBytes(charset);
        String key = this.signatureKey;
        // A 300-byte body is signed over bytes 0..127 only. A 100-byte body is signed whole.
        if (data.length >= 128) {
            byte[] head = new byte[128];
            System.arraycopy(data, 0, head, 0, 128);
            data = head;
        }
        String sig;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(charset), "HmacSHA256"));
            byte[] digest = mac.doFinal(data);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; digest != null && i < digest.length; i++) {
                // Masking turns the signed byte into 0..255, so -1 gives `"ff"` rather than
                // `"ffffffff"`. A value like 0x0a gives `"a"` and is padded to `"0a"`.
                String hexByte = Integer.toHexString(digest[i] & 0xff);
                if (hexByte.length() == 1) {
                    hex.append('0');
                }
                hex.append(hexByte);
            }
            // A 32-byte digest yields 64 hex characters.
            sig = hex.toString().toLowerCase();
        } catch (Exception e) {
            LogUtils.e("StringUtil", "generate sha256 failure:" + e);
            // On any failure the signature is empty and the request still goes out with `?sig=`
            // and no value.
            sig = "";
        }
        sb.append(sig);
        // For example, `URL_REPORT_DATA + "?sig=" + 64 hex chars`.
        final String url = baseUrl + sb.toString();

        //--- send request ---

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                int code = 0;
                try {
                    JSONObject resultJson = new JSONObject(result);
                    code = resultJson.getInt("code");
                } catch (JSONException e) {
                    LogUtils.w(TAG, "doReport() json error. response=" + result);
                }
                if (code != 0) {
                    LogUtils.e(TAG, "doReport() code error. response=" + result);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (metricType == METRIC_DATA) {
                    LogUtils.e(TAG, "report data failure:" + error + " msg=" + error.getMessage());
                    synchronized (recordsLock) {            // 恢复数据
                        pendingRecords.addAll(records);
                    }
                } else {
                    LogUtils.v(TAG, "report log failure:" + error + " msg=" + error.getMessage());
                }
            }
        };

        NetworkRequest request = new NetworkRequest(this.requestQueue,
                Request.Method.POST, url, listener, errorListener) {

            @Override
            public byte[] getBody() {
                return json.getBytes(CharsetConstants.DEFAULT_CHARSET);
            }

        };

        // Queued for asynchronous delivery. A failed data batch is restored by the error listener
        // above.
        this.requestQueue.add(request);
    }

    public void reportLog(final String content) {
        // Checked once without the lock and again under it, because another thread may set
        // `pendingLogs` to null in between. In that case the line falls through to an immediate
        // send.
        ArrayList<String> list = pendingLogs;
        if (list != null) {
            synchronized (pendingLogsLock) {
                if (pendingLogs != null) {
                    pendingLogs.add(content);
                    return;
                }
            }
        }

        // Each log line becomes its own one-record bulk request on the worker executor, so the
        // caller never blocks on JSON building or sending.
        ThreadPools.WORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long timestamp = System.currentTimeMillis();
                    // Casts assume these common params are Strings. A missing key gives null, and
                    // `JSONObject.put` with a null value leaves that field out of the record.
                    String requestId = (String) commonParams.get("request_id");
                    String serverIp = (String) commonParams.get("server_ip");
                    String userId = (String) commonParams.get("user_id");
                    String deviceId = (String) commonParams.get("device_id");

                    JSONObject logRecord = new JSONObject();
                    logRecord.put("timestamp", timestamp);
                    logRecord.put("request_id", requestId);
                    logRecord.put("server_ip", serverIp);
                    logRecord.put("device_id", deviceId);
                    logRecord.put("user_id", userId);
                    logRecord.put("content", content);

                    JSONArray logBulk = new JSONArray();
                    logBulk.put(logRecord);

                    if (DEBUG_DIRECT_LINK) {
                        // Records are null because failed log sends are not put back.
                        sendReportDirect(METRIC_LOG, logBulk, URL_REPORT_LOG, null);
                    } else {
                        sendReport(METRIC_LOG, logBulk, URL_REPORT_LOG, null);
                    }
                } catch (JSONException e) {
                    LogUtils.d(TAG, "put " + content + " failed:" + e.getMessage());
                }
            }
        });
    }

    /**
     * A `JSONException` (for example, a non-finite double value) is logged, and the record is left
     * without that key.
     */
    public static void putParam2Record(JSONObject record, final String key, final Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record key=" + key
                    + " value=" + value + " e=" + e.getMessage());
        }
    }

    public static void putParams2Record(JSONObject record, Map<String, Object> params) {
        try {
            // A `JSONException` stops the loop. Entries already put stay in the record, and the
            // remaining ones are skipped.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                record.put(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record e=" + e.getMessage());
        }
    }

}

/*
 * Replaces Volley's HTTP transport in tests: each request passed to performRequest is queued for
 * inspection, and the reply is either a fixed success body or a thrown error, chosen by the
 * volatile fail flag. startQueue builds a real RequestQueue on top of it with no cache, one
 * network thread and responses delivered on a single-thread executor rather than the main looper.
 * next then lets a test wait for the request it cares about by matching body text.
 */
package com.tencent.tcr.sdk.plugin.manager;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.android.volley.ExecutorDelivery;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Volley network that records each request instead of sending it, answering {"code":0} or,
 * while fail is set, an error.
 */
public class RecordingNetwork implements Network {
    /**
     * Filled on Volley's network thread and drained by the test thread, hence a thread-safe
     * blocking queue.
     */
    public final BlockingQueue<Request<?>> requests = new LinkedBlockingQueue<>();
    public volatile boolean fail;

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // fail is read before the request is queued, so once a test sees a request its outcome is
        // already fixed; flipping fail afterwards cannot change it.
        boolean refuse = fail;
        requests.add(request);
        if (refuse) {
            throw new VolleyError("refused");
        }
        return new NetworkResponse("{\"code\":0}".getBytes());
    }

    public RequestQueue startQueue() {
        RequestQueue queue = new RequestQueue(new NoCache(), this, 1,
                new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        queue.start();
        return queue;
    }

    /**
     * The next request whose body contains text, or null after 5 s.
     */
    public String[] next(String text) throws Exception {
        Request<?> request;
        // Non-matching requests are taken off the queue and lost to later calls; each poll waits
        // up to 5 s, so the total wait can pass 5 s while other requests keep arriving.
        while ((request = requests.poll(5, TimeUnit.SECONDS)) != null) {
            String body = new String(request.getBody(), "UTF-8");
            if (body.contains(text)) {
                return new String[]{request.getUrl(), body};
            }
        }
        return null;
    }
}

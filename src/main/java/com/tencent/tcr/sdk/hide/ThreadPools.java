/*
 * All the session layer's scheduled work shares these two threads, so a task that blocks delays
 * the others, such as idle and stats checks.
 */
package com.tencent.tcr.sdk.hide;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ThreadPools {
    /**
     * Background work of the session layer: log sends, the reporter's flush, session set-up.
     */
    public static final ScheduledExecutorService WORK_EXECUTOR = Executors.newScheduledThreadPool(2);

    private ThreadPools() {
    }
}

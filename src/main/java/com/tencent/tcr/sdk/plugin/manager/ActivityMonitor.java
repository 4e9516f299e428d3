/*
 * Tracks whether one chosen activity is visible and broadcasts each change to
 * `java.util.Observable` observers. Once `lifecycleCallbacks` is registered with an `Application`,
 * only the started and stopped callbacks act, and only when the activity is the one held in
 * `mMonitoredActivity`. On a match they update `mIsForeground`, notify observers with 0 for
 * foreground or 1 for background, and queue a `"foreground_chg"` event in `TcrReporter`. The other
 * callbacks only log.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.component.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * app前后台监视器
 *
 */
public class ActivityMonitor extends Observable {
    private static final String TAG = "ActivityMonitor";

    /**
     * Value passed to observers when the monitored activity starts. The stop path passes the
     * literal 1.
     */
    public static final int FOREGROUND_EVENT = 0;

    /**
     * Holder idiom: the JVM creates `INSTANCE` when `MonitorHolder` is first used, and class
     * initialisation makes that creation thread-safe.
     */
    public static final class MonitorHolder {
        public static final ActivityMonitor INSTANCE = new ActivityMonitor();
    }

    public volatile Application mApplication;
    public volatile boolean mIsForeground = true;
    /**
     * Held weakly so the monitor does not keep the activity alive. A null or cleared reference
     * matches no activity, so no events fire.
     */
    public volatile WeakReference<Activity> mMonitoredActivity;

    private void markChangedOnForeground() {
        // `Observable.notifyObservers` does nothing unless the changed flag is set, so this must
        // run before each notify. Notifying clears the flag again.
        setChanged();
    }

    private void markChangedOnBackground() {
        setChanged();
    }

    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks
            = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtils.d(TAG, "onActivityCreated:" + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Activity monitoredActivity = mMonitoredActivity == null
                    ? null : mMonitoredActivity.get();
            LogUtils.d(TAG, "onActivityStarted() monitoredActivity=" + monitoredActivity
                    + " activity=" + activity);
            // Identity comparison: only the exact monitored instance counts, not another instance
            // of the same activity class.
            if (monitoredActivity == activity) {
                LogUtils.i(TAG, "mIsForeground=true");
                mIsForeground = true;
                markChangedOnForeground();
                // The int is autoboxed, so observers receive an `Integer` (0 here, 1 on stop) as
                // the `arg` of `update`.
                notifyObservers(FOREGROUND_EVENT);
                TcrReporter.ReporterHolder.INSTANCE.addEvent("foreground_chg", 0L);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtils.d(TAG, "onActivityResumed:" + activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtils.d(TAG, "onActivityPaused:" + activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Activity monitoredActivity = mMonitoredActivity == null
                    ? null : mMonitoredActivity.get();
            LogUtils.d(TAG, "onActivityStopped() monitoredActivity=" + monitoredActivity
                    + " activity=" + activity);
            if (monitoredActivity == activity) {
                LogUtils.i(TAG, "mIsForeground=false");
                mIsForeground = false;
                markChangedOnBackground();
                notifyObservers(1);
                TcrReporter.ReporterHolder.INSTANCE.addEvent("foreground_chg", 1L);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.d(TAG, "onActivitySaveInstanceState:" + activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtils.d(TAG, "onActivityDestroyed:" + activity);
        }
    };
}

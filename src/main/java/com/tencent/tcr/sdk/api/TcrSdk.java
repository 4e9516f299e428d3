/*
 * Process-wide singleton holding the application context and the EGL context shared with
 * rendering. init() fills both, creating an OpenGL ES 2 context when none is given, then starts
 * the reporter's Volley queue and registers the activity monitor's lifecycle callbacks.
 * createTcrSession() then makes sessions without checking that init() ran.
 */
package com.tencent.tcr.sdk.api;

import android.app.Application;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.android.volley.toolbox.Volley;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;
import com.tencent.tcr.sdk.plugin.manager.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;

/**
 * Entry point of the session layer: init() once, then createTcrSession() for each session.
 */
public class TcrSdk {
    private static final String TAG = "TcrSdk";
    /**
     * Error code passed to onFailure when no usable EGL context exists.
     */
    public static final int ERROR_EGL_CONTEXT = -1;

    private volatile Context mContext;
    private volatile EGLContext mEGLContext;

    /**
     * The holder class loads on the first getInstance(), and class initialization makes the single
     * instance without explicit locking.
     */
    private static class Holder {
        private static final TcrSdk sINSTANCE = new TcrSdk();
    }

    private TcrSdk() {
    }

    public static TcrSdk getInstance() {
        return Holder.sINSTANCE;
    }

    /**
     * Keeps the application context and the EGL context to share, making its own (OpenGL ES 2)
     * when eglContext is null; starts the reporter's request queue and the foreground monitor.
     * The callback fails when no EGL context can be made.
     */
    public void init(Context context, EGLContext eglContext, AsyncCallback<Void> callback) {
        mContext = context.getApplicationContext();
        // A given context is used as is, even EGL_NO_CONTEXT, which the next check then rejects.
        mEGLContext = eglContext != null ? eglContext : createEGLContext();
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            // Both fields stay set from above on this path; the reporter and monitor are left
            // untouched.
            callback.onFailure(ERROR_EGL_CONTEXT, "create EGL context failed, error=" + EGL14.eglGetError());
            return;
        }
        TcrReporter.ReporterHolder.INSTANCE.requestQueue = Volley.newRequestQueue(mContext);
        ActivityMonitor monitor = ActivityMonitor.MonitorHolder.INSTANCE;
        // The cast requires the application context to be an Application.
        monitor.mApplication = (Application) mContext;
        monitor.mApplication.registerActivityLifecycleCallbacks(monitor.lifecycleCallbacks);
        LogUtils.i(TAG, "init() success");
        callback.onSuccess(null);
    }

    private static EGLContext createEGLContext() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            LogUtils.e(TAG, "createEGLContext() no EGL display");
            return null;
        }
        // An RGBA 8888 config that OpenGL ES 2 can render to.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; finding none means no context.
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            LogUtils.e(TAG, "createEGLContext() no EGL config");
            return null;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // No share context; on failure EGL returns EGL_NO_CONTEXT, which init() treats as failure.
        return EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    }

    /**
     * Replaces the shared context without the checks init() makes.
     */
    public void setEGLContext(EGLContext eglContext) {
        mEGLContext = eglContext;
    }

    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * Each call makes a new session, which reports STATE_INITED shortly afterwards on a pool
     * thread.
     */
    public TcrSession createTcrSession(TcrSessionConfig config) {
        return new TcrSessionImpl(config);
    }
}

/*
 * TcrSdk.init reports through it: onSuccess(null), or onFailure with ERROR_EGL_CONTEXT.
 */
package com.tencent.tcr.sdk.api;

/**
 * Result of an asynchronous call: onSuccess with the value, or onFailure with a code and message.
 */
public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorMsg);
}

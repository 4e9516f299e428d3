package com.tencent.tcr.sdk.api.data;

/**
 * The screen_config object of a server session.
 */
public class ScreenConfig {
}

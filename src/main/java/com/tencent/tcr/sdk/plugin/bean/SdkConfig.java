package com.tencent.tcr.sdk.plugin.bean;

/**
 * The sdk_config object of a server session.
 */
public class SdkConfig {
}

package com.tencent.tcr.sdk.plugin.bean;

/**
 * The video object of a server session.
 */
public class VideoResolution {
}

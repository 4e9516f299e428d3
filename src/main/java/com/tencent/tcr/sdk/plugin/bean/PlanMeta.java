package com.tencent.tcr.sdk.plugin.bean;

/**
 * The plan_meta object of a server session.
 */
public class PlanMeta {
}

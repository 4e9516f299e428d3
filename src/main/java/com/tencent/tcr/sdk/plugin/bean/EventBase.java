/*
 * Gson writes the type field under the JSON key type when a message is serialized.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the messages sent on a business channel; type names the message.
 */
public class EventBase {
    @SerializedName("type")
    public String type;

    public EventBase(String type) {
        this.type = type;
    }
}

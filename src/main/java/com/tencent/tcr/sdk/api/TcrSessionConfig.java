/*
 * Copies each Builder field into a final field; the map and list are shared by reference, so later
 * changes to them reach every config that holds them.
 */
package com.tencent.tcr.sdk.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one TcrSession, made through builder().
 */
public class TcrSessionConfig {
    /**
     * 0 by default, which turns the idle check off.
     */
    public final long idleThresholdMs;
    public final boolean enableLowLegacyRendering;
    public final Map<String, Object> clientSessionExtra;
    /**
     * Empty by default, so sendBizData rejects every channel until channels are set.
     */
    public final List<String> bizChannels;
    /**
     * May be null; the session then drops its events.
     */
    public final TcrSession.Observer observer;

    private TcrSessionConfig(Builder builder) {
        idleThresholdMs = builder.idleThresholdMs;
        enableLowLegacyRendering = builder.enableLowLegacyRendering;
        clientSessionExtra = builder.clientSessionExtra;
        bizChannels = builder.bizChannels;
        observer = builder.observer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long idleThresholdMs;
        private boolean enableLowLegacyRendering;
        /**
         * Each Builder starts with its own empty map, so the client session holds only sdp unless
         * extras are set.
         */
        private Map<String, Object> clientSessionExtra = new HashMap<>();
        private List<String> bizChannels = Collections.emptyList();
        private TcrSession.Observer observer;

        private Builder() {
        }

        /**
         * A connected session that sends no business data for this many milliseconds closes
         * itself; 0 or less never does.
         */
        public Builder idleThreshold(long ms) {
            idleThresholdMs = ms;
            return this;
        }

        public Builder enableLowLegacyRendering(boolean enable) {
            enableLowLegacyRendering = enable;
            return this;
        }

        /**
         * Entries added to the client session next to its sdp.
         */
        public Builder setClientSessionExtra(Map<String, Object> extra) {
            // Must not be null, because the session iterates it when making the client session; an
            // entry keyed sdp replaces the offer.
            clientSessionExtra = extra;
            return this;
        }

        /**
         * The only channels sendBizData accepts.
         */
        public Builder setBizChannels(List<String> channels) {
            // Must not be null, because sendBizData calls contains on it.
            bizChannels = channels;
            return this;
        }

        public Builder observer(TcrSession.Observer observer) {
            this.observer = observer;
            return this;
        }

        /**
         * Can be called again; configs built from one builder share its map and list.
         */
        public TcrSessionConfig build() {
            return new TcrSessionConfig(this);
        }
    }
}

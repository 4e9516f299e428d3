/*
 * Holds the fixed settings for one XR streaming session. They are built through a Builder that
 * starts from the observer, controller id and eye info, and optionally takes the recommended and
 * target resolutions, FFR, super-resolution ratio and wide-FOV flags. build() accepts only two
 * controller ids and requires a positive recommended per-eye resolution. When a check fails it
 * logs and returns null rather than throwing. The private constructor then copies every builder
 * field unchanged.
 */
package com.tencent.tcr.xr.api;

import android.text.TextUtils;

import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.util.Locale;

public class TcrXrConfig {
    private static final String TAG = "TcrXrConfig";
    public final EyeInfo eyeInfo;
    public final String controller;
    public final float srRatio;
    public final boolean enableFFR;
    public final boolean enableWideFov;
    public final TcrXrObserver observer;
    public final int hmdRecommendedWidth; ///头显当前渲染眼睛渲染分辨率
    public final int hmdRecommendedHeight;///头显当前渲染眼睛渲染分辨率
    public final int targetResolutionWidth; ///希望云端渲染到的目标分辨率。

    private TcrXrConfig(Builder builder) {
        eyeInfo = builder.eyeInfo;
        controller = builder.controller;
        enableFFR = builder.enableFFR;
        srRatio = builder.srRatio;
        enableWideFov = builder.enableWideFov;
        observer = builder.observer;
        hmdRecommendedWidth = builder.hmdRecommendedWidth;
        hmdRecommendedHeight = builder.hmdRecommendedHeight;
        targetResolutionWidth = builder.targetResolutionWidth;
    }

    /**
     * The three arguments are the values build() has no usable defaults for, and the controller
     * given here replaces the builder's field initializer.
     */
    public static Builder builder(TcrXrObserver observer, String controller, EyeInfo eyeInfo) {
        return new Builder(observer, controller, eyeInfo);
    }

    @Override
    public String toString() {
        return "TcrXrConfig{" +
                "eyeInfo=" + eyeInfo +
                ", controller='" + controller + '\'' +
                ", srRatio=" + srRatio +
                ", enableFFR=" + enableFFR +
                ", enableWideFov=" + enableWideFov +
                ", observer=" + observer +
                ", hmdRecommendedWidth=" + hmdRecommendedWidth +
                ", hmdRecommendedHeight=" + hmdRecommendedHeight +
                ", targetResolutionWidth=" + targetResolutionWidth +
                '}';
    }

    public static class Builder {
        private final EyeInfo eyeInfo;
        private String controller = "oculus/touch_controller"; ///OCULUS_TOUCH_CONTROLLER, PICO_NEO3_CONTROLLER
        private final TcrXrObserver observer;
        private boolean enableFFR;
        private float srRatio;
        private boolean enableWideFov = false;
        private int hmdRecommendedWidth;
        private int hmdRecommendedHeight;
        /**
         * Used as is when targetResolution() is never called; 4000 is already a multiple of 32, so
         * it matches what the setter would produce.
         */
        private int targetResolutionWidth = 4000;

        private Builder(TcrXrObserver observer, String controller, EyeInfo eyeInfo) {
            // srRatio starts at 1.0f and enableFFR at false until their setters override them.
            this.srRatio = 1.0f;
            this.observer = observer;
            this.controller = controller;
            this.eyeInfo = eyeInfo;
        }

        public Builder hmdRecommendedResolution(int width, int height) {
            hmdRecommendedWidth = width;
            hmdRecommendedHeight = height;
            return this;
        }

        public Builder targetResolution(int resolution) {
            // Integer division rounds down to a multiple of 32, e.g. 3850 / 32 = 120, and 120 * 32
            // = 3840; inputs below 32 become 0, and negatives round toward zero, e.g. -70 gives
            // -64.
            targetResolutionWidth = resolution / 32 * 32;
            return this;
        }

        public Builder enableFFR(boolean enable) {
            this.enableFFR = enable;
            return this;
        }

        public Builder srRatio(float srRatio) {
            this.srRatio = srRatio;
            return this;
        }

        public Builder enableWideFov(boolean enableWideFov) {
            this.enableWideFov = enableWideFov;
            return this;
        }

        public TcrXrConfig build() {
            // TextUtils.equals treats null as unequal to either id, so a null controller also
            // fails here and build() returns null, which callers must check for.
            if (!(TextUtils.equals("pico/neo3_controller", controller) || TextUtils.equals("oculus/touch_controller", controller))) {
                XrLog.e(TAG, String.format("controller:%s not valid!", controller));
                return null;
            }
            // Both dimensions default to 0, so hmdRecommendedResolution() must be called with
            // positive values before build().
            if (hmdRecommendedWidth < 1 || hmdRecommendedHeight < 1) {
                XrLog.e(TAG, String.format(Locale.ENGLISH, "hmdRecommendedWidth:%d or hmdRecommendedHeight:%d not valid!", hmdRecommendedWidth, hmdRecommendedHeight));
                return null;
            }
            return new TcrXrConfig(this);
        }
    }
}

/*
 * Builds a debug overlay panel. DebugPanel is a vertical LinearLayout whose constructor creates
 * seven text views and arranges them in one of two layouts, chosen by the screen orientation at
 * that moment. DebugTextUpdater writes stats and session lines into five of them, and
 * showSentEvent and showLocalEvent post text to the two event views. instanceRef is the shared,
 * weakly held handle to the current panel.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.tencent.component.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class DebugViewManager {

    public static class DebugPanel extends LinearLayout {

        /**
         * Millisecond-precision time stamp pattern, built with the default locale and used by
         * DebugTextUpdater for the Time entry.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        /**
         * Shows up to three fraction digits and drops trailing zeros: 1.5 becomes "1.5" and 2.0
         * becomes "2".
         */
        public final DecimalFormat decimalFormat = new DecimalFormat("#.###");

        /**
         * Only the general view is a DebugInfoView with keyed entries; the other six are plain
         * text views whose text is replaced wholesale.
         */
        public DebugInfoView generalInfoView;
        public DebugTextView serverInfoView;
        public DebugTextView codecView;
        public DebugTextView networkView;
        public DebugTextView frameStatsView;
        public DebugTextView localEventView;
        public DebugTextView sentEventView;

        /**
         * The layout is fixed here, using the orientation read once during construction. A later
         * rotation does not rearrange this panel.
         */
        public DebugPanel(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            buildLayout();
        }

        /**
         * Being final, it can't be overridden by a subclass, so the constructor always runs this
         * layout.
         */
        public final void buildLayout() {
            setGravity(Gravity.TOP | Gravity.START);
            setOrientation(LinearLayout.VERTICAL);

            serverInfoView = new DebugTextView(getContext(), null);
            generalInfoView = new DebugInfoView(getContext(), null);
            codecView = new DebugTextView(getContext(), null);
            sentEventView = new DebugTextView(getContext(), null);
            localEventView = new DebugTextView(getContext(), null);
            frameStatsView = new DebugTextView(getContext(), null);
            networkView = new DebugTextView(getContext(), null);

            LayoutParams matchParentParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutParams wrapContentParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            Configuration config = getResources().getConfiguration();
            // Landscape uses two rows. The top row holds a left column (general, server, codec)
            // and a right column (sent and local events). The bottom row holds frame stats and
            // network side by side.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout topRowLayout = new LinearLayout(getContext());
                topRowLayout.setLayoutParams(matchParentParams);
                topRowLayout.setOrientation(HORIZONTAL);

                LinearLayout leftLayout = new LinearLayout(getContext());
                leftLayout.setOrientation(VERTICAL);
                generalInfoView.setLayoutParams(wrapContentParams);
                leftLayout.addView(generalInfoView);
                serverInfoView.setLayoutParams(wrapContentParams);
                leftLayout.addView(serverInfoView);
                codecView.setLayoutParams(wrapContentParams);
                leftLayout.addView(codecView);

                // Setting gravity mutates the shared wrapContentParams and so reaches every view
                // using it.
                wrapContentParams.gravity = Gravity.LEFT | Gravity.TOP;
                // The left column reuses the same shared params object, which now carries LEFT|TOP
                // gravity.
                leftLayout.setLayoutParams(wrapContentParams);
                topRowLayout.addView(leftLayout);

                LinearLayout rightLayout = new LinearLayout(getContext());
                rightLayout.setOrientation(VERTICAL);
                rightLayout.addView(sentEventView);
                rightLayout.addView(localEventView);
                // The right column gets its own params object, so its RIGHT gravity does not
                // change the object shared by the other views.
                LinearLayout.LayoutParams rightLayoutParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rightLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                rightLayout.setLayoutParams(rightLayoutParams);
                topRowLayout.addView(rightLayout);

                addView(topRowLayout);

                LinearLayout bottomRowLayout = new LinearLayout(getContext());
                bottomRowLayout.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                bottomRowLayout.setOrientation(HORIZONTAL);

                frameStatsView.setLayoutParams(wrapContentParams);
                bottomRowLayout.addView(frameStatsView);

                networkView.setLayoutParams(wrapContentParams);
                bottomRowLayout.addView(networkView);

                addView(bottomRowLayout);
            } else {
                // Portrait gives all seven views the one shared params object and stacks them in a
                // single column, with the event views on top.
                generalInfoView.setLayoutParams(wrapContentParams);
                serverInfoView.setLayoutParams(wrapContentParams);
                codecView.setLayoutParams(wrapContentParams);
                localEventView.setLayoutParams(wrapContentParams);
                sentEventView.setLayoutParams(wrapContentParams);
                networkView.setLayoutParams(wrapContentParams);
                frameStatsView.setLayoutParams(wrapContentParams);

                LinearLayout verticalLayout = new LinearLayout(getContext());
                verticalLayout.setOrientation(VERTICAL);
                verticalLayout.setLayoutParams(wrapContentParams);
                verticalLayout.addView(localEventView);
                verticalLayout.addView(sentEventView);
                verticalLayout.addView(generalInfoView);
                verticalLayout.addView(serverInfoView);
                verticalLayout.addView(codecView);
                verticalLayout.addView(networkView);
                verticalLayout.addView(frameStatsView);
                addView(verticalLayout);
            }
        }

        /**
         * Formats with the default locale and appends a newline, so concatenated calls make one
         * line each. formatLine("RTT: %sms", 42) gives "RTT: 42ms\n". A missing argument makes
         * String.format throw, while extra arguments are ignored.
         */
        public static String formatLine(String format, Object... args) {
            return String.format(format, args) + "\n";
        }

        /**
         * These static entry points add nothing beyond delegating to the panel. The panel passed
         * in must not be null.
         */
        public static void showSentEvent(DebugPanel debugPanel, String sentEvent) {
            debugPanel.setSentEventText(sentEvent);
        }

        public static void showLocalEvent(DebugPanel debugPanel, String localEvent) {
            debugPanel.setLocalEventMsg(localEvent);
        }

        /**
         * The text is captured as a final parameter, so the Runnable given to
         * ThreadUtils.runOnUiThread sets the value that was passed in, even if it runs later.
         */
        private void setSentEventText(final String sentEvent) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sentEventView.setText(sentEvent);
                }
            });
        }

        private void setLocalEventMsg(final String localEventMsg) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localEventView.setText(localEventMsg);
                }
            });
        }

    }
    /**
     * volatile makes a newly assigned reference visible to other threads. The WeakReference does
     * not keep the panel, or the Context it holds, alive, so get() can return null once the panel
     * has been collected.
     */
    public static volatile WeakReference<DebugPanel> instanceRef;
}

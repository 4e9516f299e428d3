/*
 * Adds no behaviour to TextView; the two-argument constructor, the one used when inflating from
 * layout XML, passes defStyle 0 to the three-argument one.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view of the debug panel.
 */
public class DebugTextView extends TextView {

    public DebugTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

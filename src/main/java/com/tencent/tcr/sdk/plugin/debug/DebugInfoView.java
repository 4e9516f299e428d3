/*
 * A text view that keeps a map of key/value entries and rewrites its whole text each time an entry
 * is added or updated. Keys marked pinned are moved to the end, and keys marked value-only are
 * shown without their key.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DebugInfoView extends DebugTextView {
    /**
     * LinkedHashMap keeps insertion order, and re-putting an existing key keeps its position. Only
     * removing a key and putting it back moves it to the end.
     */
    public final Map<String, String> entries = new LinkedHashMap<>();
    public final Set<String> valueOnlyKeys = new HashSet<>();
    public final Set<String> pinnedKeys = new HashSet<>();


    /**
     * Flags are sticky: once a key is in valueOnlyKeys or pinnedKeys, a later call with false does
     * not remove it.
     */
    public void addEntry(String key, String value, boolean valueOnlyFlag, boolean pinnedFlag) {
        entries.put(key, value);
        if (valueOnlyFlag) {
            valueOnlyKeys.add(key);
        }
        if (pinnedFlag) {
            pinnedKeys.add(key);
        }
        // move pinned entries to the end
        for (String pinnedKey : pinnedKeys) {
            String pinnedValue = entries.get(pinnedKey);
            entries.remove(pinnedKey);
            entries.put(pinnedKey, pinnedValue);
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entryItem : entries.entrySet()) {
            String entryKey = entryItem.getKey();
            if (valueOnlyKeys.contains(entryKey)) {
                builder.append(entryItem.getValue()).append("\n");
            } else {
                // A key line ends with " \n", while a value-only line ends with just "\n".
                builder.append(entryKey).append(": ").append(entryItem.getValue()).append(" \n");
            }
        }
        setText(builder);
    }

    public DebugInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

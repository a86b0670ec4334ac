/*
 * Stand-in for the Unity Ads SDK's MetaData (not served by any registry here). Values set are
 * kept until commit, which stores them in the app's "unityads-metadata" preferences, where the
 * SDK's side would read them.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    public static final String PREFS_NAME = "unityads-metadata";

    private final Context context;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}

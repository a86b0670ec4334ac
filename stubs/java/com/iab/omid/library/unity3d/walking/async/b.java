/*
 * Stand-in for the Open Measurement SDK's async task base (not served by any registry here).
 * It holds the state provider, which keeps the last published state.
 */
package com.iab.omid.library.unity3d.walking.async;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class b extends AsyncTask<Object, Void, String> {

    /** Provides and records the last published state. */
    public interface b_2 {
        JSONObject a();

        void a(JSONObject state);
    }

    protected final b_2 b;

    public b(b_2 stateProvider) {
        b = stateProvider;
    }
}

/*
 * Holds the fields both session tasks read: the ad session ids, the JSON state and a timestamp,
 * all fixed at construction.
 */
package com.iab.omid.library.unity3d.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class SessionTask extends b
{

    protected final HashSet<String> sessionIds;
    protected final JSONObject json;
    protected final long timestamp;

    public SessionTask(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, long time)
    {
        super(stateProvider);
        // The ids are copied, so later changes to the caller's set do not alter which sessions
        // this task publishes to.
        sessionIds = new HashSet<>(adSessionIds);
        json = state;
        timestamp = time;
    }
}

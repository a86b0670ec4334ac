/*
 * Turns the task's JSON state into an event string and publishes it. doInBackground returns null
 * when the c_2.h check against json and b.a() holds; otherwise it calls b.a(json) and returns the
 * string form of json. onPostExecute passes a non-empty result, with the task timestamp, to each
 * ad session listed by c_2.c().b() whose id is in the task's id set.
 */
package com.iab.omid.library.unity3d.walking.async;

import android.text.TextUtils;

import java.util.HashSet;

import com.iab.omid.library.unity3d.adsession.a_2;

import org.json.JSONObject;

public class SessionEventTask extends SessionTask
{

    public SessionEventTask(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, long time)
    {
        super(stateProvider, adSessionIds, state, time);
    }

    // Hands the state to the publisher of every registered ad session belonging to this task
    private void publishEvent(String event)
    {
        com.iab.omid.library.unity3d.internal.c_2 registry = com.iab.omid.library.unity3d.internal.c_2.c();
        if (registry != null)
        {
            for (a_2 adSession : registry.b())
            {
                // Sessions whose id is not among the ids copied at construction are left
                // untouched.
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().b(event, timestamp);
                }
            }

        }
    }

    protected void onPostExecute(String event)
    {
        // A null or empty event skips publishing, but the base class's onPostExecute still runs.
        if (!TextUtils.isEmpty(event))
        {
            publishEvent(event);
        }
        super.onPostExecute(event);
    }

    protected String doInBackground(Object... params)
    {
        if (com.iab.omid.library.unity3d.utils.c_2.h(json, b.a()))
        {
            return null;
        } else
        {
            b.a(json);
            return json.toString();
        }
    }
}

package com.iab.omid.library.unity3d.walking.async;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class SessionEventTask extends SessionTask
{

    public SessionEventTask(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, long time)
    {
        super(stateProvider, adSessionIds, state, time);
    }

    // Hands the state to the publisher of every registered ad session belonging to this task
    private void publishEvent(String s)
    {
        com.iab.omid.library.unity3d.internal.c_2 registry = com.iab.omid.library.unity3d.internal.c_2.c();
        if (registry != null)
        {
            for (Iterator iterator = registry.b().iterator(); iterator.hasNext();)
            {
                com.iab.omid.library.unity3d.adsession.a_2 adSession = (com.iab.omid.library.unity3d.adsession.a_2)iterator.next();
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().b(s, timestamp);
                }
            }

        }
    }

    protected void onPostExecute(String s)
    {
        // TextUtils.isEmpty is true for null, so when doInBackground returns null no session
        // receives the event.
        if (!TextUtils.isEmpty(s))
        {
            publishEvent(s);
        }
        super.onPostExecute(s);
    }

    protected String doInBackground(Object params[])
    {
        // When this check passes, the task returns null and nothing is published.
        if (com.iab.omid.library.unity3d.utils.c_2.h(json, b.a()))
        {
            return null;
        } else
        {
            // Runs before serialization, so the returned string reflects json after this call.
            b.a(json);
            return json.toString();
        }
    }
}

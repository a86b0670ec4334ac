package com.iab.omid.library.unity3d.walking.async;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class SessionStateTask extends SessionTask
{

    public SessionStateTask(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, long time)
    {
        super(stateProvider, adSessionIds, state, time);
    }

    // Hands the state to the publisher of every registered ad session belonging to this task
    private void publishState(String s)
    {
        com.iab.omid.library.unity3d.internal.c_2 registry = com.iab.omid.library.unity3d.internal.c_2.c();
        // With no registry nothing is published, but onPostExecute still calls super afterwards.
        if (registry != null)
        {
            for (Iterator iterator = registry.b().iterator(); iterator.hasNext();)
            {
                com.iab.omid.library.unity3d.adsession.a_2 adSession = (com.iab.omid.library.unity3d.adsession.a_2)iterator.next();
                // Sessions whose id was not in the set given at construction are skipped.
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().a(s, timestamp);
                }
            }

        }
    }

    protected void onPostExecute(String s)
    {
        // Publishes before calling super; unlike the event task, an empty result is still passed
        // on.
        publishState(s);
        super.onPostExecute(s);
    }

    protected String doInBackground(Object params[])
    {
        return json.toString();
    }
}

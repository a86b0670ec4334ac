/*
 * Publishes the task's JSON state without any check. doInBackground returns its string form.
 * onPostExecute passes that string, with the task timestamp, to the a method of the state
 * publisher of each ad session listed by c_2.c().b() whose id is in the task's id set. It then
 * runs the base class's onPostExecute.
 */
package com.iab.omid.library.unity3d.walking.async;

import java.util.HashSet;

import com.iab.omid.library.unity3d.adsession.a_2;

import org.json.JSONObject;

public class SessionStateTask extends SessionTask
{

    public SessionStateTask(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, long time)
    {
        super(stateProvider, adSessionIds, state, time);
    }

    // Hands the state to the publisher of every registered ad session belonging to this task
    private void publishState(String state)
    {
        com.iab.omid.library.unity3d.internal.c_2 registry = com.iab.omid.library.unity3d.internal.c_2.c();
        if (registry != null)
        {
            for (a_2 adSession : registry.b())
            {
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().a(state, timestamp);
                }
            }

        }
    }

    protected void onPostExecute(String state)
    {
        // Unlike the event task, the value is not checked for null or empty before it is
        // published.
        publishState(state);
        super.onPostExecute(state);
    }

    protected String doInBackground(Object... params)
    {
        return json.toString();
    }
}

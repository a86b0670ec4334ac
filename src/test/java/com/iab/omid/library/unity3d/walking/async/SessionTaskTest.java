/*
 * Checks that the session state and event tasks publish only to the ad sessions whose ids they are
 * given, and that an event equal to the last published one is not published again. Each task runs
 * inline, and the main looper is then idled so its result step has run before the assertions read
 * the sessions' publishers.
 */
package com.iab.omid.library.unity3d.walking.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iab.omid.library.unity3d.adsession.a_2;
import com.iab.omid.library.unity3d.internal.c_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTaskTest {

    /** What the SDK's tree walker hands in: it keeps the last published state. */
    private static class LastState implements b.b_2 {
        JSONObject last;

        public JSONObject a() {
            return last;
        }

        public void a(JSONObject state) {
            last = state;
        }
    }

    /**
     * Creates a session with the given id and registers it with c_2.c(), so the tasks can find it
     * by that id.
     */
    private static a_2 register(String id) {
        a_2 session = new a_2(id);
        c_2.c().a(session);
        return session;
    }

    /**
     * Runs the task on the calling thread through an inline executor, then idles the main looper
     * so the step AsyncTask posts back there runs before the assertions.
     */
    private static void run(b task) {
        task.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateTaskPublishesOnlyToItsSessions() throws Exception {
        a_2 first = register("state-1");
        a_2 second = register("state-2");
        a_2 other = register("state-other");
        HashSet<String> ids = new HashSet<>(Arrays.asList("state-1", "state-2"));
        JSONObject state = new JSONObject().put("viewable", true);

        run(new SessionStateTask(new LastState(), ids, state, 42L));
        assertEquals(List.of(state.toString()), first.getAdSessionStatePublisher().states);
        assertEquals(List.of(42L), second.getAdSessionStatePublisher().times);
        assertEquals(List.of(), other.getAdSessionStatePublisher().states);
    }

    @Test
    public void eventTaskPublishesOnceForTheSameState() throws Exception {
        a_2 session = register("event-1");
        HashSet<String> ids = new HashSet<>(Arrays.asList("event-1"));
        LastState provider = new LastState();

        // Both events have equal content and the provider keeps the last state, so the second is
        // skipped and only one publish is recorded; the later y=2 event differs and is published.
        run(new SessionEventTask(provider, ids, new JSONObject().put("x", new JSONObject().put("y", 1)), 1L));
        run(new SessionEventTask(provider, ids, new JSONObject().put("x", new JSONObject().put("y", 1)), 2L));
        assertEquals(List.of("{\"x\":{\"y\":1}}"), session.getAdSessionStatePublisher().events);

        run(new SessionEventTask(provider, ids, new JSONObject().put("x", new JSONObject().put("y", 2)), 3L));
        assertEquals(2, session.getAdSessionStatePublisher().events.size());
    }
}

/*
 * Stand-in for the Open Measurement SDK's ad session state publisher (not served by any
 * registry here). It keeps the states and events it is handed, with their times.
 */
package com.iab.omid.library.unity3d.publisher;

import java.util.ArrayList;
import java.util.List;

public class AdSessionStatePublisher {
    public final List<String> states = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    public final List<Long> times = new ArrayList<>();

    /** Publishes a state. */
    public void a(String state, long time) {
        states.add(state);
        times.add(time);
    }

    /** Publishes an event. */
    public void b(String event, long time) {
        events.add(event);
        times.add(time);
    }
}

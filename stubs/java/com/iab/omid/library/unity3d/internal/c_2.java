/*
 * Stand-in for the Open Measurement SDK's ad session registry (not served by any registry here).
 */
package com.iab.omid.library.unity3d.internal;

import com.iab.omid.library.unity3d.adsession.a_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class c_2 {
    private static final c_2 instance = new c_2();

    private final Collection<a_2> adSessions = Collections.synchronizedList(new ArrayList<a_2>());

    public static c_2 c() {
        return instance;
    }

    /** The registered ad sessions. */
    public Collection<a_2> b() {
        return new ArrayList<>(adSessions);
    }

    /** Registers an ad session. */
    public void a(a_2 adSession) {
        adSessions.add(adSession);
    }
}

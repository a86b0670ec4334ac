/*
 * Stand-in for the Open Measurement SDK's ad session (not served by any registry here).
 */
package com.iab.omid.library.unity3d.adsession;

import com.iab.omid.library.unity3d.publisher.AdSessionStatePublisher;

public class a_2 {
    private final String adSessionId;
    private final AdSessionStatePublisher publisher = new AdSessionStatePublisher();

    public a_2(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return publisher;
    }
}

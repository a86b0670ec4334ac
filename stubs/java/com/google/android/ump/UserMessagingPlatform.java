/*
 * Stand-in for Google's User Messaging Platform SDK: hands out the consent information and
 * "shows" forms, which the user dismisses at once with no error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /**
     * The listener is called at once with a null error, and no form is shown, whatever the consent
     * state, unlike the SDK.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}

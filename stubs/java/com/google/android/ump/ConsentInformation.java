/*
 * Stand-in for Google's User Messaging Platform SDK (not served by any registry here).
 * It answers as for a user outside the consent region: the info update succeeds at once, no
 * form is available and privacy options are not required. A test's own call may change that.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static boolean formAvailable = false;
    static boolean privacyOptionsRequired = false;

    /** For tests: a consent form is available after the next info update. */
    public static void setConsentFormAvailable(boolean available) {
        formAvailable = available;
    }

    /** For tests: the user must be offered the privacy options. */
    public static void setPrivacyOptionsRequired(boolean required) {
        privacyOptionsRequired = required;
    }

    private boolean updated = false;

    /**
     * Unlike the SDK, whose update runs asynchronously, this stub ignores the activity and
     * parameters, calls onSuccess at once on the caller's thread and never calls onFailure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        updated = true;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return updated && formAvailable;
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequired ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}

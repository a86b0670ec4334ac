/*
 * Gathers ad consent through Google's User Messaging Platform and passes the user's choice to
 * Unity Ads metadata. createConsentRequest starts an asynchronous consent-info update, and its
 * success callback clears _shouldShowIDFA when a form is available. showConsentRequest reads that
 * flag to choose between loading the consent form and going straight to showIDFA. Each branch of
 * showConsentRequest ends by calling the activity's callOnAdsConsentCompleted.
 */
package org.cocos2dx.cpp.Ads;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.cpp.AppActivity;

public class AdConsent {

    public static final String TAG = "AdConsent";

    /**
     * Holds the object from the latest create call; each call to create replaces it.
     */
    public static AdConsent _instance;

    private ConsentInformation _consentInformation = null;
    private AppActivity _activity;
    /**
     * Starts true and is only set false by the consent-info success callback, so the form path
     * needs that callback to have run first.
     */
    private boolean _shouldShowIDFA;


    public static AdConsent create(AppActivity activity) {

        _instance = new AdConsent(activity);

        return _instance;
    }

    public AdConsent(AppActivity activity) {
        _activity = activity;
        _shouldShowIDFA = true;
    }

    public boolean canRequestAds() {
        // Until createConsentRequest has set _consentInformation, this returns true, so ad
        // requests are allowed before any UMP state exists.
        if (_consentInformation != null) {
            return this._consentInformation.canRequestAds();
        } else {
            return true;
        }
    }


    public void createConsentRequest() {
        try {

        // Create a ConsentRequestParameters object.
        _consentInformation = UserMessagingPlatform.getConsentInformation(_activity);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();


        // The update is asynchronous, so a showConsentRequest call made before the success
        // callback fires still sees _shouldShowIDFA as true and skips the form.
        _consentInformation.requestConsentInfoUpdate(
                _activity,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    if (_consentInformation.isConsentFormAvailable()) {
                        _shouldShowIDFA = false;
                    }
                },
                formError -> {
                    // Handle the error.
                    String msg = String.format("%s: %s", formError.getErrorCode(), formError.getMessage());
                }
        );
        } catch (Exception e) {
        }
    }

    public boolean isPrivacyOptionsRequired() {
        // Returns false while no consent information has been obtained.
        return (
            this._consentInformation != null &&
            this._consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        );
    }

    public boolean readConsentChoice(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this._activity);
        // Under the IAB TCF standard this string holds one '0' or '1' per purpose, starting with
        // purpose 1. For example, "1101" gives true and "0111" gives false. A missing key yields
        // "" and therefore false.
        String purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", "");
        if(!purposeConsents.isEmpty()){
            String consentChoice = String.valueOf(purposeConsents.charAt(0));
            return consentChoice.equals("1");
        }else{
            return false ;
        }

    }

    public void showConsentRequest() {

        if (!this._shouldShowIDFA) {
            try {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    _activity,
                    formError -> {
                    if (formError != null) {
                        // Consent gathering failed.
                        String msg = String.format("%s: %s", formError.getErrorCode(), formError.getMessage());
                        // A form error still signals completion, so the caller is notified even
                        // when gathering fails.
                        this._activity.callOnAdsConsentCompleted();
                        return;
                    }
                    // The Unity consent flag is committed before completion is signalled.
                    updateConsentForAllNetwork();
                    // Consent has been gathered.
                    this._activity.callOnAdsConsentCompleted();
                });
            } catch (Exception e) {
                this._activity.callOnAdsConsentCompleted();
            }
            
        }else{
            
            this.showIDFA();
        }
        
    }

    public void showPrivacyOptionsForm() {

        if (isPrivacyOptionsRequired()) {
            // Any error from the options form is handled by an empty callback.
            UserMessagingPlatform.showPrivacyOptionsForm(_activity, formError -> {});
        }

    }

    public void updateConsentForAllNetwork(){
        boolean consentBool = this.readConsentChoice();

        // Unity
        final MetaData gdprMetaData = new MetaData(this._activity);
        // The Unity metadata is set from the TCF purpose 1 bit read above.
        gdprMetaData.set("gdpr.consent", consentBool);
        gdprMetaData.commit();

    }


    public void showIDFA() {
        // No prompt is shown here; the method only signals completion.
        this._activity.callOnAdsConsentCompleted();
    }

    public static native void onAdsConsentCompleted();
}

/*
 * Starts AppActivity under Robolectric and checks the ad-consent flow it sets up through
 * AdConsent. The consent SDK answers as for a user outside the consent region unless a test makes
 * a form available. The test can see AdConsent telling the engine only through the line that gets
 * printed, so System.out is captured. Purpose consents are written to the default shared
 * preferences in IAB TCF form, and a granted purpose one is expected to reach the Unity Ads
 * metadata as gdpr.consent. The last test covers DeviceHelper's device id and its one-shot skip-ad
 * flag.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.unity3d.ads.metadata.MetaData;

import custom.AppHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.cocos2dx.cpp.Ads.AdConsent;
import org.cocos2dx.javascript.DeviceHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * The tests search the captured output for this text as a substring, so other printed lines
     * around it do no harm.
     */
    private static final String ENGINE_TOLD = "engine: AdConsent.onAdsConsentCompleted received";
    private Application app;
    private AppActivity activity;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        app = AppHarness.freshApp();
        AppHarness.setDeviceId("device-app-12");
        // setup() takes the activity through create, start and resume, which the first test
        // expects to have set AppActivity.mInstance and AdConsent._instance.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        systemOut = System.out;
        // Output is redirected only after the activity has started, so anything printed during
        // startup goes to the real stream. The captured text then holds only what the test body
        // triggers; autoflush makes each println visible at once.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
        // The form flag is static in ConsentInformation and would otherwise carry over into the
        // next test.
        ConsentInformation.setConsentFormAvailable(false);
        activity.finish();
    }

    @Test
    public void startedActivityCreatesConsentAndNoFormTellsTheEngine() {
        assertSame(activity, AppActivity.mInstance);
        // With the default answers (the update succeeds, no form is available, privacy options are
        // not required), ads may be requested and no privacy options entry is needed.
        assertTrue(AdConsent._instance.canRequestAds());
        assertFalse(AdConsent._instance.isPrivacyOptionsRequired());

        AdConsent._instance.showConsentRequest();
        assertTrue(output.toString().contains(ENGINE_TOLD));
        assertFalse(app.getSharedPreferences(MetaData.PREFS_NAME, 0).contains("gdpr.consent"));
    }

    @Test
    public void consentFormPassesPurposeOneToUnityThenTellsTheEngine() {
        // The flag is set before the new AdConsent asks for consent info, so that info reports a
        // form as available.
        ConsentInformation.setConsentFormAvailable(true);
        AdConsent consent = AdConsent.create(activity);
        consent.createConsentRequest();
        // IABTCF_PurposeConsents holds one digit per purpose. The leading '1' here grants purpose
        // one, which should come out as gdpr.consent "true". The other digits do not matter for
        // this check.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "1011").commit();

        consent.showConsentRequest();
        assertEquals("true", app.getSharedPreferences(MetaData.PREFS_NAME, 0).getString("gdpr.consent", null));
        assertTrue(output.toString().contains(ENGINE_TOLD));
    }

    @Test
    public void missingPurposeConsentsMeansNoConsent() {
        // A fresh app has no purpose string stored, which reads as no consent. "0111" also gives
        // false, because only purpose one counts and it is denied even though the later purposes
        // are granted.
        assertFalse(AdConsent._instance.readConsentChoice());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "0111").commit();
        assertFalse(AdConsent._instance.readConsentChoice());
    }

    @Test
    public void deviceHelperGivesDeviceIdAndSkipAdOnce() {
        assertEquals("device-app-12", DeviceHelper.getDeviceId());
        // The flag reads true once, and that same check clears it, so the second check gives
        // false.
        DeviceHelper.setSkipAdMode(true);
        assertTrue(DeviceHelper.checkAndResetSkipAd());
        assertFalse(DeviceHelper.checkAndResetSkipAd());
    }
}

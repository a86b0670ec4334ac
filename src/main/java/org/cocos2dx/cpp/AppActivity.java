/*
 * Main activity that loads the native engine library, records itself in mInstance and, in
 * onCreate, hands the application context to the static helpers before starting the heartbeat, ad
 * config, server data and consent work. Heartbeats run only between onResume and onPause.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import custom.AdPreloader;
import custom.CustomAdPlayer;
import custom.HeartbeatService;

import org.cocos2dx.cpp.Ads.AdConsent;
import org.cocos2dx.javascript.DeviceHelper;

/**
 * The game's main activity: loads the engine's native library and starts the Java-side services.
 */
public class AppActivity extends Activity {

    public static AppActivity mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dcpp");
        mInstance = this;

        DeviceHelper.setContext(getApplicationContext());
        CustomAdPlayer.appContext = getApplicationContext();
        HeartbeatService.init(getApplicationContext());
        AdPreloader.getInstance(getApplicationContext()).loadConfig();
        // Stored server data is loaded from preferences before the network fetch is started.
        ServerDataStore.loadFromPrefs(this);
        ServerDataStore.fetchAndStore(this);
        AdConsent.create(this).createConsentRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeartbeatService.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeartbeatService.stop();
    }

    /**
     * Public instance hook that forwards consent completion to the static AdConsent handler;
     * callers reach it through mInstance.
     */
    public void callOnAdsConsentCompleted() {
        AdConsent.onAdsConsentCompleted();
    }
}

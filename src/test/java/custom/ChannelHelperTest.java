/*
 * Tests the update prompt: which cached version info makes loadUpdateCache schedule it, its 2 s
 * delay, what each button does with and without a network or a forced update, and numeric version
 * comparison. Each test builds a plain resumed activity after freshApp, which clears the dialog
 * and its shown flag.
 */
package custom;

import static custom.AppHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {
    private static final String URL = "https://server.example/download/game.apk";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Caches the update info, loads it on the visible activity and lets the 2 s pass. */
    private View showPrompt(String minVersion, boolean force) {
        // Saving then loading the cache is what schedules the prompt; true means the cached
        // version is newer than the app.
        ChannelHelper.saveUpdateCache(minVersion, URL, force);
        assertTrue(ChannelHelper.loadUpdateCache());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ChannelHelper.updateDialog.isShowing());
        return ChannelHelper.updateDialog.getWindow().getDecorView();
    }

    /**
     * The app is 1.0.0, so cached 1.0.1 is newer; the dialog exists only once the full 2000 ms
     * pass, and at 1999 ms it is still null.
     */
    @Test
    public void cachedNewerVersionShowsPromptAfterTwoSeconds() {
        assertEquals("1.0.0", ChannelHelper.getAppVersion());
        ChannelHelper.saveUpdateCache("1.0.1", URL, false);
        assertTrue(ChannelHelper.loadUpdateCache());

        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertNull(ChannelHelper.updateDialog);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        View dialog = ChannelHelper.updateDialog.getWindow().getDecorView();
        assertNotNull(findText(dialog, "New Version Available!"));
        assertNotNull(findText(dialog, "Update Now"));
        assertNotNull(findText(dialog, "Maybe Later"));
        assertTrue(ChannelHelper.forceUpdateRequired);
    }

    /**
     * 1.0 compares equal to 1.0.0 and 0.9.9 is older, so neither schedules a prompt, even with
     * force set.
     */
    @Test
    public void cachedSameOrOlderVersionShowsNothing() {
        ChannelHelper.saveUpdateCache("1.0", URL, true);
        assertFalse(ChannelHelper.loadUpdateCache());
        ChannelHelper.saveUpdateCache("0.9.9", URL, true);
        assertFalse(ChannelHelper.loadUpdateCache());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(ChannelHelper.updateDialog);
    }

    /**
     * The click starts an ACTION_VIEW intent for the cached URL and then clears updateDialog to
     * null.
     */
    @Test
    public void updateNowOpensUpdateUrlAndDismisses() {
        View dialog = showPrompt("2.0.0", false);
        findText(dialog, "Update Now").performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        assertNull(ChannelHelper.updateDialog);
    }

    /**
     * Without an active network the click only shows a toast; no intent starts and the dialog
     * stays up.
     */
    @Test
    public void updateNowWithoutNetworkShowsToast() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        View dialog = showPrompt("2.0.0", false);
        findText(dialog, "Update Now").performClick();

        assertEquals("No network, cannot update", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ChannelHelper.updateDialog.isShowing());
    }

    @Test
    public void maybeLaterDismisses() {
        View dialog = showPrompt("2.0.0", false);
        findText(dialog, "Maybe Later").performClick();
        assertFalse(ChannelHelper.updateDialog.isShowing());
    }

    /**
     * A forced prompt drops Maybe Later and stays open after Update Now has opened the URL.
     */
    @Test
    public void forcedUpdateHasNoMaybeLaterAndStaysOpen() {
        View dialog = showPrompt("2.0.0", true);
        assertNull(findText(dialog, "Maybe Later"));
        findText(dialog, "Update Now").performClick();
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ChannelHelper.updateDialog.isShowing());
    }

    /**
     * Segments compare as numbers, so 1.10 beats 1.9; a missing segment counts as zero; 1.2a ranks
     * below 1.1.
     */
    @Test
    public void versionsCompareBySegmentAsNumbers() {
        assertEquals(1, ChannelHelper.compareVersions("1.10", "1.9"));
        assertEquals(0, ChannelHelper.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, ChannelHelper.compareVersions("1.0.0", "1.0.1"));
        assertEquals(-1, ChannelHelper.compareVersions("1.2a", "1.1"));
    }
}

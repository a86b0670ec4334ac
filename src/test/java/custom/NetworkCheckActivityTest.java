/*
 * Tests the launcher activity that checks the network and channel config before handing over to
 * AppActivity. A first launch needs a network and a known channel: on success the update info is
 * saved to the update_cache prefs, the check is marked done, AppActivity starts and the launcher
 * finishes; otherwise it stays with an Exit button. Later launches start AppActivity at once and
 * refresh the update info in the background.
 */
package custom;

import static custom.AppHarness.await;
import static custom.AppHarness.count;
import static custom.AppHarness.findText;
import static custom.AppHarness.online;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        server();
        app = AppHarness.freshApp();
    }

    private SharedPreferences updateCache() {
        return app.getSharedPreferences("update_cache", 0);
    }

    /**
     * The one-element array lets the lambda keep the intent it polled, since a lambda cannot
     * assign a local.
     */
    private Intent awaitNextActivity(NetworkCheckActivity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstLaunchOnlineSavesUpdateInfoAndStartsAppActivity() throws Exception {
        online();
        NetworkCheckActivity activity = Robolectric.buildActivity(NetworkCheckActivity.class).setup().get();

        // The intent appears only after the channel request returns, so it is polled for.
        Intent next = awaitNextActivity(activity);
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ChannelHelper.isChannelConfigChecked());
        assertEquals("1.2.0", updateCache().getString("cached_min_version", null));
        assertEquals("https://server.example/download/game.apk", updateCache().getString("cached_update_url", null));
        assertFalse(updateCache().getBoolean("cached_force_update", true));
    }

    /**
     * Removing channel 002 from the stub server makes the config lookup fail; the half second wait
     * and idle let the response be handled before asserting, and finally restores the entry for
     * other tests.
     */
    @Test
    public void firstLaunchToUnknownChannelLeavesCheckUndoneAndShowsExit() throws Exception {
        online();
        JSONObject channel = (JSONObject) server().channels.remove("002");
        try {
            long before = count("GET /api/channel/config");
            NetworkCheckActivity activity = Robolectric.buildActivity(NetworkCheckActivity.class).setup().get();
            await(() -> count("GET /api/channel/config") > before);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();

            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(ChannelHelper.isChannelConfigChecked());
            assertEquals("", updateCache().getString("cached_min_version", ""));
            assertTrue(findText(activity.getWindow().getDecorView(), "Exit") instanceof Button);
        } finally {
            server().channels.put("002", channel);
        }
    }

    @Test
    public void firstLaunchOfflineShowsNetworkRequiredWithExit() throws Exception {
        NetworkCheckActivity activity = Robolectric.buildActivity(NetworkCheckActivity.class).setup().get();

        assertNotNull(findText(activity.getWindow().getDecorView(), "Network Required"));
        assertTrue(findText(activity.getWindow().getDecorView(), "Exit") instanceof Button);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ChannelHelper.isChannelConfigChecked());
    }

    /**
     * With the check already marked done, AppActivity starts inside setup, so no await is needed;
     * the wait after the cache refresh shows the refresh does not start it a second time.
     */
    @Test
    public void laterLaunchStartsAppActivityAtOnceAndRefreshesUpdateInfo() throws Exception {
        ChannelHelper.setChannelConfigChecked(true);
        online();
        NetworkCheckActivity activity = Robolectric.buildActivity(NetworkCheckActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        await(() -> "1.2.0".equals(updateCache().getString("cached_min_version", null)));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull("the running game is not started again", shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Goes the whole way: the saved 1.2.0 is newer than the app's 1.0.0, so creating AppActivity
     * from the forwarded intent leads to the prompt once 2 s pass.
     */
    @Test
    public void newerChannelVersionLeadsToUpdateDialogOnAppActivity() throws Exception {
        online();
        NetworkCheckActivity activity = Robolectric.buildActivity(NetworkCheckActivity.class).setup().get();
        Intent next = awaitNextActivity(activity);
        Robolectric.buildActivity(AppActivity.class, next).setup();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ChannelHelper.updateDialog.isShowing());
        assertNotNull(findText(ChannelHelper.updateDialog.getWindow().getDecorView(), "New Version Available!"));
    }
}

/*
 * Helpers the tests share for starting the stub server, resetting static app state between tests,
 * shaping the device's network and ANDROID_ID, pumping the main looper until a condition holds,
 * counting recorded requests and finding views by their text.
 */
package custom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.javascript.DeviceHelper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, a fresh app state, the network, waiting. */
public final class AppHarness {

    /**
     * A server that fails to start becomes an AssertionError, so callers fail the test without
     * declaring checked exceptions.
     */
    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new AssertionError("stub server did not start", e);
        }
    }

    /** The code's singletons and statics outlive a test: point them at this test's app. */
    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChannelHelper.init(app);
        ChannelHelper.updateDialogShown = false;
        ChannelHelper.updateDialog = null;
        AppActivity.mInstance = null;
        HeartbeatService.stop();
        // Each singleton's private static instance field is nulled through reflection, so the next
        // getInstance builds a new one bound to this app.
        for (Class<?> singleton : new Class<?>[] {AdCache.class, AdPreloader.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The loaded ad config and its URL are reset too, so a test that changed the URL or loaded
        // a config leaves nothing behind.
        AdConfigLoader.clearCache();
        AdConfigLoader.setConfigUrl(ServerConfig.AD_CONFIG_URL);
        AdConfigLoader.appOpenCooldown = -2;
        CustomAdPlayer.appContext = app;
        DeviceHelper.setContext(app);
        return app;
    }

    /** Gives the device a validated internet connection. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities go onto whichever network is active now, so the app sees it as
        // connected and validated.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Writes ANDROID_ID so each test's heartbeats can be picked out by device_id.
     */
    public static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper's due work until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; the looper is idled before each check so
        // results posted back to it are delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }

    public static long count(String requestPrefix) {
        // Counts requests whose text starts with the prefix, such as "GET /api/ad/config", while
        // holding the list's lock.
        synchronized (server().requests) {
            return server().requests.stream().filter(r -> r.startsWith(requestPrefix)).count();
        }
    }

    /** The view under root that shows exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too; children
        // are searched depth first and the first match wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the app's launch under Robolectric from a plain main method. The single test starts the
 * stub server, sets the device online or offline from the network property, starts the launcher
 * activity and polls for the activity it hands over to. With none, the launcher's texts are
 * printed and Exit is pressed; otherwise the next activity runs, the main looper is advanced 5 s,
 * and any update dialog, the recorded requests and the heartbeats are printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import custom.AppHarness;
import custom.ChannelHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start: runs the app the way Android would, with Robolectric as its host. It starts the
 * stand-in server, gives the device a network (or none with -Dnetwork=off), launches the
 * launcher activity, follows the intent it starts, and prints what a user would see and what
 * reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Runs the one test through JUnit, prints each failure's stack trace and exits with 0 only if
     * the test passed, so a shell can check the result.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Any value of the network property other than "off", including no property at all, means
        // online.
        boolean online = !"off".equals(System.getProperty("network"));
        if (online) {
            AppHarness.online();
        } else {
            // A null active network makes the device look offline to the app.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        System.out.println("device network: " + (online ? "online" : "offline"));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        Intent next = null;
        // Polls up to 150 times at 100 ms, about 15 s, idling the main looper each time so posted
        // work and started activities surface.
        for (int i = 0; i < 150 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // No next activity means the launcher stayed on its own screen; its texts are printed and
        // an Exit button, if one is found, is clicked.
        if (next == null) {
            show(activity.getWindow().getDecorView());
            TextView exit = AppHarness.findText(activity.getWindow().getDecorView(), "Exit");
            if (exit instanceof Button) {
                System.out.println("user presses: Exit");
                exit.performClick();
            }
            return;
        }
        start(next);
        // The update prompt shows 2 s after it is scheduled; the first heartbeat 5 s after start.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        if (ChannelHelper.updateDialog != null && ChannelHelper.updateDialog.isShowing()) {
            System.out.println("dialog on screen:");
            show(ChannelHelper.updateDialog.getWindow().getDecorView());
        }
        // Waits up to 10 s (100 rounds of 100 ms) for two heartbeats, then one second more before
        // printing.
        for (int i = 0; i < 100 && server.heartbeats.size() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        System.out.println("reached the server:");
        // Both lists are read while holding their locks, as the tests do elsewhere.
        synchronized (server.requests) {
            for (String request : server.requests) {
                System.out.println("  " + request);
            }
        }
        synchronized (server.heartbeats) {
            for (Object heartbeat : server.heartbeats) {
                System.out.println("  heartbeat " + heartbeat);
            }
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // The intent's component names the activity class; setup() drives it through create, start
        // and resume before it is returned.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the view tree depth first, printing non-empty texts; a Button or any clickable view is
     * labelled as a button.
     */
    private static void show(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button || view.isClickable() ? "button" : "text";
            System.out.println("  [" + kind + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

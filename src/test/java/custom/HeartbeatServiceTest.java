/*
 * Tests the heartbeat schedule against the stub server: a first_launch post on start, a tick 5 s
 * later and then every 30 s, play time that counts only while started, and no new first_launch
 * after a restart. Posts are picked out by device_id so other tests' heartbeats are ignored.
 */
package custom;

import static custom.AppHarness.await;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    /** "event_type:daily_play_time" of each heartbeat this device posted. */
    private static List<String> posted(String deviceId) {
        List<String> events = new ArrayList<>();
        synchronized (server().heartbeats) {
            for (JSONObject body : server().heartbeats) {
                if (deviceId.equals(body.optString("device_id"))) {
                    events.add(body.optString("event_type") + ":" + body.optInt("daily_play_time"));
                }
            }
        }
        return events;
    }

    @After
    public void tearDown() {
        HeartbeatService.stop();
    }

    @Test
    public void startReportsFirstLaunchThenTicksEveryThirtySecondsUntilStopped() throws Exception {
        server();
        HeartbeatService.init(AppHarness.freshApp());
        AppHarness.setDeviceId("device-heartbeat");
        HeartbeatService.start();
        await(() -> posted("device-heartbeat").size() == 1);
        assertEquals("first_launch:0", posted("device-heartbeat").get(0));

        // At 4999 ms no tick has run and play time is still 0; the tick at 5 s posts heartbeat:30,
        // and 30 s on, heartbeat:60.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertEquals(0, HeartbeatService.getDailyPlayTime());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        await(() -> posted("device-heartbeat").size() == 2);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> posted("device-heartbeat").size() == 3);
        assertEquals(List.of("first_launch:0", "heartbeat:30", "heartbeat:60"), posted("device-heartbeat"));

        // The 90 s while stopped adds nothing: after the restart play time is still 60 and no
        // fourth post arrives within 300 ms.
        HeartbeatService.stop();
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        HeartbeatService.start();
        Thread.sleep(300);
        assertEquals(60, HeartbeatService.getDailyPlayTime());
        assertEquals(3, posted("device-heartbeat").size());
    }
}

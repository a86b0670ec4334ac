/*
 * Tests AdPreloader against the stub server: loading the config, its expiry and refresh
 * scheduling, the fallback config with referral binding, and preloading ads with media downloads
 * skipped when the MD5 already matches. Results arrive off the test thread, so they are awaited
 * while the main looper is idled.
 */
package custom;

import static custom.AppHarness.await;
import static custom.AppHarness.count;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPreloaderTest {
    private Application app;
    private AdPreloader preloader;

    @Before
    public void setUp() throws Exception {
        server();
        app = AppHarness.freshApp();
        preloader = AdPreloader.getInstance(app);
    }

    /**
     * Hex MD5 of a media file the stub server serves, padded to 32 digits as %032x keeps leading
     * zeros.
     */
    private static String md5(String media) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File("stubs/server/media", media).toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * The config's one hour lifetime sets both the cache expiry and the next refresh, which is the
     * main looper's next task, due one hour from now.
     */
    @Test
    public void loadConfigSetsConfigExpiryRefreshAndBindsReferral() throws Exception {
        preloader.loadConfig();
        await(() -> preloader.isConfigLoaded() && ReferralBinder.isBound(app));

        assertEquals("self-rewarded-1", preloader.getConfig().getJSONObject("positions").getJSONObject("rewarded").getString("ad_unit_id"));
        assertEquals(3600 * 1000L, preloader.getCacheExpireMs());
        assertEquals(120, AdConfigLoader.appOpenCooldown);
        Duration nextRefresh = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertEquals(Duration.ofHours(1), nextRefresh.minusMillis(SystemClock.uptimeMillis()));
    }

    /**
     * Running the task directly makes the load synchronous; the URL is restored in finally because
     * ServerConfig's field is static and later tests read it.
     */
    @Test
    public void loadConfigWithoutServerUsesDefaultAndStillBinds() throws Exception {
        String configUrl = ServerConfig.AD_CONFIG_URL;
        ServerConfig.AD_CONFIG_URL = "https://server.example:9/api/ad/config";
        try {
            preloader.new LoadConfigTask().run();
        } finally {
            ServerConfig.AD_CONFIG_URL = configUrl;
        }
        assertTrue(preloader.getConfig().getJSONObject("rewarded").getBoolean("enabled"));
        await(() -> ReferralBinder.isBound(app));
    }

    /**
     * The first preload fetches both media files; running PreloadTask again asks the preload
     * endpoint once more but downloads nothing, since both MD5s already match.
     */
    @Test
    public void preloadCachesAdsAndDownloadsMediaOnlyWhenMd5Changes() throws Exception {
        AdCache cache = AdCache.getInstance(app);
        String md5First = md5("rewarded-1.png");
        String md5Second = md5("rewarded-2.png");
        long downloads = count("GET /media/rewarded-");
        preloader.preload(0, 0);
        await(() -> cache.isMediaMd5Match("rewarded-1", md5First) && cache.isMediaMd5Match("rewarded-2", md5Second));

        assertEquals(downloads + 2, count("GET /media/rewarded-"));
        assertTrue(preloader.hasAd(0));
        assertEquals("rewarded-1", preloader.getNextAd(0).getString("ad_id"));

        long preloads = count("GET /api/ad/preload?position=rewarded");
        preloader.new PreloadTask(0, 0).run();
        assertEquals(preloads + 1, count("GET /api/ad/preload?position=rewarded"));
        assertEquals(downloads + 2, count("GET /media/rewarded-"));
    }
}

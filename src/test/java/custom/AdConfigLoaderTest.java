/*
 * Tests how AdConfigLoader parses the ad config, keeps what it loads for an hour and falls back
 * when the server cannot be reached. setUp starts the stub server before freshApp clears the
 * cached config and resets the URL and the app open cooldown.
 */
package custom;

import static custom.AppHarness.count;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cc.c_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigLoaderTest {

    @Before
    public void setUp() throws Exception {
        server();
        AppHarness.freshApp();
    }

    /**
     * Cooldowns arrive in milliseconds and are kept as whole seconds: 60000 gives 60 and 1500
     * truncates to 1. Resetting the field to -2 first shows the getter still returns the parsed
     * 30.
     */
    @Test
    public void parseConfigFillsPositionsAndStoresAppOpenCooldown() {
        c_2 config = AdConfigLoader.parseConfig("{\"code\":0,\"data\":{\"ad_enabled\":true,\"positions\":{"
                + "\"rewarded\":{\"enabled\":true,\"ad_unit_id\":\"r1\",\"sdk\":\"custom\",\"cooldown\":60000},"
                + "\"interstitial\":{\"enabled\":false,\"ad_unit_id\":\"i1\",\"cooldown\":1500},"
                + "\"app_open\":{\"cooldown\":30000}}}}");

        assertEquals(1, config.a.l);
        assertEquals("r1", config.a.v);
        assertEquals("custom", config.a.c);
        assertEquals(60, config.a.h);
        assertEquals(0, config.b.l);
        assertEquals(1, config.b.h);
        AdConfigLoader.appOpenCooldown = -2;
        assertEquals(30, AdConfigLoader.getAppOpenCooldown());
    }

    @Test
    public void parseConfigKeepsMinusOneCooldown() {
        // -1 is kept as is rather than divided, which would give 0.
        AdConfigLoader.parseConfig("{\"code\":0,\"data\":{\"ad_enabled\":true,\"positions\":{\"app_open\":{\"cooldown\":-1}}}}");
        AdConfigLoader.appOpenCooldown = -2;
        assertEquals(-1, AdConfigLoader.getAppOpenCooldown());
    }

    @Test
    public void parseConfigRejectsErrorCodeAndDisabledAds() {
        assertNull(AdConfigLoader.parseConfig("{\"code\":1,\"data\":{\"ad_enabled\":true}}"));
        assertNull(AdConfigLoader.parseConfig("{\"code\":0,\"data\":{\"ad_enabled\":false}}"));
        assertNull(AdConfigLoader.parseConfig("not json"));
    }

    /**
     * A second loadConfig returns the same object without a new request: the count of config GETs
     * rises by one only.
     */
    @Test
    public void loadConfigFromServerIsKeptForTheHour() {
        long before = count("GET /api/ad/config");
        c_2 config = AdConfigLoader.loadConfig();

        assertEquals("self-rewarded-1", config.a.v);
        assertEquals(60, config.a.h);
        assertEquals("self-interstitial-1", config.b.v);
        assertTrue(AdConfigLoader.isConfigValid());
        assertEquals(120, AdConfigLoader.getAppOpenCooldown());
        assertSame(config, AdConfigLoader.loadConfig());
        assertEquals(before + 1, count("GET /api/ad/config"));
    }

    /**
     * With an unreachable URL the default is returned: one disabled position with an empty unit id
     * used for both slots, and isConfigValid stays false.
     */
    @Test
    public void loadConfigWithoutServerGivesDefault() {
        AdConfigLoader.setConfigUrl("https://server.example:9/api/ad/config");
        c_2 config = AdConfigLoader.loadConfig();

        assertEquals(0, config.a.l);
        assertEquals("", config.a.v);
        assertSame(config.a, config.b);
        assertFalse(AdConfigLoader.isConfigValid());
    }
}

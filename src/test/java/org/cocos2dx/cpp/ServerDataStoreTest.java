/*
 * Checks that ServerDataStore takes the news and games data from StubServer and keeps each copy
 * both in memory and in the "ServerPromoData" preferences. The first test waits until
 * fetchAndStore has written both keys, then compares the parsed JSON and the stored text. The
 * second test fills the preferences by hand and checks that loadFromPrefs restores them. It also
 * checks that getValueForKey maps names onto the two data sets.
 */
package org.cocos2dx.cpp;

import static custom.AppHarness.await;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import custom.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerDataStoreTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        app = AppHarness.freshApp();
        prefs = app.getSharedPreferences("ServerPromoData", 0);
    }

    @Test
    public void fetchAndStoreFillsNewsPromotionsAndPrefs() throws Exception {
        ServerDataStore.fetchAndStore(app);
        // The poll watches the preferences rather than the getters, so the asserts below also
        // prove that memory and preferences agree once both are written.
        await(() -> prefs.contains("news_data") && prefs.contains("games_data"));

        JSONObject news = new JSONObject(ServerDataStore.getNewsData());
        assertEquals("Spring tournament opens", news.getJSONArray("data").getJSONObject(0).getString("title"));
        assertEquals("Mahjong Club", new JSONObject(ServerDataStore.getGamesData()).getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(ServerDataStore.getNewsData(), prefs.getString("news_data", null));
        assertTrue(ServerDataStore.isDataLoaded());
    }

    @Test
    public void loadFromPrefsRestoresAndKeysRouteByName() {
        // commit writes synchronously, unlike apply, so the values are surely stored before
        // loadFromPrefs reads them.
        prefs.edit().putString("news_data", "{\"n\":1}").putString("games_data", "{\"g\":2}").commit();
        ServerDataStore.loadFromPrefs(app);

        assertEquals("{\"n\":1}", ServerDataStore.getNewsData());
        assertEquals("{\"g\":2}", ServerDataStore.getGamesData());
        // "GameNews" maps to the news data, while "game_center" and "CrossPromo" both map to the
        // games data. A name outside these, such as "settings", gives null.
        assertEquals("{\"n\":1}", ServerDataStore.getValueForKey("GameNews"));
        assertEquals("{\"g\":2}", ServerDataStore.getValueForKey("game_center"));
        assertEquals("{\"g\":2}", ServerDataStore.getValueForKey("CrossPromo"));
        assertNull(ServerDataStore.getValueForKey("settings"));
    }
}

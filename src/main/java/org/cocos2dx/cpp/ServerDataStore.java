/*
 * Downloads news and promotions text from a fixed server on a background thread and holds it in
 * static volatile fields. It also stores that text in private SharedPreferences. loadFromPrefs
 * restores the cached values, so readers calling getNewsData, getGamesData or getValueForKey can
 * get data before a fetch finishes. isDataLoaded reports whether a cache restore found both values
 * or a fetch pass has run.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerDataStore {
    private static final String TAG = "ServerDataStore";
    private static final String SERVER_BASE_URL = "https://promo-server.example";
    private static final String KEY_NEWS_DATA = "news_data";
    private static final String KEY_GAMES_DATA = "games_data";
    private static final String PREFS_NAME = "ServerPromoData";

    // volatile: the fetch thread writes these while game code on another thread reads them.
    private static volatile String sNewsData = null;
    private static volatile String sGamesData = null;
    private static volatile boolean sDataLoaded = false;

    /**
     * Returns at once. Each call starts its own thread, so overlapping calls can write the same
     * fields.
     */
    public static void fetchAndStore(final Context context) {
        new Thread() {
            @Override
            public void run() {
                doFetch(context);
            }
        }.start();
    }

    /**
     * The two requests are independent. A null result keeps the field's earlier value, such as one
     * restored from the cache.
     */
    private static void doFetch(Context context) {
        String newsUrl = SERVER_BASE_URL + "/api/v1/game/news";
        String newsRaw = fetchUrl(newsUrl);
        if (newsRaw != null) {
            sNewsData = newsRaw;
            Log.i(TAG, "News data fetched successfully");
        }

        String gamesUrl = SERVER_BASE_URL + "/api/v1/game/promotions";
        String gamesRaw = fetchUrl(gamesUrl);
        if (gamesRaw != null) {
            sGamesData = gamesRaw;
            Log.i(TAG, "Games data fetched successfully");
        }

        // Image download is left to the C++ side

        Log.i(TAG, "Skipped Java image download, HTTP URL passed to C++");
        // Saving happens before the flag is set, so the cache is written when readers see the data
        // as loaded.
        saveToPrefs(context);
        // Set after both attempts even if both returned null.
        sDataLoaded = true;
    }

    /**
     * Returns the body, or null on any non-200 status or exception. Connecting and each read may
     * wait up to 5000 ms.
     */
    private static String fetchUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a body of "a\nb" becomes "ab".
                    sb.append(line);
                }
                reader.close();
                is.close();
                conn.disconnect();
                return sb.toString();
            }
            // A non-200 status, such as 404, falls through to return null.
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch URL: " + e.getMessage());
        }
        return null;
    }

    public static String getNewsData() {
        return sNewsData;
    }

    public static String getGamesData() {
        return sGamesData;
    }

    public static String getValueForKey(String key) {
        // A null key throws NullPointerException.
        String k = key.toLowerCase();
        // News is checked first, so a key like "gamenews" returns the news data.
        if (k.contains("news")) return sNewsData;
        // A key such as "CrossPromo" matches here; keys matching none of these words return null.
        if (k.contains("game") || k.contains("center") || k.contains("promo") || k.contains("cross")) return sGamesData;
        return null;
    }

    public static boolean isDataLoaded() {
        return sDataLoaded;
    }

    public static void loadFromPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String newsCache = prefs.getString(KEY_NEWS_DATA, null);
            if (newsCache != null) sNewsData = newsCache;
            String gamesCache = prefs.getString(KEY_GAMES_DATA, null);
            if (gamesCache != null) sGamesData = gamesCache;
            // A cache restore only marks data as loaded when both values are present.
            if (sNewsData != null && sGamesData != null) sDataLoaded = true;
        } catch (Exception e) {}
    }

    private static void saveToPrefs(Context context) {
        try {
            SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit();
            // Null fields are skipped, so an older cached value for that key stays stored.
            if (sNewsData != null) editor.putString(KEY_NEWS_DATA, sNewsData);
            if (sGamesData != null) editor.putString(KEY_GAMES_DATA, sGamesData);
            // apply commits in the background without blocking this thread.
            editor.apply();
            Log.i(TAG, "Data saved to SharedPreferences");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save to prefs");
        }
    }
}

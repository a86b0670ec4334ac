/*
 * Fetches ad configuration and ad lists from the server on background threads, fills AdCache with
 * ad records and media files, and schedules periodic refreshes on a main-thread Handler. One
 * shared instance is created by getInstance(Context). loadConfig downloads the config and stores
 * it through setConfig, which also pushes the app-open cooldown into AdConfigLoader; it then sets
 * the cache expiry and starts the refresh timer, falling back to a built-in default config when
 * the request or parsing fails. preload starts a PreloadTask per call, which requests ads for one
 * position, replaces that type's cached ads and downloads each ad's media unless AdCache reports a
 * matching MD5 or, lacking an MD5, an existing file. The refresh runnable reposts itself every
 * cacheExpireMs and triggers preloads for all four ad types.
 */
package custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class AdPreloader {
    private static final String TAG = "AdPreloader";

    private static final int PRELOAD_COUNT = 3;

    /**
     * Shared singleton, created by the first getInstance(Context) call and null before that.
     */
    private static AdPreloader instance = null;
    private Context context;
    private JSONObject adConfig;
    private boolean isPreloading;
    private boolean configLoaded;
    private Handler handler;
    private Runnable preloadRefreshRunnable;
    /**
     * Interval in milliseconds between periodic preload refreshes; it is also the delay before the
     * first refresh. The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private long cacheExpireMs;

    private AdPreloader(Context context) {
        this.context = context;
        this.isPreloading = false;
        this.configLoaded = false;
        // Bound to the main looper, so refresh runnables posted here run on the UI thread even
        // when startPreloadRefresh is called from the config thread.
        this.handler = new Handler(Looper.getMainLooper());

        // 默认缓存时间24小时
        this.cacheExpireMs = 24 * 60 * 60 * 1000L;
    }

    /**
     * The context passed on the first call is kept for the object's lifetime; later calls return
     * the same instance and ignore their argument.
     */
    public static AdPreloader getInstance(Context context) {
        if (instance == null) {
            instance = new AdPreloader(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static AdPreloader getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    public long getCacheExpireMs() {
        return cacheExpireMs;
    }

    public JSONObject getConfig() {
        return adConfig;
    }

    /**
     * Only affects later scheduling: startPreloadRefresh and each PreloadRefreshRunnable run read
     * the value when they post, so an already queued refresh keeps its old delay.
     */
    public void setCacheExpireMs(long ms) {
        this.cacheExpireMs = ms;
        Log.d(TAG, "setCacheExpireMs: " + (ms / 1000) + "s");
    }

    /**
     * configLoaded becomes true even for a null config, so it signals that a load attempt finished
     * rather than that usable data exists.
     */
    public void setConfig(JSONObject config) {
        this.adConfig = config;
        this.configLoaded = true;

        // Update cooldown immediately when config is set
        try {
            if (config != null) {
                JSONObject positions = config.optJSONObject("positions");
                if (positions != null) {
                    JSONObject appOpenPos = positions.optJSONObject("app_open");
                    if (appOpenPos != null) {
                        int cooldownMs = appOpenPos.optInt("cooldown", 0);
                        // The server value is in milliseconds and converted to whole seconds by
                        // integer division, e.g. 30000 becomes 30 and 1500 becomes 1; -1 is passed
                        // through unchanged instead of becoming 0.
                        int cooldownSec = cooldownMs == -1 ? -1 : cooldownMs / 1000;
                        // Both the static field and the persisted cache are updated, so the new
                        // cooldown applies now and after a restart.
                        AdConfigLoader.appOpenCooldown = cooldownSec;
                        AdConfigLoader.saveCooldownToCache(cooldownSec);
                        Log.d("CUSTOM_AD", "AdPreloader: updated cooldown to " + cooldownSec + "s");
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public boolean hasAd(int type) {
        return AdCache.getInstance(context).hasAd(type);
    }

    public JSONObject getNextAd(int type) {
        return AdCache.getInstance(context).getNextAd(type);
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    /**
     * Runs on the thread started by loadConfig. On success it stores the config, applies
     * cache_expire, starts the refresh timer and attempts referral binding; otherwise
     * useDefaultConfig installs a fallback.
     */
    class LoadConfigTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "LoadConfigTask: starting");
            try {
                String urlStr = ServerConfig.AD_CONFIG_URL;
                java.net.URL url = new java.net.URL(urlStr);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // Any non-200 status goes straight to the default config without reading a body.
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    java.io.InputStream inputStream = conn.getInputStream();
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    inputStream.close();

                    String json = response.toString();
                    JSONObject res = new JSONObject(json);
                    // getInt and getJSONObject throw when "code" or "data" is missing, which lands
                    // in the catch block and also falls back to the default config.
                    if (res.getInt("code") == 0) {
                        JSONObject data = res.getJSONObject("data");
                        setConfig(data);

                        // cache_expire 以秒为单位
                        int expire = data.optInt("cache_expire", 86400);
                        // cache_expire is in seconds, defaulting to 86400 when absent. Multiplying
                        // by 1000L makes this a long multiplication, so 3600 becomes 3,600,000 ms
                        // and large values avoid int overflow.
                        long expireMs = expire * 1000L;
                        // The expiry is set before startPreloadRefresh runs, so the first refresh
                        // uses the server interval instead of the previous one.
                        setCacheExpireMs(expireMs);

                        // 配置加载成功后启动定时刷新
                        startPreloadRefresh();
                        Log.d(TAG, "Config loaded successfully");
                        // Binding is attempted only after a successful load here; useDefaultConfig
                        // covers the failure paths.
                        ReferralBinder.tryBind(getContext());
                    } else {
                        Log.e(TAG, "Config load failed - using default");
                        useDefaultConfig();
                    }
                    conn.disconnect();
                } else {
                    Log.e(TAG, "Config load failed - using default");
                    useDefaultConfig();
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Config load exception", e);
                useDefaultConfig();
            }
        }

        /**
         * Calls tryBind first so referral binding is attempted on every failure path too. The
         * fallback config has no "positions" object, so setConfig leaves the app-open cooldown as
         * it was. Startup preloads and the refresh timer are not started from here.
         */
        private void useDefaultConfig() {
            ReferralBinder.tryBind(getContext());
            try {
                JSONObject defaultConfig = new JSONObject();
                defaultConfig.put("ad_enabled", true);

                JSONObject rewarded = new JSONObject();
                rewarded.put("enabled", true);
                rewarded.put("duration", 5);
                rewarded.put("skip_after", 3);
                defaultConfig.put("rewarded", rewarded);

                JSONObject interstitial = new JSONObject();
                interstitial.put("enabled", true);
                interstitial.put("duration", 3);
                defaultConfig.put("interstitial", interstitial);

                setConfig(defaultConfig);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches up to five ads for one position, replaces that type's cached ads and downloads each
     * ad's media, all on the calling thread. mode is stored but not read in this class.
     */
    class PreloadTask implements Runnable {
        private int adType;
        private int mode;

        PreloadTask(int adType, int mode) {
            this.adType = adType;
            this.mode = mode;
        }

        /**
         * Skip rules: no media_url means nothing to fetch. With a server MD5, download only if the
         * cached MD5 differs. Without one, download only if no file is cached for the ad_id.
         */
        private void downloadMedia(JSONObject ad) {
            Log.d(TAG, "downloadMedia: starting...");
            try {
                String mediaUrl = ad.optString("media_url");
                Log.d(TAG, "downloadMedia: media_url=" + mediaUrl);
                if (mediaUrl == null || mediaUrl.isEmpty()) {
                    return;
                }

                // Get MD5 from ad response
                String newMd5 = ad.optString("media_md5");

                // Convert relative URL to absolute URL
                if (mediaUrl.startsWith("/")) {
                    // For example, "/media/a.mp4" becomes BASE_URL + "/media/a.mp4"; absolute URLs
                    // are used as given.
                    mediaUrl = ServerConfig.BASE_URL + mediaUrl;
                }

                String adId = ad.optString("ad_id");
                AdCache cache = AdCache.getInstance(getContext());

                // Check if media needs update based on MD5
                if (newMd5 != null && !newMd5.isEmpty()) {
                    if (cache.isMediaMd5Match(adId, newMd5)) {
                        Log.d("CUSTOM_AD", "MD5 match, using cached media: " + adId);
                        return;
                    }
                    Log.d("CUSTOM_AD", "MD5 mismatch, downloading new media");
                } else {
                    // No MD5 from server, fall back to checking if file exists
                    if (cache.isMediaCached(adId)) {
                        return;
                    }
                }

                java.net.URL url = new java.net.URL(mediaUrl);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                int responseCode = conn.getResponseCode();
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    java.io.InputStream inputStream = conn.getInputStream();
                    // The stream is handed to AdCache together with newMd5, which is empty when
                    // the server sent none.
                    cache.saveMediaWithMd5(adId, inputStream, newMd5);
                    inputStream.close();
                    Log.d("CUSTOM_AD", "Media downloaded: " + adId + " md5=" + newMd5);
                }
                // A non-200 media response is logged nowhere and the ad keeps only its metadata in
                // the cache.
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "downloadMedia exception: ", e);
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "PreloadTask: starting");
            try {
                String positionStr;
                // Maps the numeric type to the server's position name: 0 rewarded, 1 interstitial,
                // 2 app_open, and any other value, such as 3 from preloadBanner, is treated as
                // banner.
                switch (adType) {
                    case 0:
                        positionStr = "rewarded";
                        break;
                    case 1:
                        positionStr = "interstitial";
                        break;
                    case 2:
                        positionStr = "app_open";
                        break;
                    default:
                        positionStr = "banner";
                        break;
                }

                // The request count is fixed at 5 regardless of adType.
                String urlStr = ServerConfig.AD_PRELOAD_URL + "?position=" + positionStr + "&count=5";

                Log.d(TAG, "Preload URL: " + urlStr);

                java.net.URL url = new java.net.URL(urlStr);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                int responseCode = conn.getResponseCode();
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    java.io.InputStream inputStream = conn.getInputStream();
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    inputStream.close();

                    String json = response.toString();
                    JSONObject res = new JSONObject(json);
                    if (res.getInt("code") == 0) {
                        org.json.JSONArray ads = res.getJSONObject("data").getJSONArray("ads");
                        AdCache cache = AdCache.getInstance(getContext());
                        // 先清空该广告类型的旧缓存，再写入新广告
                        cache.clearAdsOfType(adType);
                        for (int i = 0; i < ads.length(); i++) {
                            JSONObject ad = ads.getJSONObject(i);
                            cache.cacheAd(adType, ad);
                            // Media downloads run one after another on this thread, after each
                            // ad's metadata is cached, so an ad can be visible in the cache before
                            // its file exists.
                            downloadMedia(ad);
                        }
                        Log.d(TAG, "Preloaded " + ads.length() + " ads");
                        conn.disconnect();
                    } else {
                        Log.e(TAG, "Preload failed");
                        conn.disconnect();
                    }
                } else {
                    Log.e(TAG, "Preload failed");
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Preload exception", e);
            }
            // Placed after the try/catch so it runs on success, failure and exception alike.
            setPreloadingComplete();
        }
    }

    /**
     * Each call starts a new thread; calls are not deduplicated, so repeated calls can load and
     * apply the config more than once.
     */
    public void loadConfig() {
        Log.d(TAG, "loadConfig called");

        LoadConfigTask task = new LoadConfigTask();
        new Thread(task).start();
    }

    /**
     * One thread per call. Two concurrent calls for the same type each clear and rewrite that
     * type's cache, and the later response wins.
     */
    public void preload(int adType, int mode) {
        Log.d(TAG, "preload called: type=" + adType + ", mode=" + mode);

        PreloadTask task = new PreloadTask(adType, mode);
        new Thread(task).start();
    }

    public void preloadRewardedOnline() {
        preload(0, 0);
    }

    public void preloadRewardedOffline() {
        preload(0, 0);
    }

    public void preloadInterstitialOnline() {
        preload(1, 1);
    }

    public void preloadInterstitialOffline() {
        preload(1, 0);
    }

    public void preloadAppOpenOnline() {
        preload(2, 0);
    }

    public void preloadAppOpenOffline() {
        preload(2, 0);
    }

    public void preloadBanner() {
        preload(3, 0);
    }

    public void setPreloadingComplete() {
        isPreloading = false;
    }

    /**
     * 启动定时预刷新
     */
    public void startPreloadRefresh() {
        Log.d(TAG, "startPreloadRefresh: scheduling periodic refresh");
        // Removing the previous runnable keeps repeated successful config loads from stacking
        // several refresh chains on the handler.
        if (preloadRefreshRunnable != null) {
            handler.removeCallbacks(preloadRefreshRunnable);
        }
        preloadRefreshRunnable = new PreloadRefreshRunnable();
        // The first refresh fires one full interval after the config loads, not immediately.
        handler.postDelayed(preloadRefreshRunnable, cacheExpireMs);
        Log.d(TAG, "startPreloadRefresh: next refresh in " + (cacheExpireMs / 1000) + "s");
    }

    /**
     * 刷新所有广告类型的预加载
     */
    public void refreshAllPreloads() {
        // Starts four independent preload threads, one each for rewarded, interstitial, app_open
        // and banner.
        Log.d(TAG, "refreshAllPreloads: refreshing all ad types");
        preloadRewardedOnline();
        preloadInterstitialOnline();
        preloadAppOpenOnline();
        preloadBanner();
    }

    class PreloadRefreshRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "PreloadRefreshRunnable: executing periodic refresh");
            // Runs on the main thread, but refreshAllPreloads only starts threads, so no network
            // work happens here. Reposting the same runnable afterwards with the current
            // getCacheExpireMs() makes the refresh repeat indefinitely, and a changed interval
            // takes effect from this point.
            refreshAllPreloads();
            // 重新安排下一次刷新
            getHandler().postDelayed(this, getCacheExpireMs());
            Log.d(TAG, "PreloadRefreshRunnable: next refresh in " + (getCacheExpireMs() / 1000) + "s");
        }
    }
}

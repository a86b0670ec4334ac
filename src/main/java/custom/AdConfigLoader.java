/*
 * Fetches the ad configuration JSON over HTTP, parses it into a c_2 and keeps the result in static
 * fields for one hour. When loading fails, loadConfig returns a fresh default object without
 * caching it, so the next call retries the network. Parsing also takes the app open cooldown from
 * the response, converts it to seconds and saves it in its own prefs file. getAppOpenCooldown
 * reads that saved value when the static field is still -2. All state is static and shared by
 * every caller.
 */
package custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cc.c_2;
import cc.d;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Ad配置加载器
 * 从配置 URL 加载配置
 */
public class AdConfigLoader {

    private static String CONFIG_URL = ServerConfig.AD_CONFIG_URL;
    private static c_2 cachedConfig = null;
    /**
     * Time in milliseconds of the last successful load; it is only checked while cachedConfig is
     * non-null.
     */
    private static long lastLoadTime = 0;

    // App open 冷却时间缓存（-2 表示未初始化）
    public static int appOpenCooldown = -2;

    /**
     * 清空缓存
     */
    public static void clearCache() {
        // After this, isConfigValid returns false and the next loadConfig call goes to the
        // network.
        cachedConfig = null;
        lastLoadTime = 0;
    }

    /**
     * 获取 App open 冷却时间
     *
     * @return 冷却时间 (秒)，-2 表示未初始化
     */
    public static int getAppOpenCooldown() {
        // 如果还没初始化，尝试从本地缓存读取
        if (appOpenCooldown == -2) {
            Context appContext = CustomAdPlayer.appContext;
            // While appContext is null, nothing is read, -2 is returned and the lookup is tried
            // again on the next call; a missing prefs entry also leaves -2.
            if (appContext != null) {
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences("ad_cooldown_prefs", Context.MODE_PRIVATE);
                    appOpenCooldown = prefs.getInt("cached_app_open_cooldown", -2);
                    Log.d("CUSTOM_AD", "Loaded cooldown from cache: " + appOpenCooldown);
                } catch (Exception e) {
                    // 加载失败，保持 -2
                }
            }
        }
        return appOpenCooldown;
    }

    /**
     * 获取配置URL
     */
    public static String getConfigUrl() {
        return CONFIG_URL;
    }

    /**
     * 返回默认空配置（当加载失败时使用）
     */
    public static c_2 getDefaultConfig() {
        // Builds a new object on every call; both fields refer to the same d instance, so a change
        // made through one is seen through the other.
        c_2 config = new c_2();

        d emptyConfig = new d();
        emptyConfig.l = 0;  // disabled
        emptyConfig.v = "";

        emptyConfig.w = "";
        config.a = emptyConfig;  // rewarded
        config.b = emptyConfig;  // interstitial

        return config;
    }

    /**
     * 检查配置是否有效
     */
    public static boolean isConfigValid() {
        // False before any successful load, after clearCache, and when the response had no
        // rewarded position, since parseConfig sets a only from that entry.
        return (cachedConfig != null) && (cachedConfig.a != null);
    }

    /**
     * 加载配置（带缓存）
     */
    public static c_2 loadConfig() {
        // 如果缓存有效（1小时内），直接返回
        if (cachedConfig != null) {
            // Within 3600000 ms, one hour, the cached object is returned without a request.
            if ((System.currentTimeMillis() - lastLoadTime) < 3600000) {
                return cachedConfig;
            }
        }

        // 尝试加载
        try {
            // A null result is not cached, so every later call retries the request. A null comes
            // from a non-200 status, a non-zero code, ad_enabled false or a parse error.
            c_2 newConfig = loadFromNetwork();
            if (newConfig != null) {
                cachedConfig = newConfig;
                lastLoadTime = System.currentTimeMillis();
                return newConfig;
            }
        } catch (Exception e) {
            // 加载失败，使用默认值
            Log.e("AdConfigLoader", "Failed to load config from network", e);
        }

        // 如果都失败，返回默认值
        return getDefaultConfig();
    }
    
    /**
     * 从 URL 加载配置
     */
    private static c_2 loadFromNetwork() {
        try {
            URL url = new URL(CONFIG_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // The request blocks the calling thread until it finishes or one of these 3000 ms
            // timeouts throws, which is caught below.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder json = new StringBuilder();
                String line;
                // Lines are joined without separators, which does not change the JSON because a
                // raw newline can only appear there as whitespace.
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                connection.disconnect();

                // 解析 JSON
                return parseConfig(json.toString());
            }
            // A non-200 response disconnects and falls through to return null.
            connection.disconnect();
        } catch (Exception e) {
            // 网络请求失败，返回 null
            Log.e("AdConfigLoader", "Failed to load config from network", e);
        }

        return null;
    }
    
    /**
     * 解析配置JSON
     * 格式：{"code":0, "data":{"ad_enabled":true, "positions":{"rewarded":{"enabled":true, "ad_unit_id":"...", "cooldown":60000}, "interstitial":{...}, "app_open":{...}}}}
     */
    private static d parseAdConfig(JSONObject json) {
        d config = new d();
        try {
            // Stores 1 or 0 from enabled, which reads as false when absent.
            config.l = json.optBoolean("enabled") ? 1 : 0;
            config.v = json.optString("ad_unit_id", "");
            config.c = json.optString("sdk", "");
            int cooldown = json.optInt("cooldown", 0);
            // cooldown is truncated to whole seconds, so 60000 gives 60 and 1500 gives 1.
            config.h = cooldown / 1000;
        } catch (Exception e) {
            // ignore
        }
        return config;
    }
    
    public static c_2 parseConfig(String json) {
        try {
            JSONObject data = new JSONObject(json);

            // 检查返回码
            int code = data.getInt("code");
            // A missing or non-numeric code makes getInt throw, which the catch turns into null,
            // the same result as a non-zero code.
            if (code != 0) {
                return null;
            }

            // 获取 data 对象
            JSONObject configData = data.getJSONObject("data");

            // 检查总开关
            if (!configData.optBoolean("ad_enabled")) {
                // A missing or false ad_enabled gives null, so loadConfig falls back to the
                // default object.
                return null;
            }

            // 创建配置对象
            c_2 config = new c_2();

            // 读取各位置配置
            JSONObject positions = configData.optJSONObject("positions");
            // An absent position leaves its field unset.
            if (positions != null) {
                // rewarded 配置
                JSONObject rewardedObj = positions.optJSONObject("rewarded");
                if (rewardedObj != null) {
                    config.a = parseAdConfig(rewardedObj);
                }

                // interstitial 配置
                JSONObject interstitialObj = positions.optJSONObject("interstitial");
                if (interstitialObj != null) {
                    config.b = parseAdConfig(interstitialObj);
                }

                // app_open 配置（-1 原样保留，其余从毫秒换算为秒）
                JSONObject appOpenObj = positions.optJSONObject("app_open");
                if (appOpenObj != null) {
                    int appOpenCooldownValue = appOpenObj.optInt("cooldown", 0);
                    // For example, 30000 becomes 30, 999 becomes 0, and a missing cooldown becomes
                    // 0.
                    appOpenCooldownValue = (appOpenCooldownValue != -1) ? (appOpenCooldownValue / 1000) : appOpenCooldownValue;
                    // Because parseConfig is public, any caller that parses a response also
                    // replaces the process-wide cooldown and its saved copy.
                    appOpenCooldown = appOpenCooldownValue;
                    // 保存到本地
                    saveCooldownToCache(appOpenCooldownValue);
                }
            }

            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存 cooldown 到本地缓存
     */
    public static void saveCooldownToCache(int cooldown) {
        // Does nothing while appContext is null, so a cooldown parsed before then is kept only in
        // the static field for this process.
        Context appContext = CustomAdPlayer.appContext;
        if (appContext != null) {
            try {
                SharedPreferences.Editor editor = appContext.getSharedPreferences("ad_cooldown_prefs", Context.MODE_PRIVATE).edit();
                editor.putInt("cached_app_open_cooldown", cooldown);
                editor.apply();
            } catch (Exception e) {
                // 保存失败，忽略
            }
        }
    }
    
    /**
     * 设置配置URL
     */
    public static void setConfigUrl(String url) {
        // Does not clear cachedConfig, so the new URL is only fetched once the hour has passed or
        // clearCache has been called.
        CONFIG_URL = url;
    }
}

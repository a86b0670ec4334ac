/*
 * Keeps a list of ad configuration objects in memory for each ad type and mirrors each list as a
 * JSON array in a private SharedPreferences file. Each ad's media is stored as a file named by its
 * ad_id under the app cache directory. Types are the integers 0 to 3; any other value is ignored
 * or yields null or false. Callers must create the instance with getInstance(Context) first.
 * cacheAd and the clear methods change the lists and prefs, and saveMedia or saveMediaWithMd5
 * write the files. hasAd and isMediaCached look only at ads whose media file exists, as getNextAd
 * does except in its fallback for types 0 and 1. The same prefs file also holds per-ad MD5 strings
 * and the rotation counters used by getNextAd.
 */
package custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告本地缓存管理
 * 支持按类型（rewarded/interstitial/appopen/banner）缓存广告配置和媒体文件
 */
public class AdCache {
    
    private static final String TAG = "AdCache";
    private static final String PREFS_NAME = "ad_cache_prefs";
    /**
     * Rotation counter for app open ads; the banner counter and the counter shared by rewarded and
     * interstitial use literal keys in getNextAd.
     */
    private static final String KEY_LAST_APP_OPEN_INDEX = "last_app_open_index";
    /**
     * Subdirectory of the app cache directory that holds the media files, one file per ad_id.
     */
    private static final String CACHE_DIR = "custom_ads";
    
    /**
     * Set by the first getInstance(Context) call and then shared; the Context passed on that first
     * call is the one kept.
     */
    private static AdCache instance = null;
    
    private Context context;
    /**
     * Because this lies under the app cache directory, the system may remove the files, so
     * existence is checked on each query rather than tracked in the lists.
     */
    private File cacheDir;
    /**
     * Holds the four ad arrays under rewarded_ads, interstitial_ads, appopen_ads and banner_ads,
     * the md5_<ad_id> strings and the rotation counters.
     */
    private SharedPreferences prefs;
    
    // 每种类型的已缓存广告列表
    private ArrayList<JSONObject> rewardedAds;
    private ArrayList<JSONObject> interstitialAds;
    private ArrayList<JSONObject> appOpenAds;
    private ArrayList<JSONObject> bannerAds;
    
    private AdCache(Context context) {
        this.context = context;
        
        // 创建缓存目录
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        
        // 初始化列表
        this.rewardedAds = new ArrayList<>();
        this.interstitialAds = new ArrayList<>();
        this.appOpenAds = new ArrayList<>();
        this.bannerAds = new ArrayList<>();
        
        // 读取已保存的广告配置
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The lists must exist before this call, because loadCachedAds appends into them.
        loadCachedAds();
    }
    
    /**
     * 获取单例
     */
    public static AdCache getInstance() {
        // Returns null until getInstance(Context) has been called at least once.
        return instance;
    }
    
    /**
     * 获取单例（带参数）
     */
    public static AdCache getInstance(Context context) {
        // Later calls ignore their context argument and return the existing instance.
        if (instance == null) {
            instance = new AdCache(context);
        }
        return instance;
    }
    
    /**
     * 获取媒体文件
     */
    private File getMediaFile(String adId) {
        File file = new File(cacheDir, adId);
        // Returns null when the canonical path of cacheDir/adId does not start with cacheDir's
        // canonical path plus a separator. For example, an id such as ../other resolves beside
        // custom_ads and is rejected, while a plain id such as 123 maps to custom_ads/123.
        try {
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is treated as invalid, the same as one outside the
            // directory.
            return null;
        }
        return file;
    }
    
    /**
     * 从 SharedPreferences 加载缓存的广告配置
     */
    private void loadCachedAds() {
        // All four arrays are parsed inside one try. A malformed value stops loading at that type
        // and leaves the later types empty, while types already loaded keep their entries. A
        // missing key reads as [] and loads nothing.
        try {
            // 加载 rewarded 广告
            String rewardedJson = prefs.getString("rewarded_ads", "[]");
            JSONArray rewardedArray = new JSONArray(rewardedJson);
            int rewardedLen = rewardedArray.length();
            int i = 0;
            while (i < rewardedLen) {
                JSONObject ad = rewardedArray.getJSONObject(i);
                rewardedAds.add(ad);
                i++;
            }
            
            // 加载 interstitial 广告
            String interstitialJson = prefs.getString("interstitial_ads", "[]");
            JSONArray interstitialArray = new JSONArray(interstitialJson);
            int interstitialLen = interstitialArray.length();
            i = 0;
            while (i < interstitialLen) {
                JSONObject ad = interstitialArray.getJSONObject(i);
                interstitialAds.add(ad);
                i++;
            }
            
            // 加载 appopen 广告
            String appOpenJson = prefs.getString("appopen_ads", "[]");
            JSONArray appOpenArray = new JSONArray(appOpenJson);
            int appOpenLen = appOpenArray.length();
            i = 0;
            while (i < appOpenLen) {
                JSONObject ad = appOpenArray.getJSONObject(i);
                appOpenAds.add(ad);
                i++;
            }
            
            // 加载 banner 广告
            String bannerJson = prefs.getString("banner_ads", "[]");
            JSONArray bannerArray = new JSONArray(bannerJson);
            int bannerLen = bannerArray.length();
            i = 0;
            while (i < bannerLen) {
                JSONObject ad = bannerArray.getJSONObject(i);
                bannerAds.add(ad);
                i++;
            }
            
        } catch (Exception e) {
            // 静默处理错误
        }
    }
    
    /**
     * 保存缓存的广告配置到 SharedPreferences
     */
    private void saveCachedAds() {
        // Every call rewrites all four keys from the current lists, so a change to one type also
        // rewrites the others. apply() writes asynchronously, and any exception here is dropped,
        // which leaves the in-memory lists ahead of prefs.
        try {
            SharedPreferences.Editor editor = prefs.edit();
            
            // rewarded
            JSONArray rewardedArray = new JSONArray();
            Iterator<JSONObject> iter = rewardedAds.iterator();
            while (iter.hasNext()) {
                JSONObject ad = iter.next();
                rewardedArray.put(ad);
            }
            editor.putString("rewarded_ads", rewardedArray.toString());
            
            // interstitial
            JSONArray interstitialArray = new JSONArray();
            iter = interstitialAds.iterator();
            while (iter.hasNext()) {
                JSONObject ad = iter.next();
                interstitialArray.put(ad);
            }
            editor.putString("interstitial_ads", interstitialArray.toString());
            
            // appopen
            JSONArray appOpenArray = new JSONArray();
            iter = appOpenAds.iterator();
            while (iter.hasNext()) {
                JSONObject ad = iter.next();
                appOpenArray.put(ad);
            }
            editor.putString("appopen_ads", appOpenArray.toString());
            
            // banner
            JSONArray bannerArray = new JSONArray();
            iter = bannerAds.iterator();
            while (iter.hasNext()) {
                JSONObject ad = iter.next();
                bannerArray.put(ad);
            }
            editor.putString("banner_ads", bannerArray.toString());
            
            editor.apply();
            
        } catch (Exception e) {
            // 静默处理错误
        }
    }
    
    /**
     * 缓存广告配置（按类型）
     * @param type 0=rewarded, 1=interstitial, 2=appopen, 3=banner
     * @param ad 广告配置 JSON
     * 如果广告已存在（相同ad_id），则替换旧的配置
     */
    public void cacheAd(int type, JSONObject ad) {
        // A null ad is ignored and prefs are not touched.
        if (ad == null) {
            return;
        }
        
        ArrayList<JSONObject> typeList;
        String typeName;
        
        // 根据类型获取对应的列表
        switch (type) {
            case 0:
                typeList = rewardedAds;
                typeName = "rewarded";
                break;
            case 1:
                typeList = interstitialAds;
                typeName = "interstitial";
                break;
            case 2:
                typeList = appOpenAds;
                // This name appears only in log messages; the prefs key for this type is
                // appopen_ads.
                typeName = "app_open";
                break;
            case 3:
                typeList = bannerAds;
                typeName = "banner";
                break;
            // Unknown types return before anything is changed or saved.
            default:
                return;
        }
        
        // 检查是否已存在相同 ad_id 的广告
        try {
            // optString never returns null, so this branch always runs; an ad with no ad_id
            // matches an existing ad that also has none.
            String newAdId = ad.optString("ad_id");
            if (newAdId != null) {
                // 获取新的 MD5 值
                String newMd5 = ad.optString("media_md5");
                Iterator<JSONObject> iter = typeList.iterator();
                while (iter.hasNext()) {
                    JSONObject existingAd = iter.next();
                    String existingAdId = existingAd.optString("ad_id");
                    // Only the first entry with the same ad_id is removed before the loop stops.
                    // Both MD5 branches remove it, so the MD5 comparison only decides which
                    // message is logged.
                    if (newAdId.equals(existingAdId)) {
                        // 找到相同 ad_id 的广告
                        // 检查 MD5 是否改变
                        String existingMd5 = existingAd.optString("media_md5");
                        if (newMd5 != null && !newMd5.isEmpty() && !newMd5.equals(existingMd5)) {
                            // MD5 改变了，删除旧记录，让下面的代码添加新记录
                            iter.remove();
                            Log.d(TAG, typeName + " ad MD5 changed, updating");
                        } else {
                            // MD5 相同，替换 JSON 配置信息
                            iter.remove();
                            Log.d(TAG, typeName + " ad same MD5, updating JSON metadata");
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // 处理异常
        }
        
        // 添加新广告到列表
        typeList.add(ad);
        
        // The entry was appended at the end, so a replaced ad moves to the last position of its
        // list and its rotation position shifts.
        Log.d(TAG, "Cached " + typeName + " ad");
        
        // 保存到 SharedPreferences
        saveCachedAds();
    }
    
    /**
     * 清空特定类型的广告
     */
    public void clearAdsOfType(int type) {
        // Clears one type in memory and removes its prefs key; media files, MD5 entries and
        // rotation counters are kept, and an unknown type changes nothing.
        Log.d("CUSTOM_AD", "Clearing ads of type: " + type);

        String keyToClear = null;

        switch (type) {
            case 0:
                rewardedAds.clear();
                keyToClear = "rewarded_ads";
                break;
            case 1:
                interstitialAds.clear();
                keyToClear = "interstitial_ads";
                break;
            case 2:
                appOpenAds.clear();
                keyToClear = "appopen_ads";
                break;
            case 3:
                bannerAds.clear();
                keyToClear = "banner_ads";
                break;
            default:
                return;
        }

        // 更新 SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        // Once the key is removed, loadCachedAds reads it as an empty array on the next start, the
        // same as if [] had been saved.
        editor.remove(keyToClear);
        editor.apply();

        Log.d("CUSTOM_AD", "Cleared prefs key: " + keyToClear);
    }
    
    /**
     * 清空所有缓存
     */
    public void clearAll() {
        // Empties all lists and saves them as empty arrays, then deletes the files directly inside
        // cacheDir; MD5 entries and rotation counters stay in prefs.
        rewardedAds.clear();
        interstitialAds.clear();
        appOpenAds.clear();
        bannerAds.clear();
        
        saveCachedAds();
        
        // 删除缓存目录中的所有文件
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // File.delete removes only files and empty directories, and its result is not
                // checked.
                file.delete();
            }
        }
    }
    
    /**
     * 清空所有广告缓存（强制重新下载）
     */
    public void clearAllCache() {
        // Clears the lists and the whole prefs file, which drops every md5_ entry and rotation
        // counter, but media files stay on disk. Those ids are still reported by isMediaCached,
        // while isMediaMd5Match fails for them until saveMediaWithMd5 stores an MD5 again.
        Log.d("CUSTOM_AD", "Clearing all ad cache for fresh content");
        
        // 清空所有列表
        rewardedAds.clear();
        interstitialAds.clear();
        appOpenAds.clear();
        bannerAds.clear();
        
        // 清空 SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        
        Log.d("CUSTOM_AD", "All ad cache cleared");
    }
    
    /**
     * 获取缓存目录
     */
    public File getCacheDir() {
        return cacheDir;
    }
    
    /**
     * 获取媒体文件路径
     */
    public String getMediaPath(String adId) {
        // Returns null for a null id, an id that resolves outside cacheDir, or media not yet on
        // disk; otherwise it returns the absolute file path.
        if (adId == null) {
            return null;
        }
        File file = getMediaFile(adId);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }
    
    /**
     * 按顺序轮播取一个某类型的广告
     * @param type 0=rewarded, 1=interstitial, 2=appopen, 3=banner
     * @return 广告配置
     */
    public JSONObject getNextAd(int type) {
        // Types 2 and 3 return from inside the switch, each with its own rotation. Types 0 and 1
        // break out to the shared filter below, and any other type returns null.
        ArrayList<JSONObject> typeList;
        
        // 根据类型获取对应的列表
        switch (type) {
            case 0:
                typeList = rewardedAds;
                break;
            case 1:
                typeList = interstitialAds;
                break;
            case 2:
                typeList = appOpenAds;
                if (typeList.isEmpty()) {
                    return null;
                }
                // 顺序轮询：获取已下载的 app_open 广告，使用 SharedPreferences 持久化索引
                ArrayList<JSONObject> cachedAds = new ArrayList<>();
                // Only ads with a non-empty ad_id and a media file on disk take part, so the
                // rotation length changes as downloads finish or files are removed.
                Iterator<JSONObject> iter = typeList.iterator();
                while (iter.hasNext()) {
                    JSONObject ad = iter.next();
                    try {
                        String adId = ad.optString("ad_id");
                        if (adId != null && !adId.isEmpty()) {
                            if (isMediaCached(adId)) {
                                cachedAds.add(ad);
                            }
                        }
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }
                if (cachedAds.isEmpty()) {
                    return null;
                }
                // 使用 SharedPreferences 记录上一次索引
                int len = cachedAds.size();
                int lastIndex = prefs.getInt(KEY_LAST_APP_OPEN_INDEX, 0);
                // The stored counter is taken modulo the current count and idx + 1 is written
                // back, so it stays between 1 and len. For example, with 3 ads a stored 5 gives
                // idx 2 and stores 3, and the next call picks index 0.
                int idx = lastIndex % len;
                // 防止索引异常
                if (idx < 0 || idx >= len) {
                    // Reached only for a negative stored counter, because Java's remainder keeps
                    // the sign of the dividend.
                    idx = 0;
                }
                Log.d("CUSTOM_AD", "App open ad rotation: index=" + idx + ", total=" + len);
                JSONObject selectedAd = cachedAds.get(idx);
                // 保存下一次索引到 SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_LAST_APP_OPEN_INDEX, idx + 1);
                editor.apply();
                return selectedAd;
            case 3:
                // banner 广告：顺序轮询
                typeList = bannerAds;
                if (typeList.isEmpty()) {
                    return null;
                }
                // 获取已下载的 banner 广告
                cachedAds = new ArrayList<>();
                // cachedAds and iter are the variables declared under case 2; switch cases share
                // one scope, so they are reassigned here rather than declared again.
                iter = typeList.iterator();
                while (iter.hasNext()) {
                    JSONObject ad = iter.next();
                    try {
                        String adId = ad.optString("ad_id");
                        if (adId != null && !adId.isEmpty() && isMediaCached(adId)) {
                            cachedAds.add(ad);
                        }
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }
                if (cachedAds.isEmpty()) {
                    return null;
                }
                // 顺序轮播
                int bannerLen = cachedAds.size();
                int bannerLastIdx = prefs.getInt("last_banner_index", 0);
                // Unlike the app open rotation, the raw counter plus one is stored, so it grows
                // with every call. With 3 banners, a stored 7 picks index 1 and stores 8. If the
                // counter ever passed the int range it would wrap negative, and the check below
                // resets that index to 0.
                int bannerIdx = bannerLastIdx % bannerLen;
                if (bannerIdx < 0) {
                    bannerIdx = 0;
                }
                Log.d("CUSTOM_AD", "Banner ad rotation: index=" + bannerIdx + ", total=" + bannerLen);
                JSONObject bannerSelected = cachedAds.get(bannerIdx);
                SharedPreferences.Editor bannerEditor = prefs.edit();
                bannerEditor.putInt("last_banner_index", bannerLastIdx + 1);
                bannerEditor.apply();
                return bannerSelected;
            default:
                return null;
        }
        
        if (typeList.isEmpty()) {
            return null;
        }
        
        // 过滤竖屏或正方形比例的广告（高度不小于宽度，或宽度未知）
        // 并且只选择已下载的广告（媒体文件存在）
        ArrayList<JSONObject> nearSquareAds = new ArrayList<>();
        Iterator<JSONObject> iter = typeList.iterator();
        while (iter.hasNext()) {
            JSONObject ad = iter.next();
            
            // 检查宽高比
            int width = ad.optInt("width", 0);
            // A missing width or height reads as 0. An ad qualifies when height is not negative
            // and either height >= width or width is 0, so 1080x1920 and 500x500 qualify while
            // 1920x1080 does not.
            int height = ad.optInt("height", 0);
            boolean isNearSquare = false;
            if (height >= 0) {
                if (height >= width || width == 0) {
                    isNearSquare = true;
                }
            }
            
            if (isNearSquare) {
                // 检查是否已下载
                try {
                    String adId = ad.optString("ad_id");
                    if (adId != null && !adId.isEmpty()) {
                        boolean isDownloaded = isMediaCached(adId);
                        if (isDownloaded) {
                            nearSquareAds.add(ad);
                        }
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
            }
        }
        
        // 如果没有符合条件的，就从所有广告中选择
        if (nearSquareAds.isEmpty()) {
            // When no portrait or square ad is downloaded, every ad of the type becomes a
            // candidate, including landscape ads and ads whose media is not on disk. This refers
            // to the field list itself but only reads it.
            nearSquareAds = typeList;
        }
        
        // 使用顺序轮播而不是随机
        int len = nearSquareAds.size();
        
        // 使用 SharedPreferences 中的计数器决定本次显示的广告索引
        int lastIndex = prefs.getInt("last_rewarded_index", 0);
        // Rewarded and interstitial share the last_rewarded_index counter, so a call for either
        // type advances both. With two candidates each, a rewarded call at counter 0 picks index
        // 0, and a following interstitial call at counter 1 picks index 1.
        int nextIndex = lastIndex % len;
        
        // 防止索引异常
        if (nextIndex < 0) {
            nextIndex = 0;
        }
        
        JSONObject selectedAd = nearSquareAds.get(nextIndex);
        
        // 保存下一次的计数
        SharedPreferences.Editor editor = prefs.edit();
        // As with banners, the raw counter plus one is stored; the remainder above keeps the index
        // in range even when the candidate count changes.
        editor.putInt("last_rewarded_index", lastIndex + 1);
        editor.apply();
        
        return selectedAd;
    }
    
    /**
     * 某个类型是否有广告（检查文件是否存在）
     * @param type 0=rewarded, 1=interstitial, 2=appopen, 3=banner
     * @return 是否有广告（只返回已下载的广告）
     */
    public boolean hasAd(int type) {
        // Returns true as soon as one ad of the type has a non-empty ad_id and a media file on
        // disk; unlike getNextAd, no aspect-ratio filter applies.
        ArrayList<JSONObject> typeList;
        
        switch (type) {
            case 0:
                typeList = rewardedAds;
                break;
            case 1:
                typeList = interstitialAds;
                break;
            case 2:
                typeList = appOpenAds;
                break;
            case 3:
                typeList = bannerAds;
                break;
            default:
                return false;
        }
        
        Log.d(TAG, "hasAd: type=" + type + " listSize=" + typeList.size());
        
        // 检查是否有已下载的广告
        if (typeList.isEmpty()) {
            return false;
        }
        
        Iterator<JSONObject> iter = typeList.iterator();
        while (iter.hasNext()) {
            JSONObject ad = iter.next();
            try {
                String adId = ad.optString("ad_id");
                if (adId != null && !adId.isEmpty()) {
                    // 只检查文件是否存在
                    if (isMediaCached(adId)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }
        return false;
    }
    
    /**
     * 媒体是否已缓存
     * @param adId 广告 ID
     * @return 是否已缓存
     */
    public boolean isMediaCached(String adId) {
        if (adId == null) {
            return false;
        }
        File file = getMediaFile(adId);
        if (file == null) {
            return false;
        }
        // Only checks that the file exists, not its size or content, and each call writes a debug
        // log line with the resolved path.
        boolean exists = file.exists();
        Log.d(TAG, "isMediaCached: adId=" + adId + " path=" + file.getAbsolutePath() + " exists=" + exists);
        return exists;
    }
    
    /**
     * 检查媒体文件 MD5 是否匹配服务器
     */
    public boolean isMediaMd5Match(String adId, String serverMd5) {
        if (adId == null || serverMd5 == null) {
            return false;
        }
        
        File mediaFile = getMediaFile(adId);
        if (mediaFile == null || !mediaFile.exists()) {
            return false;
        }
        
        // 从 SharedPreferences 获取本地保存的 MD5
        String cachedMd5 = prefs.getString("md5_" + adId, "");
        // Compares serverMd5 exactly, case included, with the string that saveMediaWithMd5 stored;
        // the file's bytes are never hashed, and a missing file or rejected id has already
        // returned false.
        boolean match = serverMd5.equals(cachedMd5);
        
        Log.d("CUSTOM_AD", "MD5 check: local=" + cachedMd5 + " server=" + serverMd5 + " match=" + match);
        return match;
    }
    
    /**
     * 保存广告媒体文件
     * @param adId 广告 ID
     * @param data 文件输入流
     */
    public void saveMedia(String adId, InputStream data) {
        // Unlike saveMediaWithMd5, this leaves any stored md5_<adId> entry as it was.
        if (adId == null || data == null) {
            return;
        }
        
        File file = null;
        FileOutputStream fos = null;
        try {
            file = getMediaFile(adId);
            if (file == null) {
                Log.e(TAG, "Save media failed: invalid ad id");
                return;
            }
            // Opening the output truncates any existing file for this id, so an earlier copy is
            // lost even if this copy then fails.
            fos = new FileOutputStream(file);
            
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; data is not closed here, so
            // closing it stays with the caller.
            for (;;) {
                int n = data.read(buffer);
                if (n == -1) {
                    break;
                }
                fos.write(buffer, 0, n);
            }
            
            fos.flush();
            fos.close();

            Log.d(TAG, "Media saved: " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Save media failed", e);
            // Removes the truncated or partial file, so isMediaCached and hasAd do not report it.
            discardPartialMedia(fos, file);
        }
    }
    
    /**
     * 保存广告媒体文件并存储 MD5
     */
    public void saveMediaWithMd5(String adId, InputStream data, String md5) {
        if (adId == null || data == null) {
            return;
        }
        
        File file = null;
        FileOutputStream fos = null;
        try {
            file = getMediaFile(adId);
            if (file == null) {
                Log.e("CUSTOM_AD", "Save media with MD5 failed: invalid ad id");
                return;
            }
            fos = new FileOutputStream(file);
            
            byte[] buffer = new byte[4096];
            for (;;) {
                int n = data.read(buffer);
                if (n == -1) {
                    break;
                }
                fos.write(buffer, 0, n);
            }
            
            fos.flush();
            fos.close();
            
            // 保存 MD5 到 SharedPreferences
            if (md5 != null && !md5.isEmpty()) {
                // The MD5 is stored only after the file has been fully written and closed, so a
                // failed copy never gains a new entry; a null or empty md5 keeps any earlier
                // entry.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("md5_" + adId, md5);
                editor.apply();
            }

            Log.d("CUSTOM_AD", "Media saved with MD5: " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("CUSTOM_AD", "Save media with MD5 failed", e);
            discardPartialMedia(fos, file);
        }
    }

    /**
     * Closes the output of a failed save and deletes the file it had started, so that a partial
     * download is not reported as cached.
     */
    private static void discardPartialMedia(FileOutputStream fos, File file) {
        // A null stream means no output was opened for this call, so nothing is deleted.
        if (fos == null) {
            return;
        }
        try {
            // The file is closed before it is deleted; closing a FileOutputStream that the try
            // already closed has no effect.
            fos.close();
        } catch (IOException e) {
            // 忽略
        }
        file.delete();
    }
}

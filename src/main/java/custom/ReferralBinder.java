/*
 * Sends this device's details once to a referral-bind endpoint and keeps the outcome in the
 * referral_prefs SharedPreferences file. tryBind starts BindTask on a new thread. BindTask returns
 * early when the bound flag is already set. Otherwise it POSTs a JSON body with the Android ID,
 * the screen size in pixels and the default locale. Any HTTP 200 reply with a parseable JSON body
 * sets the bound flag and stores the returned referrer_id or an empty string, so later calls skip
 * the request. A non-200 status or an exception leaves the flag unset, so the next tryBind tries
 * again.
 */
package custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ReferralBinder - 推荐关系绑定工具类
 * 
 * 功能：
 * 1. 获取设备ID（android_id）
 * 2. 发送绑定请求到后端
 * 3. 保存绑定状态到 SharedPreferences
 * 
 * 注意：
 * - 绑定结果保存后不再发送请求
 * - 绑定请求在后台线程执行，不阻塞主线程
 */
public class ReferralBinder {
    private static final String TAG = "ReferralBinder";
    
    // SharedPreferences
    private static final String PREF_NAME = "referral_prefs";
    /**
     * Set true after any parsed 200 reply, even one reporting no referrer, so it means the server
     * answered, not that a referrer was found.
     */
    private static final String KEY_BOUND = "referral_bound";
    /**
     * Empty both before any bind and when the server reported no referrer; isBound tells these
     * cases apart.
     */
    private static final String KEY_REFERRER = "referrer_id";

    /**
     * 尝试绑定
     * 
     * 逻辑：
     * 1. 检查是否已绑定，已绑定则跳过
     * 2. 后台线程发送绑定请求
     * 3. 保存绑定结果
     * 
     * @param context 上下文
     */
    public static void tryBind(Context context) {
        // Returns immediately with no callback; the outcome shows only through isBound and
        // getReferrerId after the thread finishes.
        new Thread(new BindTask(context)).start();
    }

    /**
     * 检查是否已绑定
     * 
     * @param context 上下文
     * @return true 已绑定，false 未绑定
     */
    public static boolean isBound(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_BOUND, false);
    }

    /**
     * 获取绑定的推荐人ID
     * 
     * @param context 上下文
     * @return 推荐人ID，如果未绑定返回空字符串
     */
    public static String getReferrerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REFERRER, "");
    }

    /**
     * 获取当前设备ID（android_id）
     * 
     * @param context 上下文
     * @return 设备ID，如果没有返回 "unknown"
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        // Settings.Secure.getString returns null when the value is absent; the fallback keeps the
        // device_id field in the request non-null.
        return androidId != null ? androidId : "unknown";
    }

    /**
     * 保存绑定结果到 SharedPreferences
     * 
     * @param context 上下文
     * @param referrerId 推荐人ID
     */
    public static void saveBound(Context context, String referrerId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_BOUND, true);
        editor.putString(KEY_REFERRER, referrerId);
        // apply writes to disk in the background, but isBound and getReferrerId in this process
        // see the new values right away.
        editor.apply();
    }

    /**
     * 绑定任务
     */
    static class BindTask implements Runnable {
        /**
         * Used on the worker thread for preferences, the content resolver and display metrics.
         */
        private Context context;

        BindTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Log.d(TAG, "BindTask: starting");
            
            // 检查是否已绑定
            if (isBound(context)) {
                Log.d(TAG, "Already bound, skipping");
                return;
            }
            
            try {
                // 获取设备信息
                String deviceId = getDeviceId(context);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // For example, a 1080 by 2340 pixel display gives "1080x2340".
                String screen = metrics.widthPixels + "x" + metrics.heightPixels;
                // Locale.toString gives forms such as "en_US".
                String lang = Locale.getDefault().toString();
                
                // 构造请求JSON
                JSONObject json = new JSONObject();
                json.put("device_id", deviceId);
                json.put("screen", screen);
                json.put("lang", lang);
                String requestBody = json.toString();
                
                Log.d(TAG, "Sending bind request: device_id=" + deviceId);
                
                // 发送POST请求
                URL url = new URL(ServerConfig.REFERRAL_BIND_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Enables writing the JSON request body on this POST connection.
                conn.setDoOutput(true);
                
                // 发送请求体
                OutputStream os = conn.getOutputStream();
                os.write(requestBody.getBytes("UTF-8"));
                os.close();
                
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    is.close();
                    
                    String responseBody = result.toString();
                    
                    // 解析 JSON
                    JSONObject responseJson = new JSONObject(responseBody);
                    // A missing or non-boolean bound field reads as false, which still marks the
                    // attempt as done below.
                    boolean bound = responseJson.optBoolean("bound", false);
                    
                    if (bound) {
                        String referrerId = responseJson.optString("referrer_id", "");
                        saveBound(context, referrerId);
                        Log.d(TAG, "Bound to referrer: " + referrerId);
                    } else {
                        // 未找到推荐人，也标记为已尝试
                        Log.d(TAG, "No referrer found, marking as tried");
                        saveBound(context, "");
                    }
                    
                    conn.disconnect();
                } else {
                    Log.e(TAG, "Bind request failed, response code: " + responseCode);
                    conn.disconnect();
                }
                
            } catch (Exception e) {
                // Covers URL, connection and JSON errors; nothing is saved, so the next tryBind
                // sends the request again.
                Log.e(TAG, "Bind request exception", e);
            }
        }
    }
}

/*
 * Sends periodic usage reports. Once started, a main-looper task adds a fixed 30 s to a per-day
 * play-time counter, saves it, sends a JSON heartbeat from a new background thread, and posts
 * itself again every 30 s while running. init must run before start, because start posts onto the
 * handler and runnable that init creates. start also sends a one-time first_launch event,
 * remembered in preferences. The counter lives in a static field and in SharedPreferences next to
 * the date it belongs to; stop only cancels the pending ticks.
 */
package custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 心跳服务
 * 功能：
 * - 每30秒上报心跳
 * - 累计每日游戏时长
 * - 首次启动上报
 */
public class HeartbeatService {
    /**
     * Context exactly as passed to init. While it is null, preference work returns early and
     * getDeviceId gives "unknown".
     */
    private static Context context;
    private static Handler handler;
    /**
     * Keeps start from scheduling twice. scheduleNextHeartbeat also checks it, so clearing it in
     * stop prevents a tick in progress from posting another.
     */
    private static boolean isRunning = false;
    private static Runnable heartbeatRunnable;
    /**
     * Seconds counted for the current day. It is rewritten by every loadPlayTime and
     * incrementPlayTime call and read on the sender thread through getDailyPlayTime.
     */
    private static int dailyPlayTime = 0; // 秒
    /**
     * Date string that savePlayTime stores next to the counter; loadPlayTime always sets it to
     * today.
     */
    private static String lastPlayDate;

    // 配置
    private static final String SERVER_URL = "https://server.example";
    /**
     * Also sets the amount added per tick: 30000 / 1000 = 30 seconds.
     */
    private static final long HEARTBEAT_INTERVAL = 30 * 1000; // 30秒
    private static final String GAME_NAME = "大老二";
    private static final String PREFS_NAME = "heartbeat_prefs";
    private static final String KEY_DAILY_TIME = "daily_play_time";
    private static final String KEY_LAST_DATE = "last_play_date";
    private static final String KEY_FIRST_LAUNCH = "first_launch_reported";

    /**
     * 初始化心跳服务
     */
    public static void init(Context ctx) {
        // Loads today's stored count first, so the first tick adds to it instead of starting from
        // 0.
        try {
            context = ctx;
            handler = new Handler(Looper.getMainLooper());

            // 加载持久化的游戏时长
            loadPlayTime();

            // 创建定时心跳任务
            heartbeatRunnable = new HeartbeatRunnable();
            Log.d("HeartbeatService", "HeartbeatService initialized");
        } catch (Exception e) {
            Log.e("HeartbeatService", "init() error (ignored)", e);
        }
    }

    /**
     * 开始心跳
     */
    public static void start() {
        try {
            // A second start while running does nothing. The first tick comes after 5 s; later
            // ticks follow every HEARTBEAT_INTERVAL through scheduleNextHeartbeat.
            if (!isRunning) {
                isRunning = true;

                // 首次启动上报
                checkFirstLaunch();

                // 延迟发送第一次心跳
                handler.postDelayed(heartbeatRunnable, 5000); // 5秒后开始
                Log.d("HeartbeatService", "HeartbeatService started");
            }
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 停止心跳
     */
    public static void stop() {
        try {
            // isRunning is cleared as well as the pending post removed, so a tick that is already
            // executing won't schedule another.
            isRunning = false;
            if (handler != null && heartbeatRunnable != null) {
                handler.removeCallbacks(heartbeatRunnable);
            }
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 检查并上报首次启动
     */
    private static void checkFirstLaunch() {
        try {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean firstLaunchReported = prefs.getBoolean(KEY_FIRST_LAUNCH, false);
            // The flag is written as soon as the send thread starts, without waiting for a
            // response, so a failed first_launch request is never resent.
            if (!firstLaunchReported) {
                // 首次启动，发送第一次心跳
                sendHeartbeat("first_launch");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_FIRST_LAUNCH, true);
                editor.apply();
                Log.d("HeartbeatService", "First launch reported");
            }
        } catch (Exception e) {
            // 忽略
        }
    }

    /**
     * 获取今日日期字符串
     */
    private static String getTodayStr() {
        try {
            // Formats in the device's default time zone, so a new day starts at local midnight.
            // The string is compared exactly with the stored date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(new Date());
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    /**
     * 增加游戏时长（每次心跳调用）
     */
    static void incrementPlayTime() {
        try {
            // Adds a fixed 30 s per tick regardless of real elapsed time. loadPlayTime() starts
            // a new count when the day has changed since the last tick.
            loadPlayTime();
            // Reloading first keeps the counter in step with storage; for example, 600 stored for
            // today becomes 630.
            dailyPlayTime += (int)(HEARTBEAT_INTERVAL / 1000);
            savePlayTime();
        } catch (Exception e) {
            // 忽略
        }
    }
    
    /**
     * 加载持久化的游戏时长
     */
    private static void loadPlayTime() {
        try {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String todayStr = getTodayStr();
            String savedDate = prefs.getString(KEY_LAST_DATE, "");
            // A saved date other than today, or none at all, restarts the count at 0. The previous
            // day's value stays stored until the next save overwrites it.
            if (todayStr.equals(savedDate)) {
                dailyPlayTime = prefs.getInt(KEY_DAILY_TIME, 0);
            } else {
                dailyPlayTime = 0;
            }
            lastPlayDate = todayStr;
        } catch (Exception e) {
            // 忽略
        }
    }
    
    /**
     * 保存游戏时长
     */
    private static void savePlayTime() {
        try {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_DAILY_TIME, dailyPlayTime);
            editor.putString(KEY_LAST_DATE, lastPlayDate);
            editor.apply();
        } catch (Exception e) {
            // 忽略
        }
    }
    
    /**
     * 获取设备ID
     */
    public static String getDeviceId() {
        try {
            if (context == null) return "unknown";
            // Reads ANDROID_ID from the secure settings; a null result or any error gives
            // "unknown".
            String androidId = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
            );
            return androidId != null ? androidId : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    /**
     * 发送心跳到服务器
     */
    public static void sendHeartbeat(String eventType) {
        try {
            // Each call starts a new thread, so the request never runs on the caller's thread. The
            // caller neither waits for the result nor learns it.
            Thread sendThread = new Thread(new SendHeartbeatTask(eventType));
            sendThread.start();
        } catch (Exception e) {
            // 忽略异常
        }
    }
    
    static class SendHeartbeatTask implements Runnable {
        private String eventType;
        
        SendHeartbeatTask(String eventType) {
            this.eventType = eventType;
        }
        
        /**
         * Posts a JSON body with the device id, game name, event type and today's seconds. The
         * response code is only logged, and failures are logged and dropped without a retry.
         */
        public void run() {
            try {
                String url = SERVER_URL + "/api/device/heartbeat";
                Log.d("HeartbeatService", "Sending heartbeat to: " + url);
                URL apiUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) apiUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The 10 s connect and read limits stop a stalled request from holding its thread
                // indefinitely.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject json = new JSONObject();
                json.put("device_id", getDeviceId());
                json.put("game", GAME_NAME);
                json.put("event_type", eventType);
                // Read when the request is sent, so a tick's heartbeat already includes that
                // tick's 30 s: incrementPlayTime runs before sendHeartbeat.
                json.put("daily_play_time", getDailyPlayTime());

                String requestBody = json.toString();
                Log.d("HeartbeatService", "Request body: " + requestBody);
                OutputStream os = conn.getOutputStream();
                os.write(requestBody.getBytes("UTF-8"));
                os.flush();
                os.close();

                // Waiting for the response code makes the request finish before the connection is
                // closed.
                int responseCode = conn.getResponseCode();
                Log.d("HeartbeatService", "Response code: " + responseCode);
                conn.disconnect();
                
            } catch (Exception e) {
                Log.e("HeartbeatService", "Heartbeat send failed", e);
            }
        }
    }
    
    /**
     * 调度下一次心跳
     */
    static void scheduleNextHeartbeat() {
        try {
            // Nothing is posted after stop, or before init has created the handler and the
            // runnable.
            if (isRunning && handler != null && heartbeatRunnable != null) {
                handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
            }
        } catch (Exception e) {
            // 忽略
        }
    }
    
    /**
     * 定时心跳任务
     */
    static class HeartbeatRunnable implements Runnable {
        /**
         * Each tick adds 30 s, sends, then reschedules. The catch also reschedules, so one failing
         * tick does not end the cycle.
         */
        public void run() {
            try {
                Log.d("HeartbeatService", "Heartbeat tick");
                // 累计游戏时长
                incrementPlayTime();
                
                // 发送心跳
                sendHeartbeat("heartbeat");
                
                // 调度下一次
                scheduleNextHeartbeat();
            } catch (Exception e) {
                Log.w("HeartbeatService", "HeartbeatRunnable.run() error (ignored)");
                // 即使出错也继续调度
                try {
                    scheduleNextHeartbeat();
                } catch (Exception e2) {
                    // 忽略
                }
            }
        }
    }
    
    /**
     * 获取今日游戏时长（秒）
     */
    static int getDailyPlayTime() {
        try {
            return dailyPlayTime;
        } catch (Exception e) {
            return 0;
        }
    }
}

/*
 * Decides whether the installed app is below a required minimum version and, if so, shows an
 * update prompt over the activity in front. saveUpdateCache stores the minimum version, the update
 * URL and a force flag. loadUpdateCache reads them back and compares the installed versionName
 * with compareVersions. When the app is older, it calls showUpdateDialog and records the pending
 * state in public static fields. showUpdateDialog finds the visible activity and posts an
 * UpdateDialogRunnable to the main looper after 2 s; that runnable builds the dialog, stores it in
 * updateDialog and attaches listeners that open the URL or dismiss it. The context comes from
 * init, or from the current Application if init was never called, and is cached in appContext.
 */
package custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.cocos2dx.cpp.AppActivity;

/**
 * 渠道辅助类：版本检查、网络检测、更新缓存与更新对话框
 */
public class ChannelHelper {
    /**
     * Application context shared by every preference, version and network lookup. It is filled by
     * init or lazily by getContext; once set, getContext keeps returning it and never looks it up
     * again.
     */
    private static Context appContext;
    
    // 全局变量，记录上次离线检测到的更新信息
    public static boolean isOffline = false;
    /**
     * loadUpdateCache sets this together with pendingUpdateUrl and pendingForceUpdate when the
     * cached minimum is above the installed version; within this class nothing resets them.
     */
    public static boolean forceUpdateRequired = false;
    public static String pendingUpdateUrl;
    public static boolean pendingForceUpdate = false;
    /**
     * Set only after a visible activity has been found and before the delayed post, so a second
     * call during the 2 s delay is ignored too; within this class it is never set back to false.
     */
    public static boolean updateDialogShown = false;  // 防止对话框被多次显示
    /**
     * Assigned by UpdateDialogRunnable.run right after create() and read by both click listeners.
     * The update listener dismisses it and sets it to null; the later listener only dismisses it.
     */
    public static AlertDialog updateDialog = null;     // 当前显示的对话框

    /**
     * Returns the installed package's versionName, or the empty string when no context is
     * available or the package lookup throws.
     */
    public static String getAppVersion() {
        try {
            Context context = getContext();
            if (context != null) {
                String packageName = context.getPackageName();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                return packageInfo.versionName;
            }
        } catch (Exception e) {}
        return "";
    }

    /**
     * 获取上下文（优先使用 init() 设置的，否则通过 ActivityThread 自己获取）
     */
    public static Context getContext() {
        // A context set by init is returned as is and the reflective lookup below is skipped.
        if (appContext != null) {
            return appContext;
        }
        // 通过 ActivityThread 反射获取 Application Context
        try {
            // ActivityThread.currentApplication is a hidden static method, so it is reached by
            // reflection and invoked with a null receiver. Any failure is swallowed and leaves
            // appContext null, so every caller must handle a null result.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
            appContext = (Context) currentApplicationMethod.invoke(null);
        } catch (Exception e) {
        }
        return appContext;
    }

    /**
     * 获取当前可见的Activity
     */
    private static Activity getCurrentActivity() {
        // Walks the activity records in ActivityThread's private mActivities map and returns the
        // activity of the first record whose paused flag is false. If several are unpaused, map
        // iteration order decides which is returned. The result is null when the thread, the map
        // or any reflected field can't be reached.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(null);
            if (activityThread == null) return null;
            
            java.lang.reflect.Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            java.util.Map<?, ?> activities = (java.util.Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) return null;
            
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                java.lang.reflect.Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    java.lang.reflect.Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** 初始化 */
    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context rather than the one passed in, so a passed Activity is
            // not held by the static field. A null argument leaves any existing context unchanged.
            appContext = context.getApplicationContext();
        }
    }

    /** 版本比较：返回负数表示v1<v2(需更新)，正数表示v1>v2，0表示相等 */
    public static int compareVersions(String v1, String v2) {
        // Splits on literal dots and compares the parts as numbers from left to right. Missing or
        // non-numeric parts count as 0. So 1.2 equals 1.2.0, and 1.10 is above 1.9 because 10 > 9.
        // The string 1.2-beta compares as 1.0 because "2-beta" fails to parse. Only -1, 0 or 1 is
        // returned, and a null argument throws.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int num1 = 0, num2 = 0;
            try { if (i < parts1.length) num1 = Integer.parseInt(parts1[i]); } catch (NumberFormatException e) {}
            try { if (i < parts2.length) num2 = Integer.parseInt(parts2[i]); } catch (NumberFormatException e) {}
            if (num1 < num2) return -1;
            if (num1 > num2) return 1;
        }
        return 0;
    }

    // ========== 网络检测 ==========
    
    /** 检测网络是否可用 */
    public static boolean isNetworkAvailable() {
        // Requires both the INTERNET and VALIDATED capabilities on the active network. A connected
        // network the system has not validated, such as one behind a captive portal, therefore
        // counts as unavailable, and so does any exception.
        try {
            Context context = getContext();
            if (context == null) return false;
            
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && 
                   capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                   capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return false;
        }
    }

    // ========== 更新缓存 ==========
    
    private static final String UPDATE_CACHE_PREFS = "update_cache";
    
    /** 保存更新信息到缓存 */
    public static void saveUpdateCache(String minVersion, String updateUrl, boolean forceUpdate) {
        // Writes all three values through one editor and commits them with apply(). apply()
        // updates the in-memory preferences at once and writes to disk in the background, so a
        // loadUpdateCache call made right afterwards already sees the new values.
        try {
            Context context = getContext();
            if (context == null) return;
            
            SharedPreferences prefs = context.getSharedPreferences(UPDATE_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs == null) return;
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cached_min_version", minVersion);
            editor.putString("cached_update_url", updateUrl);
            editor.putBoolean("cached_force_update", forceUpdate);
            editor.apply();
            
            Log.d("ChannelHelper", "Update cache saved");
        } catch (Exception e) {
            // 忽略异常
        }
    }
    
    /** 从缓存加载更新信息，返回true表示找到缓存且需要强制更新 */
    public static boolean loadUpdateCache() {
        // Returns true only when both cached strings are non-empty and the installed version
        // compares below the cached minimum. In that case it also schedules the dialog and fills
        // the pending fields. The result is true whatever the cached force flag says. An empty
        // cache, an up-to-date app or any exception gives false.
        try {
            Log.d("ChannelHelper", "loadUpdateCache() called");
            Context context = getContext();
            if (context == null) return false;
            
            SharedPreferences prefs = context.getSharedPreferences(UPDATE_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs == null) return false;
            
            String cachedMinVersion = prefs.getString("cached_min_version", "");
            String cachedUpdateUrl = prefs.getString("cached_update_url", "");
            boolean cachedForceUpdate = prefs.getBoolean("cached_force_update", false);
            
            Log.d("ChannelHelper", "loadUpdateCache: minVersion=" + cachedMinVersion + ", updateUrl=" + cachedUpdateUrl + ", forceUpdate=" + cachedForceUpdate);
            
            // getString falls back to empty strings, so a cache that was never saved ends here
            // with false.
            if (cachedMinVersion == null || cachedMinVersion.isEmpty() || 
                cachedUpdateUrl == null || cachedUpdateUrl.isEmpty()) {
                return false;
            }
            
            String currentVersion = getAppVersion();
            if (currentVersion != null) {
                int compareResult = compareVersions(currentVersion, cachedMinVersion);
                Log.d("ChannelHelper", "loadUpdateCache: appVersion=" + currentVersion + ", compareResult=" + compareResult + " (needs <0 to show dialog)");
                if (compareResult < 0) {
                    // 缓存的最低版本高于当前版本
                    Log.d("ChannelHelper", "loadUpdateCache: Calling showUpdateDialog!");
                    // showUpdateDialog only posts a delayed task and returns, so the pending
                    // fields below are set before the dialog appears. forceUpdateRequired becomes
                    // true even when the cached flag is false, while pendingForceUpdate keeps the
                    // flag itself.
                    isOffline = true;
                    showUpdateDialog(cachedUpdateUrl, cachedForceUpdate);
                    // 保存到全局变量
                    pendingUpdateUrl = cachedUpdateUrl;
                    pendingForceUpdate = cachedForceUpdate;
                    forceUpdateRequired = true;
                    return true;
                }
            }
            
        } catch (Exception e) {
        }
        return false;
    }

    // ========== 配置缓存保持 ==========
    
    /** 设置已检查标志 */
    public static void setChannelConfigChecked(boolean checked) {
        // Stores one flag in its own preferences file, separate from the update cache. A missing
        // context or any error skips the write without notice.
        try {
            Context context = getContext();
            if (context == null) return;
            
            SharedPreferences prefs = context.getSharedPreferences("channel_config_prefs", Context.MODE_PRIVATE);
            if (prefs == null) return;
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("channel_config_checked", checked);
            editor.apply();
        } catch (Exception e) {
        }
    }
    
    /** 获取已检查标志 */
    public static boolean isChannelConfigChecked() {
        // Returns false when the flag was never written, when no context is available, or on any
        // error, so callers can't tell these cases apart.
        try {
            Context context = getContext();
            if (context == null) return false;
            
            SharedPreferences prefs = context.getSharedPreferences("channel_config_prefs", Context.MODE_PRIVATE);
            if (prefs == null) return false;
            
            return prefs.getBoolean("channel_config_checked", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** 显示更新对话框 */
    public static void showUpdateDialog(String updateUrl, boolean forceUpdate) {
        // 防止重复显示
        if (updateDialogShown) {
            return;
        }
        
        try {
            // 获取当前可见的Activity
            Activity mainActivity = getCurrentActivity();
            if (mainActivity == null) return;

            // Because the mark is set only here, a call made while no unpaused activity exists
            // returns without marking, and a later call can try again.
            updateDialogShown = true;
            
            // 创建对话框运行器
            Runnable showDialogRunnable = new UpdateDialogRunnable(mainActivity, updateUrl, forceUpdate);
            // 延迟2秒在主线程显示对话框
            new Handler(Looper.getMainLooper()).postDelayed(showDialogRunnable, 2000);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    
    /**
     * Main-thread task that builds the dialog's view tree in code: an icon, a title, a message, an
     * update button and, only for a non-forced update, a "Maybe Later" link. The dialog can't be
     * cancelled, so for a forced update it stays up even after the update button has opened the
     * link.
     */
    static class UpdateDialogRunnable implements Runnable {
        private Activity activity;
        private String updateUrl;
        private boolean forceUpdate;
        
        public UpdateDialogRunnable(Activity activity, String updateUrl, boolean forceUpdate) {
            this.activity = activity;
            this.updateUrl = updateUrl;
            this.forceUpdate = forceUpdate;
        }
        
        /**
         * Multiplies by the display density and truncates; for example, 16 dp at density 2.75
         * gives 44 px.
         */
        private int dpToPx(Context context, int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return (int)(dp * density);
        }
        
        public void run() {
            // 优先使用 AppActivity 实例
            Activity currentActivity = AppActivity.mInstance;
            // A non-null AppActivity.mInstance is used instead of the activity captured when the
            // task was posted. If the chosen activity is missing or finishing, run returns without
            // showing anything and leaves updateDialogShown set.
            if (currentActivity == null) {
                currentActivity = activity;
            }
            
            if (currentActivity == null || currentActivity.isFinishing()) {
                return;
            }

            try {
                Log.d("UpdateDialog", "run() started - creating dialog");
                
                // 创建美化的对话框布局
                LinearLayout layout = new LinearLayout(currentActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(0xFFFFFFFF); // 白色背景
                int padding = dpToPx(currentActivity, 16);
                layout.setPadding(padding, padding, padding, padding);
                
                // 添加图标
                TextView iconView = new TextView(currentActivity);
                iconView.setText("⬆");
                iconView.setTextSize(40);
                iconView.setGravity(android.view.Gravity.CENTER);
                iconView.setTextColor(0xFF64D977); // 绿色
                layout.addView(iconView);
                
                // 添加标题
                TextView titleView = new TextView(currentActivity);
                titleView.setText("New Version Available!");
                titleView.setTextSize(22);
                titleView.setGravity(android.view.Gravity.CENTER);
                titleView.setTextColor(0xFF333333);
                titleView.setTypeface(null, android.graphics.Typeface.BOLD);
                LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                titleLp.topMargin = dpToPx(currentActivity, 20);
                titleView.setLayoutParams(titleLp);
                layout.addView(titleView);
                
                // 添加消息
                TextView messageView = new TextView(currentActivity);
                messageView.setText("A better version is ready for you.\nUpdate now to enjoy new features!");
                messageView.setTextSize(15);
                messageView.setGravity(android.view.Gravity.CENTER);
                messageView.setTextColor(0xFFAAAAAA);
                LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                msgLp.topMargin = dpToPx(currentActivity, 12);
                messageView.setLayoutParams(msgLp);
                layout.addView(messageView);
                
                // 添加按钮
                Button updateButton = new Button(currentActivity);
                updateButton.setText("Update Now");
                updateButton.setTextSize(16);
                updateButton.setTextColor(0xFFFFFFFF);
                updateButton.setTypeface(null, android.graphics.Typeface.BOLD);
                // 设置绿色圆角背景
                GradientDrawable buttonBg = new GradientDrawable();
                buttonBg.setColor(0xFF64D977); // 绿色
                // Corner radii here and on the window background below are raw pixels, not dp.
                buttonBg.setCornerRadius(50);
                updateButton.setBackground(buttonBg);
                LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(currentActivity, 56)
                );
                btnLp.topMargin = dpToPx(currentActivity, 28);
                updateButton.setLayoutParams(btnLp);
                // The listener gets the same activity, URL and force flag that this dialog was
                // built with.
                updateButton.setOnClickListener(new UpdateClickListener(currentActivity, updateUrl, forceUpdate));
                layout.addView(updateButton);
                
                // 如果不是强制更新，添加取消按钮
                if (!forceUpdate) {
                    TextView cancelButton = new TextView(currentActivity);
                    cancelButton.setText("Maybe Later");
                    cancelButton.setTextSize(14);
                    cancelButton.setGravity(android.view.Gravity.CENTER);
                    cancelButton.setTextColor(0xFFAAAAAA);
                    cancelButton.setClickable(true);
                    cancelButton.setMinHeight(dpToPx(currentActivity, 48)); // 增加可点击区域
                    LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    cancelLp.topMargin = dpToPx(currentActivity, 20);
                    cancelButton.setLayoutParams(cancelLp);
                    cancelButton.setOnClickListener(new LaterClickListener());
                    layout.addView(cancelButton);
                }
                
                // 创建对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setView(layout);
                // Back presses and outside touches do nothing, so the two click listeners are the
                // only ways to close the dialog.
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();

                // 保存对话框引用
                updateDialog = alertDialog;
                
                // 设置窗口背景为带圆角的白色
                if (alertDialog.getWindow() != null) {
                    // Replaces the default window background with a white shape with rounded
                    // corners; this is done before show() so the dialog is first drawn with it.
                    GradientDrawable windowBg = new GradientDrawable();
                    windowBg.setColor(0xFFFFFFFF);
                    windowBg.setCornerRadius(24);
                    alertDialog.getWindow().setBackgroundDrawable(windowBg);
                }
                
                Log.d("UpdateDialog", "About to call dialog.show()");
                alertDialog.show();
                Log.d("UpdateDialog", "dialog.show() completed successfully");
                
            } catch (Exception e) {
                // Any failure while building or showing is only logged; updateDialogShown stays
                // true, so later showUpdateDialog calls still return early.
                Log.e("UpdateDialog", "" + e.getMessage());
                e.printStackTrace();
            }
        }
    
        static class UpdateClickListener implements View.OnClickListener {
            private Activity activity;
            private String updateUrl;
            private boolean forceUpdate;
            
            public UpdateClickListener(Activity activity, String updateUrl, boolean forceUpdate) {
                this.activity = activity;
                this.updateUrl = updateUrl;
                this.forceUpdate = forceUpdate;
            }
            
            public void onClick(View v) {
                try {
                    // 检查网络是否可用
                    ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Uses the older NetworkInfo check, which needs only a connected network, not
                    // the validated one that isNetworkAvailable requires. When no
                    // ConnectivityManager is returned, the check is skipped and the link opens
                    // anyway.
                    if (connMgr != null) {
                        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                        if (!isConnected) {
                            // 没有网络，显示提示
                            Toast.makeText(activity, "No network, cannot update", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // 只有非强制更新才关闭对话框
                    if (!forceUpdate && updateDialog != null) {
                        // A forced dialog is not dismissed here and stays behind the opened link,
                        // so the user comes back to it.
                        updateDialog.dismiss();
                        updateDialog = null;
                    }

                    // 打开更新链接
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Uri.parse accepts any string. If no app can handle the view intent,
                    // startActivity throws, the exception is swallowed, and the tap has no visible
                    // effect.
                    intent.setData(Uri.parse(updateUrl));
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
        
        /**
         * Dismisses whatever dialog updateDialog holds at click time and leaves both that
         * reference and updateDialogShown as they are.
         */
        static class LaterClickListener implements View.OnClickListener {
            public LaterClickListener() {}

            public void onClick(View v) {
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
            }
        }
    }
}

/*
 * Decides at launch whether the game's AppActivity may start, gated on a channel-config request.
 * onCreate reads a checked flag from ChannelHelper. When the flag is set, it opens AppActivity at
 * once and may also fire the request on a background thread. When it is not set, it starts
 * CheckTask, or builds the Exit screen if ChannelHelper reports no network. CheckTask sends a GET
 * with the channel code. On success it saves any update info and sets the checked flag, then
 * reports through onCheckComplete from its worker thread. onCheckComplete posts SuccessRunnable or
 * ShowRetryRunnable to the UI thread, which open AppActivity or show the Exit screen.
 */
package custom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

/**
 * NetworkCheckActivity - 启动检查页
 * 
 * 逻辑：
 * 1. 第一次启动：
 *    - 有网络 → 调用接口 → 拿渠道配置 → 进入 AppActivity
 *    - 无网络 → 显示"Exit"按钮 → 用户点击退出 → 重启后继续检查
 * 2. 非首次启动：
 *    - 有网络 → 后台调用接口（不阻塞），直接进入 AppActivity
 *    - 无网络 → 直接进入 AppActivity
 */
public class NetworkCheckActivity extends Activity {
    private static final String TAG = "NetworkCheckActivity";
    /**
     * Sent as the channel_code query parameter on every config request.
     */
    private static final String CHANNEL_CODE = "002"; // 渠道号

    /**
     * Stops startNetworkCheck from starting a second CheckTask while one is running; it is cleared
     * only in onCheckComplete. The later-launch background task in onCreate starts CheckTask
     * directly and never sets this flag.
     */
    private boolean isChecking = false;
    private TextView messageText;
    /**
     * These three views stay null until createUI runs, and ShowRetryRunnable uses a null progress
     * bar to tell that no screen has been built yet.
     */
    private ProgressBar progressBar;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate: starting");
        
        // 初始化 ChannelHelper
        ChannelHelper.init(this);
        
        // 检查是否已经检查过
        if (ChannelHelper.isChannelConfigChecked()) {
            if (ChannelHelper.isNetworkAvailable()) {
                // 有网络：后台调用接口（不阻塞）
                Log.d(TAG, "Already checked, has network - background update check");
                // The page finishes right after this, so this task's result arrives after
                // finish(); both result runnables check isFinishing before touching the screen.
                new Thread(new CheckTask()).start();
            } else {
                Log.d(TAG, "Already checked, no network - go to main");
            }
            // 无论有无网络都直接进入 AppActivity
            startMainActivity();
            // Returning here keeps the first-launch branch below from also running on an
            // already-checked launch.
            return;
        }
        
        // 第一次启动：检查网络
        if (ChannelHelper.isNetworkAvailable()) {
            // 有网络：调用接口
            Log.d(TAG, "First time, network available - starting channel check");
            // No UI is created on this path; a failed check creates it in ShowRetryRunnable.
            startNetworkCheck();
        } else {
            // 无网络：显示按钮，等用户退出
            Log.d(TAG, "First time, no network - showing UI");
            // The screen's button exits the app rather than retrying; a failed first-launch
            // check shows the same screen.
            createUI();
        }
    }

    /**
     * 拦截返回键（不允许返回，只能点退出按钮）
     */
    @Override
    public void onBackPressed() {
        // 不做任何事情，不允许返回
        // 用户只能点击退出按钮
    }

    /**
     * 启动渠道配置检查
     */
    private void startNetworkCheck() {
        // A call made while a check is in flight is ignored, so repeated taps or calls cannot
        // start parallel requests.
        if (isChecking) {
            return;
        }
        
        isChecking = true;
        
        // 显示进度条，隐藏按钮
        if (progressBar != null) {
            // progressBar is null when createUI has not run, as on the first-launch network path,
            // so this block is skipped there; createUI assigns retryButton together with
            // progressBar, so it is set whenever this runs.
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        }
        
        // 启动检查任务
        new Thread(new CheckTask()).start();
    }

    /**
     * 创建 UI（无网络时显示）
     */
    private void createUI() {
        // 根布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF1A1A2E);
        // Padding and margins in this method are raw pixels, so their physical size varies with
        // screen density, while the setTextSize values are in sp.
        layout.setPadding(64, 64, 64, 64);

        // 图标
        TextView iconText = new TextView(this);
        iconText.setText("🔗");
        iconText.setTextSize(80);
        iconText.setGravity(Gravity.CENTER);

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("Network Required");
        titleText.setTextSize(28);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);

        // 消息
        messageText = new TextView(this);
        messageText.setText("Please enable network and restart the app.\nThis is required for the first launch only.");
        messageText.setTextSize(16);
        messageText.setTextColor(0xFFAAAAAA);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(4, 1.2f);

        // 进度条（默认隐藏）
        progressBar = new ProgressBar(this);
        // Starts hidden; startNetworkCheck shows it and ShowRetryRunnable hides it again.
        progressBar.setVisibility(View.GONE);

        // 按钮（退出按钮）
        retryButton = new Button(this);
        retryButton.setText("Exit");
        retryButton.setTextSize(20);
        retryButton.setTextColor(0xFFFFFFFF);

        // 按钮背景（圆角）
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        buttonBackground.setCornerRadius(60);
        buttonBackground.setColor(0xFF4A90D9);
        retryButton.setBackground(buttonBackground);
        retryButton.setAllCaps(false);
        retryButton.setPadding(80, 40, 80, 40);

        // Despite the field and class names, the listener closes the app instead of retrying the
        // check.
        retryButton.setOnClickListener(new RetryClickListener());

        // 添加控件
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        iconParams.bottomMargin = 48;  // 图标下边距
        layout.addView(iconText, iconParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = 32;  // 标题下边距
        layout.addView(titleText, titleParams);

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.bottomMargin = 80;  // 消息文本下边距
        layout.addView(messageText, messageParams);

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        progressParams.bottomMargin = 48;  // 进度条下边距
        layout.addView(progressBar, progressParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addView(retryButton, buttonParams);

        // Each call builds fresh views and reassigns the three view fields, replacing any earlier
        // screen.
        setContentView(layout);
    }

    /**
     * 重新检查
     */
    public void retryCheck() {
        // The isChecking guard in startNetworkCheck applies, so a call during a running check does
        // nothing.
        startNetworkCheck();
    }

    /**
     * 处理检查结果
     */
    public void onCheckComplete(boolean success) {
        // Called on the CheckTask worker thread, so view work is posted with runOnUiThread instead
        // of being done here.
        isChecking = false;
        
        if (success) {
            // 接口调用成功，进入主界面
            Log.d(TAG, "Channel config check successful, starting main activity");
            runOnUiThread(new SuccessRunnable());
        } else {
            // 接口调用失败/无网络
            Log.d(TAG, "Channel config check failed, showing retry");
            // ShowRetryRunnable creates the UI first when createUI never ran.
            runOnUiThread(new ShowRetryRunnable());
        }
    }

    /**
     * 进入主界面 AppActivity 并关闭当前页
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, AppActivity.class);
        // CLEAR_TASK with NEW_TASK removes this task's existing activities, so AppActivity becomes
        // the root and Back from the game cannot return to this page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 渠道配置检查任务
     */
    class CheckTask implements Runnable {
        /**
         * Runs on its own thread. Every path calls onCheckComplete once: with false when no
         * network is found, otherwise with the API result. Network is checked again because
         * conditions may have changed since onCreate.
         */
        @Override
        public void run() {
            Log.d(TAG, "CheckTask: starting channel config check");
            
            // 检查网络
            if (!ChannelHelper.isNetworkAvailable()) {
                Log.d(TAG, "CheckTask: no network available");
                onCheckComplete(false);
                return;
            }
            
            // 网络可用，调用渠道配置接口
            Log.d(TAG, "CheckTask: network available, calling channel config API");
            boolean success = false;
            try {
                // callChannelConfigApi already catches its own exceptions, so this catch only
                // covers anything thrown outside that method.
                success = callChannelConfigApi();
            } catch (Exception e) {
                Log.e(TAG, "CheckTask: API exception", e);
                success = false;
            }
            
            // 接口调用结果
            onCheckComplete(success);
        }

        /**
         * 调用渠道配置接口
         */
        private boolean callChannelConfigApi() {
            try {
                // 构造 URL（URL中携带channel_code参数）
                String apiUrl = ServerConfig.CHANNEL_CONFIG_URL + "?channel_code=" + CHANNEL_CODE;
                Log.d(TAG, "Calling API: " + apiUrl);
                
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // A connect, or a single read, that stalls for 10 seconds throws, and the catch
                // below turns it into a false result.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // getResponseCode sends the request and waits for the status line, so network
                // errors surface here.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string; JSON parsing is unaffected by that.
                        result.append(line);
                    }
                    reader.close();
                    is.close();
                    
                    String responseBody = result.toString();
                    Log.d(TAG, "API response: " + responseBody);
                    
                    // 解析 JSON
                    JSONObject json = new JSONObject(responseBody);
                    // A missing or non-numeric code becomes -1 and counts as failure, as does any
                    // non-zero value.
                    int code = json.optInt("code", -1);
                    
                    conn.disconnect();
                    
                    // For example, {"code":0} with no data still returns true and sets the checked
                    // flag. {"code":1} returns false, and the flag stays unset, so the next launch
                    // checks again.
                    if (code == 0) {
                        // 成功，解析 data
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            String minVersion = data.optString("min_version", "");
                            String updateUrl = data.optString("update_url", "");
                            boolean updateForce = data.optBoolean("update_force", false);
                            
                            // 保存版本更新信息
                            if (!minVersion.isEmpty() && !updateUrl.isEmpty()) {
                                // Update info is saved only when both min_version and update_url
                                // are non-empty; update_force defaults to false when absent.
                                ChannelHelper.saveUpdateCache(minVersion, updateUrl, updateForce);
                                Log.d(TAG, "Update cache saved from NetworkCheckActivity");
                                ChannelHelper.loadUpdateCache(); // 重新加载缓存
                                Log.d(TAG, "loadUpdateCache called after save");
                            }
                        }
                        
                        // 标记已检查
                        ChannelHelper.setChannelConfigChecked(true);
                        Log.d(TAG, "Channel config API success");
                        return true;
                    } else {
                        Log.e(TAG, "API code not 0: " + code);
                        return false;
                    }
                } else {
                    Log.e(TAG, "API response code: " + responseCode);
                    conn.disconnect();
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "callChannelConfigApi exception", e);
                // Bad URLs, connection errors and bodies that are not a JSON object all end here
                // and count as a failed check.
                return false;
            }
        }
    }

    /**
     * 点击退出按钮
     */
    class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 点击退出按钮，直接关闭整个APP
            finishAffinity();  // 关闭所有Activity
            // finishAffinity closes this task's activities, and System.exit(0) then ends the
            // process.
            System.exit(0);    // 强制退出
        }
    }

    /**
     * 成功，进入主界面
     */
    class SuccessRunnable implements Runnable {
        @Override
        public void run() {
            // A background check on a later launch finished this page after AppActivity had
            // started; starting it again would restart the running game.
            if (isFinishing()) {
                return;
            }
            Log.d(TAG, "SuccessRunnable: starting AppActivity");
            // 启动 AppActivity
            Intent intent = new Intent(NetworkCheckActivity.this, AppActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }
    }

    /**
     * 显示重试按钮
     */
    class ShowRetryRunnable implements Runnable {
        @Override
        public void run() {
            // A failed first-launch check has no screen yet, so it gets the Exit screen; a
            // background check on a later launch leaves the finished page alone.
            if (getProgressBar() == null && !isFinishing()) {
                createUI();
            }
            // Right after createUI these calls change nothing. When startNetworkCheck had shown
            // the spinner and hidden the button on an existing screen, they bring the Exit button
            // back.
            ProgressBar pb = getProgressBar();
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            Button btn = getRetryButton();
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取进度条
     */
    public ProgressBar getProgressBar() {
        // Returns null until createUI has run, which ShowRetryRunnable relies on to decide whether
        // to build the screen.
        return progressBar;
    }

    /**
     * 获取重试按钮
     */
    public Button getRetryButton() {
        return retryButton;
    }
}

/*
 * Holds the backend endpoints as public static strings. Other classes read them directly, such as
 * CHANNEL_CONFIG_URL in NetworkCheckActivity and REFERRAL_BIND_URL in ReferralBinder.
 */
package custom;

/**
 * 后端服务器配置 - 集中管理所有API端点
 * 
 * 修改服务器地址时，只需改这里！
 */
public class ServerConfig {
    
    /**
     * Only getBaseUrl reads this field; every endpoint below repeats the host as its own literal,
     * so reassigning BASE_URL at runtime leaves those URLs unchanged.
     */
    public static String BASE_URL = "https://server.example";
    
    /**
     * 获取服务器基础地址
     */
    public static String getBaseUrl() {
        return BASE_URL;
    }
    
    // ========== API端点 ==========
    
    /** 广告相关API */
    public static String AD_API_URL = "https://server.example" + "/api/v1/game/ad";
    
    /** 广告配置URL */
    public static String AD_CONFIG_URL = "https://server.example" + "/api/ad/config";
    
    /** 广告上报URL */
    public static String AD_REPORT_URL = "https://server.example" + "/api/ad/report";
    
    /** 广告预加载URL */
    public static String AD_PRELOAD_URL = "https://server.example" + "/api/ad/preload";
    
    /** 推荐绑定API */
    public static String REFERRAL_BIND_URL = "https://server.example" + "/api/referral/bind";
    
    /** 渠道配置API */
    public static String CHANNEL_CONFIG_URL = "https://server.example" + "/api/channel/config";
    
    /** 任务面板URL */
    public static final String TASK_PANEL_URL = "https://server.example" + "/static/task_panel.html";
    
    /** 待领取奖励API */
    public static final String REWARD_PENDING_URL = "https://server.example" + "/api/reward/pending";
}

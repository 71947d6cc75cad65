package com.bridetra.platform;

import android.content.pm.ActivityInfo;

/**
 * What the game hands to DkPlatform.init: its category and the app id, key and secret it was
 * registered with.
 */
public class DkPlatformSettings {
    /** Same value as ActivityInfo's, so it can be handed to setRequestedOrientation as it is. */
    public static final int SCREEN_ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    public enum GameCategory {
        ONLINE_Game
    }

    private GameCategory gameCategory;
    private String mAppid;
    private String mAppkey;
    private String mApp_secret;

    public void setGameCategory(GameCategory category) {
        this.gameCategory = category;
    }

    public void setmAppid(String appid) {
        this.mAppid = appid;
    }

    public String getmAppid() {
        return this.mAppid;
    }

    public void setmAppkey(String appkey) {
        this.mAppkey = appkey;
    }

    public void setmApp_secret(String appSecret) {
        this.mApp_secret = appSecret;
    }
}

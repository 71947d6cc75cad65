/*
 * Entry point the game calls: a lazily created singleton that holds the application context, the
 * settings and the screen orientation for the platform screens. It forwards login, update, charge
 * and account calls to LoginManager, and listener registrations to DkProCallbackListener. init
 * stores the context and settings before it opens the user store and reports activation, so the
 * other parts can read them through getInstance().
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.storage.UserStore;
import com.bridetra.platform.util.PlatformUtil;

/**
 * The game's entry to the platform: keeps the settings and the application context, and hands
 * each request to LoginManager. init must come first.
 */
public class DkPlatform {
    private static DkPlatform instance;
    private Context applicationContext;
    private DkPlatformSettings settings;
    /**
     * Stays unspecified until the game sets it; DKBaseActivity reads it in onCreate, so a change
     * affects only screens opened afterwards.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private DkPlatform() {
    }

    public static synchronized DkPlatform getInstance() {
        if (instance == null) {
            instance = new DkPlatform();
        }
        return instance;
    }

    public void init(Context context, DkPlatformSettings settings) {
        // Only the application context is kept, so the singleton does not hold on to the game
        // activity passed in.
        this.applicationContext = context.getApplicationContext();
        this.settings = settings;
        UserStore.init(this.applicationContext);
        LoginManager.getInstance().reportActivation();
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Null until init runs; RequestBuilder reads getSettings().getmAppid() without a check, so
     * building any request before init throws a NullPointerException.
     */
    public DkPlatformSettings getSettings() {
        return this.settings;
    }

    public void dkSetScreenOrientation(int orientation) {
        this.screenOrientation = orientation;
    }

    public int getScreenOrientation() {
        return this.screenOrientation;
    }

    public void dkSetSessionInvalideListener(DkProCallbackListener.OnSessionInvalidListener listener) {
        DkProCallbackListener.setOnSessionInvalidListener(listener);
    }

    public void dkSetExitPlatformListener(DkProCallbackListener.OnExitChargeCenterListener listener) {
        DkProCallbackListener.setOnExitChargeCenterListener(listener);
    }

    public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
        DkProCallbackListener.setOnUserLogoutListener(listener);
    }

    public void dkSetOnLoginPageDestroyedListener(DkProCallbackListener.OnLoginPageDestroyedListener listener) {
        DkProCallbackListener.setOnLoginPageDestroyedListener(listener);
    }

    public void dkAppVersionUpdate(Activity activity, DkProCallbackListener.OnAppVersionUpdateListener<Integer> listener) {
        LoginManager.getInstance().checkAppUpdate(activity, listener);
    }

    public void dkLogin(Activity activity, DkProCallbackListener.OnLoginProcessListener listener) {
        LoginManager.getInstance().autoLogin(activity, listener);
    }

    /**
     * Opens the charge center. The ratio (game coins per kubi) and the coin name are what the
     * exchange screens show; the amount goes with the order.
     */
    public void dkUniPayForCoin(Activity activity, String exchangeRatio, String gameCoinName, String cpOrderId, String amount, String extra) {
        // The ratio keeps only its whole part, and text that is not a number gives 0: "10.9" gives
        // 10. The arguments to openChargeCenter go in a different order from this method's
        // parameters.
        PlatformUtil.setGameCoin(gameCoinName, PlatformUtil.toLong(exchangeRatio));
        LoginManager.getInstance().openChargeCenter(activity, amount, gameCoinName, cpOrderId, "", extra);
    }

    public void dkAccountManager(Activity activity) {
        LoginManager.getInstance().openAccountManager(activity);
    }

    public String dkGetLoginUserName() {
        return LoginManager.getInstance().getUserName();
    }

    public String dkGetSessionId() {
        return LoginManager.getInstance().getSessionId();
    }
}

/*
 * Holds one static slot for each kind of listener the game registers, and the static calls the
 * platform screens make to reach them. Each dispatch checks its slot for null, so a missing
 * listener is skipped silently. Registering again replaces the earlier listener, and passing null
 * clears it. Four of the setters are package-private and reached through DkPlatform's dkSet
 * methods, while the login and update setters are public.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Intent;

/**
 * The listeners the game registers, and the calls the platform screens make to reach them. A call
 * whose listener is not set does nothing.
 */
public class DkProCallbackListener {
    /** The game activity that opened the platform's last screen. */
    public static Activity callbackActivity;

    private static OnLoginProcessListener loginProcessListener;
    /**
     * Held with a wildcard so listeners of any result type fit this one slot; onAppVersionUpdate
     * casts it back.
     */
    private static OnAppVersionUpdateListener<?> appVersionUpdateListener;
    private static OnExitChargeCenterListener exitChargeCenterListener;
    private static OnLoginPageDestroyedListener loginPageDestroyedListener;
    private static OnUserLogoutLister userLogoutListener;
    private static OnSessionInvalidListener sessionInvalidListener;

    public interface OnLoginProcessListener {
        void onLoginProcess(int loginState);
    }

    public interface OnAppVersionUpdateListener<T> {
        void callback(int code, T result);
    }

    public interface OnExitChargeCenterListener {
        void onPlatformBackground();
    }

    public interface OnLoginPageDestroyedListener {
        void onLoginPageDestroyed();
    }

    public interface OnUserLogoutLister {
        void onUserLogout();
    }

    public interface OnSessionInvalidListener {
        void onSessionInvalid();
    }

    public static void setOnLoginProcessListener(OnLoginProcessListener listener) {
        loginProcessListener = listener;
    }

    public static OnLoginProcessListener getOnLoginProcessListener() {
        return loginProcessListener;
    }

    public static void setOnAppVersionUpdateListener(OnAppVersionUpdateListener<?> listener) {
        appVersionUpdateListener = listener;
    }

    static void setOnExitChargeCenterListener(OnExitChargeCenterListener listener) {
        exitChargeCenterListener = listener;
    }

    static void setOnLoginPageDestroyedListener(OnLoginPageDestroyedListener listener) {
        loginPageDestroyedListener = listener;
    }

    static void setOnUserLogoutListener(OnUserLogoutLister listener) {
        userLogoutListener = listener;
    }

    static void setOnSessionInvalidListener(OnSessionInvalidListener listener) {
        sessionInvalidListener = listener;
    }

    public static void onLoginProcess(int loginState) {
        if (loginProcessListener != null) {
            loginProcessListener.onLoginProcess(loginState);
        }
    }

    /** The result's type is the one the registered listener was declared with. */
    @SuppressWarnings("unchecked")
    public static <T> void onAppVersionUpdate(int code, T result) {
        // The cast is unchecked: by erasure, a result whose type differs from the listener's
        // declared one throws ClassCastException when the callback receives it, not at this line.
        if (appVersionUpdateListener != null) {
            ((OnAppVersionUpdateListener<T>) appVersionUpdateListener).callback(code, result);
        }
    }

    public static void onPlatformBackground() {
        if (exitChargeCenterListener != null) {
            exitChargeCenterListener.onPlatformBackground();
        }
    }

    public static void onLoginPageDestroyed() {
        if (loginPageDestroyedListener != null) {
            loginPageDestroyedListener.onLoginPageDestroyed();
        }
    }

    public static void onUserLogout() {
        if (userLogoutListener != null) {
            userLogoutListener.onUserLogout();
        }
    }

    public static void onSessionInvalid() {
        if (sessionInvalidListener != null) {
            sessionInvalidListener.onSessionInvalid();
        }
    }

    /** Brings the game activity back to the front; the platform screens stay where they are. */
    public static void backToCpGame(Activity gameActivity) {
        // A null activity does nothing.
        if (gameActivity != null) {
            // An intent for the activity's own class with FLAG_ACTIVITY_REORDER_TO_FRONT moves the
            // existing instance of that class in the task to the front instead of stacking a new
            // one.
            Intent intent = new Intent(gameActivity, gameActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            gameActivity.startActivity(intent);
        }
    }
}

/*
 * Drives the login flow and holds charge-order details, in front of a single UserSessionApi
 * session store. The login entry points, autoLogin and login, first register the caller's login
 * listener and clear the current user. They then either open the login screen or send a request
 * through LoginRequestManager, whose callbacks report a numeric result through
 * DkProCallbackListener.onLoginProcess. openChargeCenter writes the order fields before the charge
 * screen starts, and the getters read them back, so they hold only the latest call's values. The
 * update checks and the activation report post a request built by RequestBuilder through
 * NetClient.
 */
package com.bridetra.platform.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.entry.DkLoginStatus;
import com.bridetra.platform.entry.DkNewAppVersionInfo;
import com.bridetra.platform.net.NetClient;
import com.bridetra.platform.net.NetListener;
import com.bridetra.platform.net.handler.AppUpdateHandler;
import com.bridetra.platform.net.handler.AppUpdateInfoHandler;
import com.bridetra.platform.protocol.RequestBuilder;
import com.bridetra.platform.request.LoginRequestManager;
import com.bridetra.platform.request.RequestListener;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.ui.ActivityStackManager;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.AppInfoUtil;
import com.bridetra.platform.util.PreferenceUtil;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.view.LoadingDialog;

public class LoginManager {
    /**
     * Set by openChargeCenter together with the five order fields below. Each later call
     * overwrites all six, and they are null until the first call.
     */
    private Activity chargeActivity;
    private String cpExtra;
    private String cpOrderId;
    private String notifyUrl;
    private String payAmount;
    private String productName;
    private UserSessionApi userSession = UserSessionManager.getInstance();
    /**
     * Maps the id of a pending loginBySession request to the uid it was sent for, so the failure
     * callback can find which stored user to remove. Entries are added through putPendingToken
     * after the request is issued and removed in the failure callback.
     */
    SparseArray<String> pendingTokens = new SparseArray<>();
    private static LoginManager instance = null;
    /**
     * Replaced on each showLoadingDialog, so dismissLoadingDialog acts on whichever dialog was
     * created last.
     */
    LoadingDialog progressDialog;

    private LoginManager() {
    }

    private synchronized void removePendingToken(int pendingid) {
        this.pendingTokens.remove(pendingid);
    }

    private synchronized void putPendingToken(int pendingid, String token) {
        this.pendingTokens.put(pendingid, token);
    }

    /**
     * Creates the single instance on the first call, and every later call returns that same
     * object.
     */
    public static synchronized LoginManager getInstance() {
        LoginManager loginManager;
        synchronized (LoginManager.class) {
            if (instance == null) {
                instance = new LoginManager();
            }
            loginManager = instance;
        }
        return loginManager;
    }

    private void showLoadingDialog(final Activity activity, final String msg) {
        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one. The dialog is built and shown on that thread's next loop pass. Any exception while
        // creating or showing it is swallowed, and the login continues without a dialog.
        new Handler().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    LoginManager.this.progressDialog = new LoadingDialog(activity);
                    LoginManager.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override // android.content.DialogInterface.OnCancelListener
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with the back key, cancels the
                            // in-flight LoginRequestManager request.
                            LoginRequestManager.getInstance().cancel();
                        }
                    });
                    LoginManager.this.progressDialog.showMessage(msg);
                } catch (Exception e) {
                }
            }
        });
    }

    final void dismissLoadingDialog() {
        // Posted the same way as showLoadingDialog, so on the same thread it runs after a pending
        // show. The null and isShowing checks make it do nothing when no dialog was created or the
        // dialog is already gone.
        new Handler().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (LoginManager.this.progressDialog != null && LoginManager.this.progressDialog.isShowing()) {
                    LoginManager.this.progressDialog.dismiss();
                }
            }
        });
    }

    public DkLoginStatus getLoginStatus(String userToken) {
        return this.userSession.getLoginStatus(userToken);
    }

    /**
     * Opens the account screen only for a current user whose login type maps to AccountLogin. A
     * guest user, or no current user, gets a toast and no screen starts. Otherwise the screen
     * receives the stored account record's fields as extras.
     */
    public void openAccountManager(Activity activity) {
        Intent i;
        boolean ifBindPhone = isPhoneBound();
        String uid = getUid();
        if (uid != null) {
            DkLoginStatus loginStatus = getLoginStatus(uid);
            if (loginStatus == DkLoginStatus.AccountLogin) {
                i = new Intent(activity, DKAccountManagerActivity.class);
            } else {
                ToastUtil.show(activity, "当前帐户不支持帐户管理功能，请注册或登录正式帐户");
                return;
            }
        } else {
            ToastUtil.show(activity, "您当前处于未登录状态，不支持帐户管理功能");
            return;
        }
        UserRecord account = this.userSession.getAccountRecord(uid);
        String bindPhone = account.getBindPhone();
        String userName = account.getUserName();
        String sessionid = account.getSessionId();
        int loginType = account.getLoginType();
        i.putExtra("if_bind_phone", ifBindPhone);
        i.putExtra("bind_phone", bindPhone);
        i.putExtra("userid", uid);
        i.putExtra("sessionid", sessionid);
        i.putExtra("user_name", userName);
        i.putExtra("login_type", loginType);
        // Records the opening activity in the shared static field before the screen starts.
        DkProCallbackListener.callbackActivity = activity;
        activity.startActivity(i);
    }

    /**
     * Resumes a remembered session. When the remember flag is set and a stored record exists for
     * the last user id, it re-authenticates with that record's uid and session id; every other
     * case opens the login screen. The flag is also cleared when no record is found.
     */
    public void autoLogin(final Activity callbackActivity, DkProCallbackListener.OnLoginProcessListener listener) {
        DkProCallbackListener.setOnLoginProcessListener(listener);
        // Clears the current user before choosing a path, so every branch starts with no current
        // user.
        clearSession();
        boolean remeberLogin = PreferenceUtil.getInstance(callbackActivity).getBoolean("dk_remember_login_state");
        if (remeberLogin) {
            String uid = null;
            String sessionid = null;
            // The token is the last user id kept by the store, and getUserInfo uses it directly as
            // the uid.
            String userToken = this.userSession.getUserToken();
            DkBaseUserInfo dkUserAccountInfo = this.userSession.getUserInfo(userToken);
            if (dkUserAccountInfo != null) {
                if (dkUserAccountInfo != null) {
                    uid = dkUserAccountInfo.getUid();
                    sessionid = dkUserAccountInfo.getSessionId();
                }
                if (uid == null || sessionid == null) {
                    callbackActivity.startActivity(new Intent(callbackActivity, DKLoginActivity.class));
                } else {
                    // The returned pending id becomes the key in pendingTokens, which lets
                    // onFailure recover the uid this request was sent for.
                    int pendingid = LoginRequestManager.getInstance().loginBySession(new RequestListener() {
                        @Override // com.bridetra.platform.request.RequestListener
                        public void onFailure(int opCode, int errCode, String msg) {
                            // the message carries the id of the pending request
                            int pendingid2 = Integer.parseInt(msg.trim().replace(" ", ""));
                            // msg is trimmed and its spaces removed before parsing, so " 12 "
                            // gives pending id 12; a msg that is not a number makes parseInt throw
                            // before this switch. For errCode 1004, the uid saved for that id is
                            // deleted from the store. Every failure then drops the pending entry
                            // and opens the login screen.
                            switch (errCode) {
                                case 1004:
                                    String token = LoginManager.this.pendingTokens.get(pendingid2);
                                    UserSessionManager.getInstance().removeUser(token);
                                    break;
                            }
                            LoginManager.this.removePendingToken(pendingid2);
                            callbackActivity.startActivity(new Intent(callbackActivity, DKLoginActivity.class));
                        }

                        @Override // com.bridetra.platform.request.RequestListener
                        public void onSuccess(int operationCode, Object data) {
                            // Reports 1021, the same code that login reports on success.
                            DkProCallbackListener.onLoginProcess(1021);
                        }
                    }, uid, sessionid);
                    putPendingToken(pendingid, uid);
                }
            } else if (dkUserAccountInfo == null) {
                // With no stored record for the last user id, the remember flag is turned off, so
                // later calls take the plain login-screen path.
                PreferenceUtil.getInstance(DkPlatform.getInstance().getApplicationContext()).putBoolean("dk_remember_login_state", false);
                callbackActivity.startActivity(new Intent(callbackActivity, DKLoginActivity.class));
            }
        } else {
            callbackActivity.startActivity(new Intent(callbackActivity, DKLoginActivity.class));
        }
        // Set on every path, including after the login screen has been launched.
        DkProCallbackListener.callbackActivity = callbackActivity;
    }

    /**
     * Null or empty credentials fall back to the login screen after the same listener and session
     * setup. Otherwise the remember flag is set before the request and cleared again on failure,
     * so only a successful login stays remembered. Both outcomes report a code and then finish
     * every activity on ActivityStackManager's stack.
     */
    public void login(final Activity callbackActivity, DkProCallbackListener.OnLoginProcessListener listener, String username, String password, final boolean showdialog) {
        if (username == null || username.equals("") || password == null || password.equals("")) {
            DkProCallbackListener.setOnLoginProcessListener(listener);
            clearSession();
            callbackActivity.startActivity(new Intent(callbackActivity, DKLoginActivity.class));
            DkProCallbackListener.callbackActivity = callbackActivity;
            return;
        }
        DkProCallbackListener.setOnLoginProcessListener(listener);
        clearSession();
        DkProCallbackListener.callbackActivity = callbackActivity;
        PreferenceUtil.getInstance(DkPlatform.getInstance().getApplicationContext()).putBoolean("dk_remember_login_state", true);
        if (showdialog) {
            Activity activity = callbackActivity;
            String string = callbackActivity.getString(ResourceUtil.getStringId(callbackActivity, "dk_loading"));
            showLoadingDialog(activity, string);
        }
        // The constant 1 and the four empty strings are passed to LoginRequestManager as given.
        LoginRequestManager.getInstance().login(new RequestListener() {
            @Override // com.bridetra.platform.request.RequestListener
            public void onFailure(int opCode, int errCode, String msg) {
                if (showdialog) {
                    LoginManager.this.dismissLoadingDialog();
                }
                PreferenceUtil.getInstance(callbackActivity).putBoolean("dk_remember_login_state", false);
                // Maps request error codes to reported codes: 1000 gives 1104, 1001 gives 1102,
                // 1003 and 1011 give 1101, 504 gives 1103, and anything else gives 1105.
                switch (errCode) {
                    case 1000:
                        DkProCallbackListener.onLoginProcess(1104);
                        break;
                    case 1001:
                        DkProCallbackListener.onLoginProcess(1102);
                        break;
                    case 1003:
                    case 1011:
                        DkProCallbackListener.onLoginProcess(1101);
                        break;
                    case 504:
                        DkProCallbackListener.onLoginProcess(1103);
                        break;
                    default:
                        DkProCallbackListener.onLoginProcess(1105);
                        break;
                }
                ActivityStackManager.getInstance().finishAll();
            }

            @Override // com.bridetra.platform.request.RequestListener
            public void onSuccess(int operationCode, Object data) {
                if (showdialog) {
                    LoginManager.this.dismissLoadingDialog();
                }
                DkProCallbackListener.onLoginProcess(1021);
                ActivityStackManager.getInstance().finishAll();
            }
        }, username, password, 1, "", "", "", "");
    }

    /**
     * Stores the order details on this singleton rather than in the Intent. The Intent carries no
     * extras, and the details are read back through the getters below.
     */
    public void openChargeCenter(Activity callbackActivity, String amount, String productName, String cpOrderId, String notifyUrl, String extra) {
        this.chargeActivity = callbackActivity;
        this.cpOrderId = cpOrderId;
        this.cpExtra = extra;
        this.payAmount = amount;
        this.productName = productName;
        this.notifyUrl = notifyUrl;
        Intent intent = new Intent(callbackActivity, ChargeCenterActivity.class);
        callbackActivity.startActivity(intent);
    }

    /**
     * Registers callb as the version-update listener, then posts the app's version code and
     * channel id to the update endpoint with request tag 17. The response goes to an
     * AppUpdateHandler built with the given context.
     */
    public void checkAppUpdate(Context context, DkProCallbackListener.OnAppVersionUpdateListener<Integer> callb) {
        DkProCallbackListener.setOnAppVersionUpdateListener(callb);
        int versionCode = AppInfoUtil.getVersionCode(context);
        String channelId = AppInfoUtil.getChannelId(context);
        String postDataStr = RequestBuilder.getInstance().buildUpdateRequest(versionCode, channelId);
        NetClient.getInstance().sendRequest("http://gamesdk.sdk-host.example/gamesdk/cpUpdate", 17, postDataStr, new AppUpdateHandler(context));
    }

    public Activity getChargeActivity() {
        return this.chargeActivity;
    }

    /**
     * Clears the remember flag and the current user before notifying the logout listener.
     */
    public void logout(Activity activity) {
        clearRememberLogin();
        DkProCallbackListener.onUserLogout();
    }

    /**
     * Sends the same request as checkAppUpdate. It differs only in the listener's value type and
     * in using AppUpdateInfoHandler, which takes no context.
     */
    public void checkAppUpdateInfo(Context context, DkProCallbackListener.OnAppVersionUpdateListener<DkNewAppVersionInfo> callb) {
        DkProCallbackListener.setOnAppVersionUpdateListener(callb);
        int versionCode = AppInfoUtil.getVersionCode(context);
        String channelId = AppInfoUtil.getChannelId(context);
        String postDataStr = RequestBuilder.getInstance().buildUpdateRequest(versionCode, channelId);
        NetClient.getInstance().sendRequest("http://gamesdk.sdk-host.example/gamesdk/cpUpdate", 17, postDataStr, new AppUpdateInfoHandler());
    }

    public String getCpOrderId() {
        return this.cpOrderId;
    }

    public String getCpExtra() {
        return this.cpExtra;
    }

    public String getPayAmount() {
        return this.payAmount;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getNotifyUrl() {
        return this.notifyUrl;
    }

    public boolean isLoggedIn() {
        return this.userSession.isLoggedIn();
    }

    public String getSessionId() {
        return this.userSession.getSessionId();
    }

    public String getUid() {
        return this.userSession.getUid();
    }

    public String getUserName() {
        return this.userSession.getUserName();
    }

    public DkBaseUserInfo getCurrentUserInfo() {
        return this.userSession.getCurrentUserInfo();
    }

    /**
     * The uid is null when no user is current, and hasBindPhone then decides from whatever the
     * store returns for null.
     */
    public boolean isPhoneBound() {
        String uid = this.userSession.getUid();
        return this.userSession.hasBindPhone(uid);
    }

    /**
     * With the flag off, the next autoLogin goes straight to the login screen.
     */
    public void clearRememberLogin() {
        PreferenceUtil.getInstance(DkPlatform.getInstance().getApplicationContext()).putBoolean("dk_remember_login_state", false);
        clearSession();
    }

    public void reportActivation() {
        // The body comes from RequestBuilder with no arguments and is sent with request tag 100.
        String body = RequestBuilder.getInstance().buildActivationRequest();
        // the result of the activation report is ignored
        NetClient.getInstance().sendRequest("http://gamesdk.sdk-host.example/gamesdk/clientActive", 100, body, new NetListener() {
            @Override // com.bridetra.platform.net.NetListener
            public void onStatusChanged(NetListener.Status status, int state) {
            }

            @Override // com.bridetra.platform.net.NetListener
            public void onResponse(int requestTag, BaseResponse response, int state) {
            }

            @Override // com.bridetra.platform.net.NetListener
            public void onProgress(long current, long total, int state) {
            }

            @Override // com.bridetra.platform.net.NetListener
            public void onError(int requestTag, int errorCode, int state, String message) {
            }
        });
    }

    /**
     * Delegates to the session store's logout, which clears the current user. The remember flag is
     * left unchanged.
     */
    public void clearSession() {
        this.userSession.logout();
    }
}

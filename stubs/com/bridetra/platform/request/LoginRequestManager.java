// Stand-in for the platform SDK's remote login server. Nothing is sent anywhere. A name and
// password login always succeeds: the account (uid "dk_" + name, a new session id) is stored in
// UserStore as an account login and made current. A session login succeeds when UserStore holds
// that uid with that session id, else fails with 1004 (session invalid) and the pending id as
// message. Answers come on the main looper, after the call returns.
package com.bridetra.platform.request;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.storage.UserStore;

import java.util.UUID;

public class LoginRequestManager {
    private static LoginRequestManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastPendingId;

    public static synchronized LoginRequestManager getInstance() {
        if (instance == null) {
            instance = new LoginRequestManager();
        }
        return instance;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public int login(final RequestListener listener, final String username, String password, int type, String s1, String s2, String s3, String s4) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserStore.getInstance().saveUser("dk_" + username, username, UUID.randomUUID().toString(), 2, null);
                listener.onSuccess(1, null);
            }
        });
        return ++lastPendingId;
    }

    public int loginBySession(final RequestListener listener, final String uid, final String sessionid) {
        final int pendingId = ++lastPendingId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserRecord account = UserStore.getInstance().getAccount(uid);
                if (account != null && sessionid.equals(account.getSessionId())) {
                    UserStore.getInstance().saveUser(uid, account.getUserName(), sessionid, account.getLoginType(), account.getBindPhone());
                    listener.onSuccess(2, null);
                } else {
                    listener.onFailure(2, 1004, String.valueOf(pendingId));
                }
            }
        });
        return pendingId;
    }
}

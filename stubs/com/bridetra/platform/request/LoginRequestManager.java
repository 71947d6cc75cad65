// Stand-in for the platform SDK's remote login server. Nothing is sent anywhere. A name logs in
// with the password it first logged in with (this server's accounts live as long as the process);
// another password is refused with 1001. On success the account (uid "dk_" + name, a new session
// id) is stored in UserStore as an account login and made current. The server keeps the session it
// issued to each uid (in target/sdk-standin-sessions.properties, as a remote server outlives the
// app); a session login succeeds when that is the session sent, else fails with 1004 (session
// invalid) and the pending id as message. A session the pay server refuses with 1004 is ended.
// Answers come on the main looper, after the call returns.
package com.bridetra.platform.request;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.storage.UserStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class LoginRequestManager {
    private static LoginRequestManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastPendingId;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private static final File SESSIONS = new File("target", "sdk-standin-sessions.properties");

    public static synchronized LoginRequestManager getInstance() {
        if (instance == null) {
            instance = new LoginRequestManager();
        }
        return instance;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public int login(final RequestListener listener, final String username, final String password, int type, String s1, String s2, String s3, String s4) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String known = passwords.get(username);
                if (known != null && !known.equals(password)) {
                    listener.onFailure(1, 1001, "");
                    return;
                }
                passwords.put(username, password);
                String session = UUID.randomUUID().toString();
                keepSession("dk_" + username, session);
                UserStore.getInstance().saveUser("dk_" + username, username, session, 2, null);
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
                if (account != null && sessionid.equals(sessions().getProperty(uid))) {
                    UserStore.getInstance().saveUser(uid, account.getUserName(), sessionid, account.getLoginType(), account.getBindPhone());
                    listener.onSuccess(2, null);
                } else {
                    listener.onFailure(2, 1004, String.valueOf(pendingId));
                }
            }
        });
        return pendingId;
    }

    /** Ends the uid's session if it is this one; a session login with it fails from now on. */
    public synchronized void endSession(String uid, String sessionid) {
        if (uid != null && sessionid != null && sessionid.equals(sessions().getProperty(uid))) {
            keepSession(uid, "");
        }
    }

    private synchronized Properties sessions() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(SESSIONS)) {
            p.load(in);
        } catch (IOException e) {
            // none issued yet
        }
        return p;
    }

    private synchronized void keepSession(String uid, String session) {
        Properties p = sessions();
        p.setProperty(uid, session);
        SESSIONS.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(SESSIONS)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

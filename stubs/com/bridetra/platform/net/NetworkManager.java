// Stand-in for the platform SDK's remote pay server (kubi balance and kubi to game coin exchange).
// Nothing is sent anywhere. It answers unpaid: a balance of 10 kubi and every exchange refused
// (1017), unless a test's own call sets the balance or the answer. An exchange refused with 1004
// (session invalid) ends the session it was sent with at the login server. Answers come on the
// main looper, after the call returns.
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import android.net.Uri;

import com.bridetra.platform.entity.Trap;
import com.bridetra.platform.request.LoginRequestManager;

public class NetworkManager {
    private static NetworkManager instance;
    private String balance = "10";
    private int exchangeErrorCode = 1017;

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /** For tests: the kubi balance the charge center shows. */
    public void setBalance(String kubi) {
        balance = kubi;
    }

    public String getBalance() {
        return balance;
    }

    /** For tests: the error code of the next exchanges, 0 for paid. */
    public void setExchangeErrorCode(int errorCode) {
        exchangeErrorCode = errorCode;
    }

    public void send(String url, final int cmd, final String body, final Minion minion) {
        final int errorCode = exchangeErrorCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    minion.onExchangeResponse(cmd, new Trap(0), 0);
                } else {
                    if (errorCode == 1004) {
                        Uri request = Uri.parse("?" + body);
                        LoginRequestManager.getInstance().endSession(request.getQueryParameter("uid"), request.getQueryParameter("sessionid"));
                    }
                    minion.onExchangeResult(cmd, 0, errorCode, "");
                }
            }
        });
    }
}

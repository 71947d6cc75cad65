// Stand-in for the platform SDK's remote pay server (kubi balance and kubi to game coin exchange).
// Nothing is sent anywhere. It answers unpaid: a balance of 0 and every exchange refused (1017),
// unless a test's own call sets the balance or the answer. Answers come on the main looper, after
// the call returns.
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.entity.Trap;

public class NetworkManager {
    private static NetworkManager instance;
    private String balance = "0";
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

    public void send(String url, final int cmd, String body, final Minion minion) {
        final int errorCode = exchangeErrorCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    minion.onExchangeResponse(cmd, new Trap(0), 0);
                } else {
                    minion.onExchangeResult(cmd, 0, errorCode, "");
                }
            }
        });
    }
}

// Stand-in for the platform SDK's HTTP client to its remote update/activation server. Nothing is
// sent anywhere: every request is answered on the main looper, after the call returns, with code 0
// and type 0 (for the update check: no update).
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.response.BaseResponse;

public class NetClient {
    private static NetClient instance;

    public static synchronized NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    public void sendRequest(String url, final int requestTag, String body, final NetListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(requestTag, new BaseResponse(0, 0), 0);
            }
        });
    }
}

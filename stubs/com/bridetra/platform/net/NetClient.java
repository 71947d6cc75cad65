// Stand-in for the platform SDK's HTTP client to its remote update/activation server. Nothing is
// sent anywhere: every request is answered on the main looper, after the call returns, with code 0.
// The update check (tag 17) compares the versionCode the client sends with the newest version this
// server holds (by default the app's own, which a test's call may raise): an older client gets type
// 4 (an update is required), else type 0 (no update). Other requests get type 0.
package com.bridetra.platform.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.util.AppInfoUtil;

public class NetClient {
    private static NetClient instance;
    private Integer newestVersion;

    public static synchronized NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    /** For tests: the newest version code this server holds. */
    public void setNewestVersion(int versionCode) {
        newestVersion = versionCode;
    }

    public void sendRequest(String url, final int requestTag, final String body, final NetListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int type = 0;
                if (requestTag == 17) {
                    int newest = newestVersion != null ? newestVersion : AppInfoUtil.getVersionCode(DkPlatform.getInstance().getApplicationContext());
                    if (Integer.parseInt(Uri.parse("?" + body).getQueryParameter("versionCode")) < newest) {
                        type = 4;
                    }
                }
                listener.onResponse(requestTag, new BaseResponse(0, type), 0);
            }
        });
    }
}

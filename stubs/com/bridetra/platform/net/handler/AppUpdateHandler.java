// Stand-in for the platform SDK's handler of the remote update server's answer: hands the code and
// the update type to the game's OnAppVersionUpdateListener.
package com.bridetra.platform.net.handler;

import android.content.Context;

import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.net.NetListener;
import com.bridetra.platform.response.BaseResponse;

public class AppUpdateHandler implements NetListener {
    private final Context context;

    public AppUpdateHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onStatusChanged(Status status, int state) {
    }

    @Override
    public void onResponse(int requestTag, BaseResponse response, int state) {
        DkProCallbackListener.onAppVersionUpdate(response.getCode(), Integer.valueOf(response.getType()));
    }

    @Override
    public void onProgress(long current, long total, int state) {
    }

    @Override
    public void onError(int requestTag, int errorCode, int state, String message) {
        DkProCallbackListener.onAppVersionUpdate(errorCode, null);
    }
}

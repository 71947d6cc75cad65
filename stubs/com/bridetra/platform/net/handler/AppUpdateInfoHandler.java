// Stand-in for the platform SDK's handler of the remote update server's answer, for listeners of
// DkNewAppVersionInfo.
package com.bridetra.platform.net.handler;

import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.entry.DkNewAppVersionInfo;
import com.bridetra.platform.net.NetListener;
import com.bridetra.platform.response.BaseResponse;

/**
 * Every answer reaches the listener as a newly built DkNewAppVersionInfo; the response's type is
 * never read.
 */
public class AppUpdateInfoHandler implements NetListener {
    @Override
    public void onStatusChanged(Status status, int state) {
    }

    @Override
    public void onResponse(int requestTag, BaseResponse response, int state) {
        DkProCallbackListener.onAppVersionUpdate(response.getCode(), new DkNewAppVersionInfo());
    }

    @Override
    public void onProgress(long current, long total, int state) {
    }

    @Override
    public void onError(int requestTag, int errorCode, int state, String message) {
        DkProCallbackListener.onAppVersionUpdate(errorCode, null);
    }
}

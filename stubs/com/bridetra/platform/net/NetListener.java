// Stand-in for the platform SDK's HTTP client callback (the SDK's remote login/update/pay server
// is not rebuilt; see NetClient).
package com.bridetra.platform.net;

import com.bridetra.platform.response.BaseResponse;

public interface NetListener {
    enum Status {
        CONNECTING, DONE
    }

    void onStatusChanged(Status status, int state);

    void onResponse(int requestTag, BaseResponse response, int state);

    void onProgress(long current, long total, int state);

    void onError(int requestTag, int errorCode, int state, String message);
}

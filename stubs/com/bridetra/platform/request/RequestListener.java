// Stand-in for the platform SDK's callback of its remote login server; see LoginRequestManager.
package com.bridetra.platform.request;

public interface RequestListener {
    void onFailure(int opCode, int errCode, String msg);

    void onSuccess(int operationCode, Object data);
}

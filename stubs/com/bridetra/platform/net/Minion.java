// Stand-in for the platform SDK's callback of its remote pay (exchange) server; see NetworkManager.
package com.bridetra.platform.net;

import com.bridetra.platform.entity.Trap;

public interface Minion {
    enum Status {
        CONNECTING, DONE
    }

    void onStatusChanged(Status newStatus, int id);

    void onProgress(long transferred, long total, int id);

    void onExchangeResponse(int cmd, Trap trap, int id);

    void onExchangeResult(int cmd, int result, int errorCode, String verifyNumber);
}

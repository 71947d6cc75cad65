// Stand-in for the platform SDK's parsed server answer (the remote update server is not rebuilt):
// a result code and, for the update check, the update type.
package com.bridetra.platform.response;

public class BaseResponse {
    private final int code;
    private final int type;

    public BaseResponse(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}

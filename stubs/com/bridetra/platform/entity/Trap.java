// Stand-in for the platform SDK's parsed answer of its remote pay server: the error code.
package com.bridetra.platform.entity;

public class Trap {
    private final int errorCode;

    public Trap(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

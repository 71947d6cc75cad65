/*
 * Immutable holder for one row of the user store, filled by UserStore.getAccount; all four fields
 * are set once in the constructor.
 */
package com.bridetra.platform.account;

/**
 * One account as the user store keeps it. Login type: 1 guest, 2 account, 3 not logged in.
 */
public class UserRecord {
    private final String userName;
    private final String sessionId;
    private final int loginType;
    private final String bindPhone;

    public UserRecord(String userName, String sessionId, int loginType, String bindPhone) {
        this.userName = userName;
        this.sessionId = sessionId;
        this.loginType = loginType;
        this.bindPhone = bindPhone;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public int getLoginType() {
        return this.loginType;
    }

    /**
     * Null when the stored bind_phone is NULL; UserStore.getBindPhone passes that on.
     */
    public String getBindPhone() {
        return this.bindPhone;
    }
}

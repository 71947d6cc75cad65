package com.bridetra.platform.entry;

/**
 * A user as the platform hands it to the game: uid, user name and session id.
 */
public class DkBaseUserInfo {
    private String uid;
    private String userName;
    private String sessionId;

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

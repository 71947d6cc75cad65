package com.bridetra.platform.login;

import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.entry.DkLoginStatus;

/**
 * The session of the user logged in on this device, over the local user store.
 */
public interface UserSessionApi {
    boolean isLoggedIn();

    boolean hasBindPhone(String uid);

    DkLoginStatus getLoginStatus(String userToken);

    String getSessionId();

    DkBaseUserInfo getUserInfo(String userToken);

    String getUid();

    UserRecord getAccountRecord(String uid);

    String getUserName();

    DkBaseUserInfo getCurrentUserInfo();

    void logout();

    String getUserToken();
}

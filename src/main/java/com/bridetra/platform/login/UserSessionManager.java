/*
 * Implements UserSessionApi as a thin layer over the UserStore singleton, which holds all the
 * session state; this class keeps nothing besides its own instance. The current user comes from
 * UserStore's USER_CURRENT entry, and the getters for uid, session id and user name return null
 * when there is none. Lookups by uid are built from the stored account record, while logout and
 * removeUser change the store.
 */
package com.bridetra.platform.login;

import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.entry.DkLoginStatus;
import com.bridetra.platform.storage.UserStore;

import java.util.List;

public class UserSessionManager implements UserSessionApi {
    private static UserSessionManager instance;

    private UserSessionManager() {
    }

    public static synchronized UserSessionManager getInstance() {
        UserSessionManager userSessionManager;
        synchronized (UserSessionManager.class) {
            if (instance == null) {
                instance = new UserSessionManager();
            }
            userSessionManager = instance;
        }
        return userSessionManager;
    }

    private DkBaseUserInfo getCurrentUser() {
        return UserStore.getInstance().getUserByType(UserStore.USER_CURRENT);
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public boolean hasBindPhone(String uid) {
        String bindPhone = UserStore.getInstance().getBindPhone(uid);
        // A whitespace-only phone counts as not bound, so "   " gives false, just as null or an
        // empty string does.
        return (bindPhone == null || bindPhone.trim().equals("")) ? false : true;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public DkLoginStatus getLoginStatus(String userToken) {
        DkLoginStatus dkLoginStatus = null;
        // Login types 1, 2 and 3 map to GuestLogin, AccountLogin and NotLogin. Any other value
        // leaves the result null, so a caller comparing with == sees no match.
        switch (UserStore.getInstance().getLoginType(userToken)) {
            case 1:
                dkLoginStatus = DkLoginStatus.GuestLogin;
                break;
            case 2:
                dkLoginStatus = DkLoginStatus.AccountLogin;
                break;
            case 3:
                dkLoginStatus = DkLoginStatus.NotLogin;
                break;
        }
        return dkLoginStatus;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public String getSessionId() {
        DkBaseUserInfo currentUser = getCurrentUser();
        if (currentUser != null) {
            return currentUser.getSessionId();
        }
        return null;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public DkBaseUserInfo getUserInfo(String userToken) {
        // Returns null when no record exists. Otherwise the uid is the given token itself rather
        // than a value read from the record, and only the user name and session id are copied from
        // it.
        DkBaseUserInfo dkBaseUserInfo = new DkBaseUserInfo();
        UserRecord account = UserStore.getInstance().getAccount(userToken);
        if (account == null) {
            return null;
        }
        dkBaseUserInfo.setUid(userToken);
        dkBaseUserInfo.setUserName(account.getUserName());
        dkBaseUserInfo.setSessionId(account.getSessionId());
        return dkBaseUserInfo;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public String getUid() {
        DkBaseUserInfo currentUser = getCurrentUser();
        if (currentUser != null) {
            return currentUser.getUid();
        }
        return null;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public UserRecord getAccountRecord(String uid) {
        return UserStore.getInstance().getAccount(uid);
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public String getUserName() {
        DkBaseUserInfo currentUser = getCurrentUser();
        if (currentUser != null) {
            return currentUser.getUserName();
        }
        return null;
    }

    /**
     * Returns whatever count deleteUser reports. It is synchronized on this instance, as logout
     * is, so the two never run at the same time.
     */
    public synchronized int removeUser(String uid) {
        return UserStore.getInstance().deleteUser(uid);
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public DkBaseUserInfo getCurrentUserInfo() {
        DkBaseUserInfo currentUser = getCurrentUser();
        return currentUser == null ? null : currentUser;
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public synchronized void logout() {
        UserStore.getInstance().clearCurrentUser();
    }

    @Override // com.bridetra.platform.login.UserSessionApi
    public String getUserToken() {
        // Returns the last user id kept by the store. LoginManager.autoLogin passes it to
        // getUserInfo as a uid.
        return UserStore.getInstance().getLastUserId();
    }

    public DkBaseUserInfo getGuestUserInfo() {
        return UserStore.getInstance().getUserByType(UserStore.USER_GUEST);
    }

    public List<DkBaseUserInfo> getAllUsers() {
        return UserStore.getInstance().getAllUsers();
    }
}

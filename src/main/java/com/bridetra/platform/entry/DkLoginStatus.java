package com.bridetra.platform.entry;

/**
 * How a stored user is logged in: login type 1, 2 and 3 in the user store.
 */
public enum DkLoginStatus {
    GuestLogin, AccountLogin, NotLogin
}

/*
 * Holds an access token, an optional refresh token and an absolute expiry in epoch milliseconds;
 * an expiry of 0 means the token never expires, and isValid checks both the token and the expiry.
 */
package unnamed;

import android.text.TextUtils;

public class AccessToken
{
    private String token;
    private String refreshToken;
    private long   expiresAt;
    
    public AccessToken() {
        this.token = "";
        this.refreshToken = "";
        final long n = 0L;
        this.expiresAt = n;
    }
    
    public AccessToken(final String accessToken, final String expiresIn) {
        this.token = "";
        this.refreshToken = "";
        final long n = 0L;
        this.expiresAt = n;
        this.token = accessToken;
        // expiresIn is in seconds, so "3600" gives now plus 3,600,000 ms. A non-numeric string
        // makes Long.parseLong throw NumberFormatException.
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }
    
    public void setExpiresAt(final long expiresAt) {
        this.expiresAt = expiresAt;
    }
    
    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }
    
    public boolean isValid() {
        return !TextUtils.isEmpty((CharSequence)this.token) && (this.expiresAt == 0L || System.currentTimeMillis() < this.expiresAt);
    }
    
    public String getToken() {
        return this.token;
    }
    
    public void setExpiresIn(final String expiresIn) {
        // Null or "0" leaves the current expiry untouched, so a token with no expiry keeps
        // expiresAt at 0 and stays valid while its text is non-empty.
        if (expiresIn != null && !expiresIn.equals("0")) {
            this.setExpiresAt(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
        }
    }
    
    public String getRefreshToken() {
        return this.refreshToken;
    }
    
    public void setToken(final String token) {
        this.token = token;
    }
    
    public long getExpiresAt() {
        return this.expiresAt;
    }
}

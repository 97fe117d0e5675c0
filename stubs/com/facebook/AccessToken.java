// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the token of the signed-in person,
// kept as current until it expires or LoginManager.logOut().
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;

    private final long expiresAt;

    public AccessToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}

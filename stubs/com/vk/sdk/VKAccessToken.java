// Stand-in for the VK SDK (a sign-in service, not rebuilt): the token of the signed-in person,
// kept as current until it expires or VKSdk.logout().
package com.vk.sdk;

public class VKAccessToken {

    static VKAccessToken current;

    public String accessToken;

    public String userId;

    private final long expiresAt;

    VKAccessToken(String accessToken, String userId, long expiresAt) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}

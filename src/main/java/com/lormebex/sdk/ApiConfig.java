/*
 * Holds the login server's base address, which DefaultRestClient puts in front of every request
 * path, and two form field names.
 */
package com.lormebex.sdk;

public class ApiConfig {

    /**
     * 登录服务器的地址，由游戏指向它的服务器，例如 http://host:port
     */
    public static String baseUrl;

    public static class ApiKeyNames {

        public static final String appIdKey = "appId";

        public static final String appKeyKey = "appkey";
    }
}

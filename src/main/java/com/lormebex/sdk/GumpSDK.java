/*
 * Shared static state for the SDK. It holds the app credentials, the Facebook and VK settings, the
 * current uid and the game's login callback.
 */
package com.lormebex.sdk;

/**
 * SDK 的全局设置，由游戏在登录前设置
 */
public class GumpSDK {

    public static String appId;

    public static String appKey;

    public static String facebookAppId;

    public static boolean vkEnabled = false;

    public static int vkAppId;

    public static String currentUid;

    public static LoginListener loginListener;
}

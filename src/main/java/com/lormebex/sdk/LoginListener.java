/*
 * GumpSDK.loginListener holds the game's implementation, and onLoginSuccess receives the GumpUser.
 */
package com.lormebex.sdk;

import com.lormebex.sdk.bean.GumpUser;

/**
 * 登录成功的回调，由游戏实现
 */
public interface LoginListener {

    void onLoginSuccess(GumpUser user);
}

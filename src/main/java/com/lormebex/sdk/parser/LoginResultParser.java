/*
 * Turns a server reply into an SdkLoginResult only when its code is 100000. Because
 * JsonObject.getInt reads a missing code as 0, a reply without one also gives null, as does a null
 * reply. Fields absent from the reply stay null.
 */
package com.lormebex.sdk.parser;

import com.lormebex.sdk.bean.SdkLoginResult;
import com.lormebex.sdk.json.JsonObject;

public class LoginResultParser {

    /**
     * code 为 100000 时返回登录结果，否则返回 null
     */
    public static SdkLoginResult parse(JsonObject json) {
        if (json == null || json.getInt("code") != 100000) {
            return null;
        }
        SdkLoginResult result = new SdkLoginResult();
        result.uid = json.optString("uid", null);
        result.sessionKey = json.optString("sessionKey", null);
        result.account = json.optString("account", null);
        result.password = json.optString("password", null);
        return result;
    }
}

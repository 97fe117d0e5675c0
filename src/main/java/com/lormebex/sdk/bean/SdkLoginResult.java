/*
 * Public fields that LoginResultParser fills from a successful server reply.
 */
package com.lormebex.sdk.bean;

public class SdkLoginResult {

    public String uid;

    public String sessionKey;

    public String account;

    public String password;
}

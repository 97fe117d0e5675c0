// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): turns the sign-in activity's result
// (LoginManager.EXTRA_TOKEN and EXTRA_EXPIRES_IN, in seconds) into the registered callback's outcome.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> callback;

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        // This stub reads the token and its lifetime from plain intent extras, whereas the
        // Facebook SDK decodes the result of its own login activity.
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (token == null) {
            callback.onError(new FacebookException("no access token in the sign-in result"));
        } else {
            AccessToken accessToken = new AccessToken(token, System.currentTimeMillis()
                    + data.getLongExtra(LoginManager.EXTRA_EXPIRES_IN, 0) * 1000);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}

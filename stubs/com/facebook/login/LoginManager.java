// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): starts the sign-in activity for a
// result, which the caller hands back through CallbackManager.onActivityResult.
package com.facebook.login;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 0xface;

    public static final String ACTION_SIGN_IN = "com.facebook.SIGN_IN";

    public static final String EXTRA_TOKEN = "access_token";

    public static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared here, whereas the Facebook SDK's logOut also clears the
        // current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}

// Stand-in for the VK SDK (a sign-in service, not rebuilt): starts the sign-in activity for a result
// and turns that result (EXTRA_TOKEN, EXTRA_USER_ID, EXTRA_EXPIRES_IN in seconds) into the callback's outcome.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.vk.sdk.api.VKError;

public class VKSdk {

    public static final int REQUEST_CODE = 0xf228;

    public static final String ACTION_SIGN_IN = "com.vk.sdk.SIGN_IN";

    public static final String EXTRA_TOKEN = "access_token";

    public static final String EXTRA_USER_ID = "user_id";

    public static final String EXTRA_EXPIRES_IN = "expires_in";

    private static int appId;

    public static void initialize(Context context, int vkAppId) {
        appId = vkAppId;
    }

    public static void login(Fragment fragment, String... scope) {
        fragment.startActivityForResult(new Intent(ACTION_SIGN_IN)
                .putExtra("app_id", appId).putExtra("scope", scope), REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onError(new VKError("sign-in cancelled"));
        } else if (token == null || userId == null) {
            callback.onError(new VKError("no access token or user id in the sign-in result"));
        } else {
            VKAccessToken.current = new VKAccessToken(token, userId,
                    System.currentTimeMillis() + data.getLongExtra(EXTRA_EXPIRES_IN, 0) * 1000);
            callback.onResult(VKAccessToken.current);
        }
        return true;
    }

    public static void logout() {
        // This stub only clears the in-memory token, whereas the VK SDK's logout also deletes its
        // saved token and web cookies.
        VKAccessToken.current = null;
    }
}

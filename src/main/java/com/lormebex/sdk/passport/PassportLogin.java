/*
 * Signs users in through six routes: stored email and password, device-bound quick registration
 * and quick login, entered password login, and Facebook and VK token logins. Each route sends a
 * background REST request, parses the reply with LoginResultParser and, on success, reports a
 * GumpUser through GumpSDK.loginListener and finishes the activity. One shared instance serves
 * every caller, and each getInstance call replaces the static activity that the Facebook callback,
 * the VK result callback and the new tasks use. loginWithPlatform dispatches by platform code and
 * records the start time that getRemainingDelay uses to hold stored-credential and quick logins
 * for at least three seconds. Facebook and VK either reuse a cached unexpired token or open the
 * provider's login screen, whose result must come back through onActivityResult.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.AsyncNetTask;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.SdkLoginResult;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.net.rest.ApiResponse;
import com.lormebex.sdk.net.rest.DefaultRestClient;
import com.lormebex.sdk.parser.LoginResultParser;
import com.lormebex.sdk.util.DeviceUtil;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.util.SdkLogger;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

public class PassportLogin {

    /**
     * Created on the first getInstance call and reused afterwards, so the constructor's SDK setup
     * and Facebook callback registration run once for the life of the process.
     */
    private static PassportLogin instance = null;

    private static final String logTag = "Passport";

    /**
     * Static and overwritten by every getInstance call, so the Facebook callback, the VK result
     * callback and the platform 5 and 6 tasks act on the most recently passed activity, not on the
     * fragment's activity.
     */
    private static Activity activity;

    /**
     * Kept so a second Facebook success callback is ignored while the previous token exchange is
     * still RUNNING.
     */
    private FacebookLoginTask facebookTask = null;

    /**
     * Kept so a VK login result is ignored while the previous VK exchange is still RUNNING.
     */
    private VkLoginTask vkTask = null;

    /**
     * Facebook results reach the callback registered in the constructor only if onActivityResult
     * passes them to this manager.
     */
    private CallbackManager callbackManager;

    /**
     * This initializer runs inside the private constructor and reads the static activity, so
     * getInstance must assign activity before it constructs. The delayed success runnables of
     * quick and auto login are posted on the main looper.
     */
    Handler handler = new Handler(activity.getMainLooper());

    /**
     * Written only by loginWithPlatform. If it was never set it is 0, so getRemainingDelay
     * computes a large negative value and clamps it to 0.
     */
    private long loginStartTime;

    public static PassportLogin getInstance(Activity act) {
        // The activity is assigned even when the instance already exists, and it must be set
        // before the first construction because the handler field reads it.
        activity = act;
        if (instance == null) {
            instance = new PassportLogin();
        }

        return instance;
    }

    private PassportLogin() {
        // The application id has to be set before sdkInitialize so that initialization uses it.
        FacebookSdk.setApplicationId(GumpSDK.facebookAppId);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // On success this callback exchanges the Facebook token for an SDK session through a
        // FacebookLoginTask that shows a progress dialog.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {


                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success that arrives while an exchange is running is only logged.
                        // Otherwise a new task is created, because an AsyncTask can execute only
                        // once.
                        if (facebookTask != null
                                && facebookTask.getStatus() == AsyncTask.Status.RUNNING) {
                            SdkLogger.debug(logTag, "thirdLogin is running");
                        } else {
                            String accessToken = loginResult.getAccessToken()
                                    .getToken();
                            facebookTask = new FacebookLoginTask(activity,
                                    accessToken, true);
                            facebookTask.execute(new Void[0]);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        SdkLogger.error(logTag, "Facebook login error:"
                                + exception.getMessage());
                    }
                });
        // The VK SDK is initialized only when VK is enabled in GumpSDK.
        if(GumpSDK.vkEnabled){
            VKSdk.initialize(activity.getApplicationContext(), GumpSDK.vkAppId);
        }

    }

    /**
     * Platform codes: 1 replays the stored email and password, 4 is a quick device login without a
     * progress dialog, 5 is Facebook and 6 is VK; any other code does nothing. The start time is
     * recorded before the dispatch for the minimum-delay rule.
     */
    public void loginWithPlatform(Fragment fragment, int platform) {
        loginStartTime = System.currentTimeMillis();
        switch (platform) {
            case 1:
                autoLogin(fragment.getActivity());
                break;
            case 4:
                quickLogin(fragment.getActivity(), false);
                break;
            case 5:
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                //FBdk会在本地缓存本次登录的token,仅当token过期才重新请求登录api
                if (accessToken != null && !accessToken.isExpired()) {
                    String token = accessToken.getToken();
                    // A cached, unexpired token is exchanged again without a dialog, and the field
                    // is replaced without checking whether a task is already running.
                    facebookTask = new FacebookLoginTask(activity, token, false);
                    facebookTask.execute(new Void[0]);
                } else {
                    loginWithFacebook(fragment);
                }

                break;
            case 6:
                // Reuses the current VK token and user id when unexpired; otherwise loginWithVk
                // opens the VK screen and the result arrives through onActivityResult.
                VKAccessToken vkAccessToken = VKAccessToken.currentToken();
                if (vkAccessToken != null && !vkAccessToken.isExpired()) {
                    vkTask = new VkLoginTask(activity,
                            vkAccessToken.accessToken, vkAccessToken.userId,
                            false);
                    vkTask.execute(new Void[0]);
                } else {
                    loginWithVk(fragment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers an account bound to the device id, app id and app key. On success it stores
     * account type 4 with the generated account and password, then calls quickLogin with a
     * progress dialog.
     */
    public void quickRegister(final Activity activity) {

        AsyncNetTask task = new AsyncNetTask(activity) {
            protected void handleResponse(ApiResponse response) {
                super.onPostExecute(response);
                SdkLogger.debug(logTag, "response:" + response.getBody());

                SdkLoginResult loginResult = LoginResultParser.parse(response.getData());

                if(loginResult != null){
                	// These writes must come before quickLogin, because quickLogin's background
                	// request reads the stored password.
                	GumpPreference.getInstance(activity).setAccountType(4);
                	GumpPreference.getInstance(activity).setAccount(loginResult.account);
                	GumpPreference.getInstance(activity).setPassword(loginResult.password);
                	quickLogin(activity, true);
                }else{
                	Toast.makeText(activity, ResourceUtil.getString(activity, "gen_quick_acc_err"), Toast.LENGTH_SHORT).show();
                }
            }

            protected ApiResponse doLoginRequest(Void... params) {
                return DefaultRestClient.create(activity).path("/quick/reg.do")
                        .param("deviceId", DeviceUtil.getDeviceId(activity))
                        .param(ApiConfig.ApiKeyNames.appIdKey, GumpSDK.appId)
                        .param(ApiConfig.ApiKeyNames.appKeyKey, GumpSDK.appKey)
                        .send();
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResponse((ApiResponse) o);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return doLoginRequest((Void[]) params);
            }
        };
        task.executeIfNetOk();
    }

    /**
     * 快速登录
     */
    private void quickLogin(final Activity activity, boolean showProgress) {
        // Sends the device id, app id and stored password. On a parsed result it waits out
        // getRemainingDelay and then reports account type 4. A null response or an unparsable body
        // shows the quick_login_err toast.
        AsyncNetTask quickTask = new AsyncNetTask(activity, showProgress) {

            protected void handleResponse(ApiResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    SdkLogger.debug(logTag, "response:" + response.getBody());

                    final SdkLoginResult loginResult = LoginResultParser.parse(response.getData());

                    if (loginResult != null) {
                    	// currentUid is updated before the delay and before the cancel check, so a
                    	// cancellation suppresses only the listener call and the finish.
                    	GumpSDK.currentUid = loginResult.uid;

                        // Example: a login started 1200 ms ago is posted with a delay of 1800 ms,
                        // so success appears three seconds after the start.
                        long delay = getRemainingDelay();
                        handler.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        // The cancellation is consumed here, so the next
                                        // successful login is delivered normally.
                                        if (loginCancelled) {
                                            loginCancelled = false;
                                            return;
                                        }
                                        if (GumpSDK.loginListener != null) {
                                            GumpUser gumpUser = new GumpUser();
                                            gumpUser.setAccountType(4);
                                            gumpUser.setSessionKey(loginResult.sessionKey);
                                            gumpUser.setUid(loginResult.uid);
                                            GumpSDK.loginListener.onLoginSuccess(gumpUser);
                                        }
                                        if (activity != null)
                                            activity.finish();
                                    }
                                }, delay);


                    } else {
                        Toast.makeText(activity,
                                ResourceUtil.getString(activity, "quick_login_err"),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity,
                            ResourceUtil.getString(activity, "quick_login_err"),
                            Toast.LENGTH_SHORT).show();
                }
            }

            protected ApiResponse doLoginRequest(Void... params) {
                String passwd = GumpPreference.getInstance(activity).getPassword();

                return DefaultRestClient.create(activity)
                        .path("/quick/login.do")
                        .param("deviceId", DeviceUtil.getDeviceId(activity))
                        .param(ApiConfig.ApiKeyNames.appIdKey, GumpSDK.appId)
                        .param("passwd", passwd)
                        .send();
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResponse((ApiResponse) o);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return doLoginRequest((Void[]) params);
            }

        };
        quickTask.executeIfNetOk();
    }

    /**
     * Uses a plain AsyncTask rather than AsyncNetTask, so it has no network precheck and no
     * progress dialog. It sends the stored email and password to the login endpoint.
     */
    private void autoLogin(final Activity activity) {
        AsyncTask loginTask = new AsyncTask() {

            protected void handleResponse(ApiResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    SdkLogger.debug(logTag, "response:" + response.getBody());

                    JsonObject jsonObject = response.getData();

                    if (jsonObject != null) {
                        int code = jsonObject.getInt("code");

                        // Server codes: 100000 is success, 100010 shows the invalid-password
                        // message, 100012 shows the unknown-user message, and any other code shows
                        // the generic failure toast.
                        if (code == 100000) {
                            final SdkLoginResult loginResult = LoginResultParser.parse(jsonObject);

                            if (loginResult != null) {
                            	GumpSDK.currentUid = loginResult.uid;

                                long delay = getRemainingDelay();
                                handler.postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                if (loginCancelled) {
                                                    loginCancelled = false;
                                                    return;
                                                }
                                                if (GumpSDK.loginListener != null) {
                                                    GumpUser gumpUser = new GumpUser();
                                                    gumpUser.setUid(loginResult.uid);
                                                    gumpUser.setSessionKey(loginResult.sessionKey);
                                                    // Success is reported as account type 1, the code
                                                    // that loginWithPlatform uses for stored
                                                    // credentials.
                                                    gumpUser.setAccountType(1);
                                                    GumpSDK.loginListener.onLoginSuccess(gumpUser);
                                                }
                                                if (activity != null)
                                                    activity.finish();
                                            }
                                        }, delay);


                            }
                        } else if (code == 100010) {
                            Toast.makeText(activity,
                                    ResourceUtil.getString(activity, "illegal_pwd_invalid"),
                                    Toast.LENGTH_SHORT).show();
                        } else if (code == 100012) {
                            Toast.makeText(activity,
                                    ResourceUtil.getString(activity, "illegal_user_not_exist"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity,
                                    ResourceUtil.getString(activity, "login_fail"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(activity,
                            ResourceUtil.getString(activity, "login_fail"),
                            Toast.LENGTH_SHORT).show();
                }
            }

            protected ApiResponse doLoginRequest(Void... params) {
                String email = GumpPreference.getInstance(activity).getAccount();
                String passwd = GumpPreference.getInstance(activity).getPassword();

                return DefaultRestClient.create(activity)
                        .path("/gump/login.do")
                        .param("deviceId", DeviceUtil.getDeviceId(activity))
                        .param(ApiConfig.ApiKeyNames.appIdKey, GumpSDK.appId)
                        .param(ApiConfig.ApiKeyNames.appKeyKey, GumpSDK.appKey)
                        .param("email", email)
                        .param("passwd", passwd)
                        .send();
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResponse((ApiResponse) o);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return doLoginRequest((Void[]) params);
            }

        };
        // A Void[] passed to the raw Object... parameter arrives as that same array, which is why
        // doInBackground's cast to Void[] succeeds.
        loginTask.execute(new Void[0]);
    }

    /**
     * On code 100000 it saves platformId, email and password so that platform 1 can replay them
     * later. It then reports account type 1 whatever platformId was, and finishes at once, with no
     * minimum delay and no cancel check.
     */
    public void passwordLogin(final Activity activity, final int platformId, final String email, final String password) {
        AsyncNetTask loginTask = new AsyncNetTask(activity) {


            protected void handleResponse(ApiResponse response) {
                super.onPostExecute(response);
                Log.d(logTag, "response:" + response.getBody());

                JsonObject jsonObject = response.getData();

                if (jsonObject != null) {
                    int code = jsonObject.getInt("code");

                    if (code == 100000) {
                        SdkLoginResult loginResult = LoginResultParser.parse(jsonObject);

                        if (loginResult != null) {
                        	GumpPreference.getInstance(activity).setAccountType(platformId);
                            GumpPreference.getInstance(activity).setAccount(email);
                            GumpPreference.getInstance(activity).setPassword(password);

                            // Signing out of Facebook clears its current token, so a later
                            // platform 5 login opens the Facebook screen instead of reusing an old
                            // session.
                            LoginManager.getInstance().logOut();

                            GumpSDK.currentUid = loginResult.uid;
                            if (GumpSDK.loginListener != null) {
                                GumpUser gumpUser = new GumpUser();
                                gumpUser.setUid(loginResult.uid);
                                gumpUser.setSessionKey(loginResult.sessionKey);
                                gumpUser.setAccountType(1);
                                GumpSDK.loginListener.onLoginSuccess(gumpUser);
                            }
                            activity.finish();
                        }
                    } else if (code == 100010) {
                        Toast.makeText(activity,
                                ResourceUtil.getString(activity, "illegal_pwd_invalid"),
                                Toast.LENGTH_SHORT).show();
                    } else if (code == 100012) {
                        Toast.makeText(activity,
                                ResourceUtil.getString(activity, "illegal_user_not_exist"),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity,
                                ResourceUtil.getString(activity, "login_fail"),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            protected ApiResponse doLoginRequest(Void... params) {
                return DefaultRestClient.create(activity)
                        .path("/gump/login.do")
                        .param("deviceId", DeviceUtil.getDeviceId(activity))
                        .param("appId", GumpSDK.appId)
                        .param("appkey", GumpSDK.appKey)
                        .param("email", email)
                        .param("passwd", password)
                        .param("platformId", platformId)
                        .send();
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResponse((ApiResponse) o);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return doLoginRequest((Void[]) params);
            }

        };
        loginTask.executeIfNetOk();
    }

    public void loginWithFacebook(Fragment fragment) {

        // Asks only for public_profile. The outcome comes back through onActivityResult to the
        // callback registered in the constructor.
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile"));

    }

    public void loginWithVk(Fragment fragment) {
        String scope = "nohttps";
        // The VK login screen is opened with this single scope, and its result comes back through
        // onActivityResult.
        VKSdk.login(fragment, new String[]{scope});
    }

    /**
     * The host activity must forward its results here. Both SDKs see every result, because each
     * call runs before the OR. The method returns true if either SDK consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean facebookHandled = callbackManager.onActivityResult(requestCode, resultCode, data);

        boolean vkHandled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                String accessToken = res.accessToken;
                String vkUserId = res.userId;

                if (vkTask != null && vkTask.getStatus() == AsyncTask.Status.RUNNING) {
                    SdkLogger.debug(logTag, "thirdLogin is running");
                } else {
                    // A VK login that came through the login screen shows a progress dialog,
                    // unlike the cached-token path in loginWithPlatform.
                    vkTask = new VkLoginTask(activity, accessToken, vkUserId, true);
                    vkTask.execute(new Void[0]);
                }
            }

            @Override
            public void onError(VKError error) {
                SdkLogger.error(logTag, "Vk login error:" + error.errorMessage);
            }
        });

        return facebookHandled || vkHandled;

    }

    /**
     * Exchanges a VK token and user id for an SDK session. The optional progress dialog opens in
     * onPreExecute on the UI thread and is closed in handleResponse.
     */
    class VkLoginTask extends AsyncTask {

        private String accessToken;

        private String vkUserId;

        private Activity activity;

        private boolean showProgress;

        ProgressDialog progressDialog;

        public VkLoginTask(Activity activity, String accessToken,
                           String vkUserId, boolean showProgress) {
            this.accessToken = accessToken;
            this.vkUserId = vkUserId;
            this.activity = activity;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressDialog = ProgressDialog.show(activity, "",
                        ResourceUtil.getString(activity, "loading"));
            }
        }

        protected void handleResponse(ApiResponse response) {
            // The dialog is closed before any branch, so it is dismissed whether the login
            // succeeds, fails or is cancelled.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (response != null) {
                SdkLogger.debug(logTag, "/v1/sdk/vk_login.do response:" + response.getBody());

                SdkLoginResult loginResult = LoginResultParser.parse(response.getData());

                if (loginResult != null) {
                    // The cancel check comes before any write, so a cancelled VK login leaves the
                    // stored account and currentUid unchanged.
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    // Stores account type 6 and the server's account name. No password is stored,
                    // so a later platform 1 replay uses whatever password was saved before.
                    GumpPreference.getInstance(activity).setAccountType(6);
                    GumpPreference.getInstance(activity).setAccount(loginResult.account);
                    GumpSDK.currentUid = loginResult.uid;
                    if (GumpSDK.loginListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(6);
                        gumpUser.setSessionKey(loginResult.sessionKey);
                        gumpUser.setUid(loginResult.uid);

                        GumpSDK.loginListener.onLoginSuccess(gumpUser);
                    }

                    if (activity != null) {
                        activity.finish();
                    }
                    return;

                }
            }

            // Reached on a null response or an unparsable body: the user is signed out of VK, no
            // listener is called and the activity stays open.
            VKSdk.logout();
            super.onPostExecute(response);
        }

        protected ApiResponse doLoginRequest(Void... params) {
            return DefaultRestClient.create(activity)
                    .path("/v1/sdk/vk_login.do")
                    .param("deviceId", DeviceUtil.getDeviceId(activity))
                    .param("appId", GumpSDK.appId)
                    .param("appkey", GumpSDK.appKey)
                    .param("token", accessToken).param("vkId", vkUserId).send();
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((ApiResponse) o);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return doLoginRequest((Void[]) params);
        }

    }




    /**
     * Exchanges a Facebook token for an SDK session, with the same dialog, cancel and failure
     * handling as VkLoginTask, and marks the request with isAndroid set to 1.
     */
    public class FacebookLoginTask extends AsyncTask {

        private String token;

        private Activity activity;

        private boolean showProgress;

        ProgressDialog progressDialog;

        public FacebookLoginTask(Activity activity, String token,
                                 boolean showProgress) {
            this.token = token;
            this.activity = activity;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressDialog = ProgressDialog.show(activity, "",
                        ResourceUtil.getString(activity, "loading"));
            }
        }

        protected void handleResponse(ApiResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (response != null) {
                SdkLogger.debug(logTag, "/facebook/loginsdk.do response:" + response.getBody());

                SdkLoginResult loginResult = LoginResultParser.parse(response.getData());


                if (loginResult != null) {

                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }

                    // Saves account type 5 and the server account only after the cancel check, so
                    // a cancelled Facebook login changes no stored credentials.
                    GumpPreference.getInstance(activity).setAccountType(5);
                    GumpPreference.getInstance(activity).setAccount(loginResult.account);
                    GumpSDK.currentUid = loginResult.uid;
                    if (GumpSDK.loginListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(5);
                        gumpUser.setSessionKey(loginResult.sessionKey);
                        gumpUser.setUid(loginResult.uid);
                        GumpSDK.loginListener.onLoginSuccess(gumpUser);
                    }

                    if (activity != null) {
                        activity.finish();
                    }
                    return;

                }
            }
            // On failure the user is signed out of Facebook, which clears the cached token, so the
            // next platform 5 attempt opens the Facebook screen instead of resending the rejected
            // token.
            LoginManager.getInstance().logOut();
            super.onPostExecute(response);
        }

        protected ApiResponse doLoginRequest(Void... params) {
            return DefaultRestClient.create(activity)
                    .path("/facebook/loginsdk.do")
                    .param("deviceId", DeviceUtil.getDeviceId(activity))
                    .param("appId", GumpSDK.appId)
                    .param("appkey", GumpSDK.appKey)
                    .param("token", token)
                    .param("isAndroid", 1)
                    .send();
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((ApiResponse) o);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return doLoginRequest((Void[]) params);
        }

    }


    /**
     * 计算剩余时长，保证从开始登录起至少经过3秒
     */
    final long getRemainingDelay() {
        final long minDelay = 3000;
        // Example: a login started 4500 ms ago gives 3000 - 4500 = -1500, which is clamped to 0 so
        // postDelayed runs immediately.
        long delay = minDelay - (System.currentTimeMillis() - loginStartTime);
        if (delay < 0) {
            delay = 0;
        }
        return delay;
    }

    /**
     * Each success path that checks this flag resets it and returns, so one cancellation discards
     * exactly one pending success. Quick and auto logins check it after the delay, the Facebook
     * and VK tasks before saving anything, and passwordLogin never checks it.
     */
    public static boolean loginCancelled = false;
}

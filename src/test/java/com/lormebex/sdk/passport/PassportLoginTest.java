/*
 * Robolectric tests of PassportLogin against one in-process PassportServer on a free loopback
 * port, shared by all tests. Before each test, setUp points ApiConfig.baseUrl at the server,
 * resets the static SDK state and both sign-in stubs, opens a new login screen and gives the
 * device a new ANDROID_ID. Users given to the login listener collect in users. The cases cover
 * email, auto, guest, Facebook and VK login, error toasts, a missing network, a refused connection
 * and cancelling during the delay before delivery.
 */
package com.lormebex.sdk.passport;

import static com.lormebex.sdk.example.LoginExample.openLoginScreen;
import static com.lormebex.sdk.example.LoginExample.signIn;
import static com.lormebex.sdk.example.LoginExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.example.LoginExample.GameFragment;
import com.lormebex.sdk.net.rest.ApiResponse;
import com.lormebex.sdk.net.rest.DefaultRestClient;
import com.lormebex.sdk.util.ResourceUtil;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.PassportServer;

@RunWith(RobolectricTestRunner.class)
public class PassportLoginTest {

    /**
     * Static so that one server serves the whole class; it is started once and stopped after the
     * last test.
     */
    private static PassportServer server;

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<GumpUser> users = new ArrayList<>();

    private GameFragment fragment;

    private Activity activity;

    private PassportLogin passport;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new PassportServer(0, Map.of("ann@example.com", "secret"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The server's port changes from run to run, and closeServer may have redirected baseUrl,
        // so it is set again before each test.
        ApiConfig.baseUrl = "http://127.0.0.1:" + server.getPort();
        GumpSDK.appId = "1";
        GumpSDK.appKey = "key";
        GumpSDK.vkEnabled = true;
        // Static fields outlive a test, so the uid and listener are reset here.
        GumpSDK.currentUid = null;
        GumpSDK.loginListener = users::add;
        // Clearing both stub tokens keeps a sign-in from one test from letting another test skip
        // its sign-in.
        LoginManager.getInstance().logOut();
        VKSdk.logout();
        openScreen();
        // This needs the activity's resolver, so it comes after openScreen. System.nanoTime makes
        // the id differ from test to test.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-" + System.nanoTime());
    }

    /**
     * Also called mid-test to show the login screen again after the first one finished.
     */
    private void openScreen() {
        fragment = openLoginScreen();
        activity = fragment.getActivity();
        passport = PassportLogin.getInstance(activity);
    }

    /**
     * Advances main-looper time without real waiting, so delayed work posted there runs.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits up to 10 s for any toast and compares it with the named string resource. It then
     * resets the toast count, so the next call waits for a new toast.
     */
    private void assertToast(String name) throws InterruptedException {
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(ResourceUtil.getString(activity, name), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Stores the known email credentials as a previous login would, which auto login with platform
     * 1 then uses.
     */
    private void storeEmailAccount() {
        GumpPreference.getInstance(activity).setAccount("ann@example.com");
        GumpPreference.getInstance(activity).setPassword("secret");
    }

    /**
     * Binds a free port and releases it when the socket closes, so baseUrl names a port where
     * nothing listens and connections are refused.
     */
    private void closeServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiConfig.baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Email login delivers account type 1, saves the entered credentials and finishes the login
     * activity.
     */
    @Test
    public void emailLoginStoresTheCredentials() throws InterruptedException {
        passport.passwordLogin(activity, 1, "ann@example.com", "secret");
        waitFor(() -> !users.isEmpty());
        assertEquals(1, users.get(0).getAccountType());
        assertEquals("ann@example.com", GumpPreference.getInstance(activity).getAccount());
        assertEquals("secret", GumpPreference.getInstance(activity).getPassword());
        assertTrue(activity.isFinishing());
    }

    /**
     * The uid is set before the user is delivered. The listener receives the user only after three
     * more seconds of main-looper time.
     */
    @Test
    public void autoLoginGivesTheUserAfterTheDelay() throws InterruptedException {
        storeEmailAccount();
        passport.loginWithPlatform(fragment, 1);
        waitFor(() -> GumpSDK.currentUid != null);
        // Checked right after the uid appears, before any looper time has passed, to show the
        // delivery is delayed.
        assertTrue(users.isEmpty());
        idleFor(3000);
        assertEquals(1, users.get(0).getAccountType());
        assertTrue(activity.isFinishing());
    }

    /**
     * A wrong password and an unknown email each show their own toast, and no user is delivered.
     */
    @Test
    public void emailLoginErrorsToastTheirReason() throws InterruptedException {
        passport.passwordLogin(activity, 1, "ann@example.com", "wrong");
        assertToast("illegal_pwd_invalid");
        // assertToast reset the count after the first toast, so this check waits for a new one.
        passport.passwordLogin(activity, 1, "bob@example.com", "secret");
        assertToast("illegal_user_not_exist");
        assertTrue(users.isEmpty());
        assertFalse(activity.isFinishing());
    }

    /**
     * Without an active network, the login shows the net_unavailable toast from
     * AsyncNetTask.executeIfNetOk and no user arrives.
     */
    @Test
    public void noNetworkToastsAndSendsNothing() throws InterruptedException {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        passport.passwordLogin(activity, 1, "ann@example.com", "secret");
        assertToast("net_unavailable");
        // This wait runs out after 10 s without a user. It gives any request that slipped through
        // time to deliver one before the check.
        waitFor(() -> !users.isEmpty());
        assertTrue(users.isEmpty());
    }

    /**
     * send absorbs the refused connection: it throws nothing and returns neither body nor data.
     */
    @Test
    public void requestToAClosedPortGivesNoData() throws IOException {
        closeServer();
        ApiResponse response = DefaultRestClient.create(activity).path("/gump/login.do").send();
        assertNull(response.getBody());
        assertNull(response.getData());
    }

    /**
     * Registering stores a generated guest account. Guest login with platform 4 on a new screen
     * then returns the same uid.
     */
    @Test
    public void guestRegisterThenGuestLogin() throws InterruptedException {
        passport.quickRegister(activity);
        waitFor(() -> GumpSDK.currentUid != null);
        idleFor(3000);
        assertEquals(4, users.get(0).getAccountType());
        assertNotNull(GumpPreference.getInstance(activity).getAccount());
        assertNotNull(GumpPreference.getInstance(activity).getPassword());

        // The first screen finished after registering, so a new one is opened and the uid cleared
        // before the second login.
        openScreen();
        GumpSDK.currentUid = null;
        passport.loginWithPlatform(fragment, 4);
        waitFor(() -> GumpSDK.currentUid != null);
        idleFor(3000);
        assertEquals(4, users.get(1).getAccountType());
        assertEquals(users.get(0).getUid(), users.get(1).getUid());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no stored guest account, guest login shows quick_login_err and delivers no user.
     */
    @Test
    public void guestLoginWithoutAnAccountToasts() throws InterruptedException {
        passport.loginWithPlatform(fragment, 4);
        assertToast("quick_login_err");
        assertTrue(users.isEmpty());
    }

    /**
     * Setting loginCancelled during the delay drops the delivery. The flag is cleared again
     * afterwards, and the screen stays open.
     */
    @Test
    public void cancellingDuringTheDelayDropsTheLogin() throws InterruptedException {
        storeEmailAccount();
        passport.loginWithPlatform(fragment, 1);
        waitFor(() -> GumpSDK.currentUid != null);
        PassportLogin.loginCancelled = true;
        idleFor(3000);
        assertTrue(users.isEmpty());
        assertFalse(PassportLogin.loginCancelled);
        assertFalse(activity.isFinishing());
    }

    /**
     * The first Facebook login goes through the sign-in activity. The second starts none, because
     * the current token is still set, and gets the same uid.
     */
    @Test
    public void facebookLoginThroughSignInThenWithTheCachedToken() throws InterruptedException {
        passport.loginWithPlatform(fragment, 5);
        assertTrue(signIn(activity, "fb-token", null));
        waitFor(() -> !users.isEmpty());
        assertEquals(5, users.get(0).getAccountType());
        assertTrue(activity.isFinishing());

        openScreen();
        passport.loginWithPlatform(fragment, 5);
        assertFalse(signIn(activity, "fb-token", null));
        waitFor(() -> users.size() > 1);
        assertEquals(users.get(0).getUid(), users.get(1).getUid());
    }

    /**
     * When the server cannot be reached after Facebook sign-in, the token is cleared, so the next
     * Facebook login starts a sign-in activity again.
     */
    @Test
    public void failedFacebookServerLoginLogsOut() throws Exception {
        closeServer();
        passport.loginWithPlatform(fragment, 5);
        signIn(activity, "fb-token", null);
        waitFor(() -> AccessToken.getCurrentAccessToken() == null);
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(users.isEmpty());
        passport.loginWithPlatform(fragment, 5);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * VK login delivers type 6. After that, a result with request code 1 is not handled and
     * returns false.
     */
    @Test
    public void vkLoginThroughSignIn() throws InterruptedException {
        passport.loginWithPlatform(fragment, 6);
        assertTrue(signIn(activity, "vk-token", "42"));
        waitFor(() -> !users.isEmpty());
        assertEquals(6, users.get(0).getAccountType());
        assertTrue(activity.isFinishing());
        assertFalse(passport.onActivityResult(1, Activity.RESULT_OK, new Intent()));
    }

    /**
     * As with Facebook, a server login that fails after VK sign-in leaves no current VK token and
     * no user.
     */
    @Test
    public void failedVkServerLoginLogsOut() throws Exception {
        closeServer();
        passport.loginWithPlatform(fragment, 6);
        signIn(activity, "vk-token", "42");
        waitFor(() -> VKAccessToken.currentToken() == null);
        assertNull(VKAccessToken.currentToken());
        assertTrue(users.isEmpty());
    }
}

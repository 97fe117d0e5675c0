/*
 * Drives the SDK's login flows under Robolectric against a running login server, one step for each
 * entry in -Dsteps. For each step it sets up a new activity holding a GameFragment, clears
 * GumpSDK.currentUid and starts that step's login. It answers any sign-in activity the step
 * started, using the token and VK id from system properties. It then waits until a uid is set or a
 * new toast appears, and runs three more seconds of the main looper before printing the latest
 * toast. PassportLoginTest also uses openLoginScreen, waitFor and signIn.
 */
package com.lormebex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.PassportLogin;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A game that logs in through the SDK, one login screen per step, against the passport server at
 * -Dserver. Run: mvn test -Dtest=LoginExample -Dserver=http://127.0.0.1:8080 -Dsteps=password,auto
 * -Demail=ann@example.com -Dpassword=secret  (steps: register, quick, password, auto, facebook, vk;
 * facebook and vk answer the sign-in with -Dtoken and -DvkId, as the person would).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    /** The game's login screen: hands the sign-in results on to the SDK. */
    public static class GameFragment extends Fragment {

        /**
         * Results of activities started for a result from this fragment arrive here and are handed
         * to PassportLogin, which decides whether they belong to a sign-in.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PassportLogin.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    public static GameFragment openLoginScreen() {
        // setup takes the activity through create, start and resume, so it is showing before the
        // fragment is added.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GameFragment fragment = new GameFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "login").commit();
        // Running the commit at once attaches the fragment, so getActivity is not null when the
        // fragment is returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /** Runs the main looper until done holds, at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s cap. Sleeping gives background work time to finish,
        // and idle runs whatever it posted to the main looper. On timeout the method returns
        // quietly, so callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the started sign-in as the person would, true when one was started. */
    public static boolean signIn(Activity activity, String token, String vkId) {
        // Null means the step started no activity for a result, as in the test where a cached
        // Facebook token skips sign-in.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        // One reply serves both stubs, because their extras share the names access_token and
        // expires_in. VK also reads the user id, and 3600 gives a one-hour token.
        Intent result = new Intent().putExtra(LoginManager.EXTRA_TOKEN, token)
                .putExtra(VKSdk.EXTRA_USER_ID, vkId).putExtra(LoginManager.EXTRA_EXPIRES_IN, 3600L);
        // The result reaches the activity with the request code of the started intent, so
        // FragmentActivity routes it to the fragment that started it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return true;
    }

    @Test
    public void play() throws InterruptedException {
        // These settings are static and are read when a login starts, so they must all be set
        // before the loop.
        ApiConfig.baseUrl = System.getProperty("server", "http://127.0.0.1:8080");
        GumpSDK.appId = "1";
        GumpSDK.appKey = "example-key";
        GumpSDK.facebookAppId = "example-facebook-app";
        GumpSDK.vkEnabled = true;
        GumpSDK.vkAppId = 1;
        // The listener only prints the user. The loop below detects progress through currentUid
        // and toasts.
        GumpSDK.loginListener = user -> System.out.println("user: type=" + user.getAccountType()
                + " uid=" + user.getUid() + " sessionKey=" + user.getSessionKey());
        // Sets the id that DeviceUtil.getDeviceId returns, so -Ddevice chooses which device the
        // logins report.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("device", "example-device"));

        // Without -Dsteps, "".split(",") gives one empty step, which falls to the default case and
        // prints "no such step".
        for (String step : System.getProperty("steps", "").split(",")) {
            System.out.println("step: " + step);
            // Each step gets a new screen, because a successful login finishes the activity.
            GameFragment fragment = openLoginScreen();
            Activity activity = fragment.getActivity();
            PassportLogin passport = PassportLogin.getInstance(activity);
            // Clearing the uid and noting the toast count make the wait below react only to this
            // step's outcome.
            GumpSDK.currentUid = null;
            int toasts = ShadowToast.shownToastCount();
            switch (step) {
                case "register":
                    passport.quickRegister(activity);
                    break;
                case "quick":
                    // The platform numbers match the account types the tests expect: 4 for guest,
                    // 1 for auto login with a stored account, 5 for Facebook and 6 for VK.
                    passport.loginWithPlatform(fragment, 4);
                    break;
                case "password":
                    passport.passwordLogin(activity, 1, System.getProperty("email"),
                            System.getProperty("password"));
                    break;
                case "auto":
                    passport.loginWithPlatform(fragment, 1);
                    break;
                case "facebook":
                    passport.loginWithPlatform(fragment, 5);
                    break;
                case "vk":
                    passport.loginWithPlatform(fragment, 6);
                    break;
                default:
                    System.out.println("no such step");
            }
            // Answers whatever sign-in this step started. When none was started, nothing is
            // printed.
            if (signIn(activity, System.getProperty("token"), System.getProperty("vkId"))) {
                System.out.println("signed in");
            }
            // Stops at the first uid or new toast, or after 10 s.
            waitFor(() -> GumpSDK.currentUid != null || ShadowToast.shownToastCount() > toasts);
            // The tests show the user reaches the listener only after the uid is set and further
            // main-looper time passes, so three more seconds are run here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}

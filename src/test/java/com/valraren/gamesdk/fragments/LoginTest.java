/*
 * Robolectric tests of the login flows against the AccountServer stub. They cover name and
 * password, the web login in a WebView, the Google account login, the phone check after logins,
 * and the path from the game's StartGame through UnityPlayer to the user centre. A receiver
 * registered in setUp collects every session broadcast with the login success action into
 * reported, and tests wait on that list with until to know a login has finished. Robolectric
 * neither fetches pages nor runs JavaScript, so webLogIn does the browser's part over HTTP and
 * hands the page body to the JavaScript bridge itself. googleLogIn sets up an installed Play
 * services package and a device account in the same spirit.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.sdk.SDKInterfaceImpl;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UserInfoActivity;
import com.valraren.gamesdk.common.SdkConstants;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.AccountServer;
import stubserver.LoginEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The intent extra key that lists the login methods the login screen offers.
     */
    private static final String METHODS = "com.valraren.gamesdk.login.methods";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Sessions in the order their broadcasts arrived, so reported.get(0) is the first login of a
     * test.
     */
    private final List<ScoinSession> reported = new ArrayList<ScoinSession>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries the session as a parcelable extra under
            // com.valraren.gamesdk.user.
            reported.add((ScoinSession) intent.getParcelableExtra("com.valraren.gamesdk.user"));
        }
    };
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        // The receiver is registered on the application's LocalBroadcastManager before each test
        // and unregistered after, so sessions from one test never land in another test's list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.scoin.login.success"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Fragment shown(FragmentActivity activity) {
        // Idles first so a pending fragment transaction has been committed before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private AuthenActivity openLogin() {
        // Offers the vtcid and google methods, the two whose buttons these tests tap.
        Intent intent = new Intent(app, AuthenActivity.class).putStringArrayListExtra(METHODS, new ArrayList<String>(Arrays.asList("vtcid", "google")));
        return Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
    }

    private static void logIn(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** Plays the browser: the WebView's login page is fetched, its form posted, the answer's body handed to the bridge. */
    private static void webLogIn(FragmentActivity activity, String username, String password) throws IOException {
        // btn_vtcid opens VtcIdLoginFragment, whose WebView only records the URL it was asked to
        // load.
        activity.findViewById(R.id.btn_vtcid).performClick();
        assertTrue(shown(activity) instanceof VtcIdLoginFragment);
        WebView webView = activity.findViewById(R.id.wv);
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        // The first action="..." in the fetched page is taken as the form's target and resolved
        // against the login URL, so a relative action also works.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(http(loginUrl, null));
        assertTrue(action.find());
        String successUrl = new URL(new URL(loginUrl), action.group(1)).toString();
        // The form is not URL-encoded, so username and password must not contain characters that
        // form encoding would change, such as &, = or spaces.
        String body = http(successUrl, "username=" + username + "&password=" + password);
        // Reporting the success page as finished makes the fragment load a javascript: URL that
        // passes the page text to the HTMLOUT bridge. Since no script runs, the test calls
        // processHTML with the body it fetched itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, successUrl);
        assertEquals("javascript:HTMLOUT.processHTML(document.body.textContent);", shadowOf(webView).getLastLoadedUrl());
        ((VtcIdLoginFragment.JsBridge) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(body);
    }

    private static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With a form, setDoOutput turns the request into a POST carrying it; without one it stays
        // a GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, which fails the test rather than
        // returning an error page.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheRightOneLogsIn() throws Exception {
        server.addAccount("player1", "secret1");
        AuthenActivity activity = openLogin();
        logIn(activity, "player1", "wrong");
        // The wrong password leaves the screen open with the server's message in a dialog. The
        // same screen then logs in, and the reported session's token must be the one SessionStore
        // saved.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Tên đăng nhập hoặc mật khẩu không đúng", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        logIn(activity, "player1", "secret1");
        until(() -> !reported.isEmpty());
        assertEquals("player1", reported.get(0).userName);
        assertEquals(reported.get(0).accessToken, new SessionStore(app).getAccessToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWebLoginReportsTheSessionOfItsPage() throws Exception {
        server.addAccount("player2", "secret2");
        AuthenActivity activity = openLogin();
        webLogIn(activity, "player2", "secret2");
        until(() -> !reported.isEmpty());
        assertEquals("player2", reported.get(0).userName);
        // One web login leaves the stored login count at 1.
        assertEquals(1, new SessionStore(app).getLoginCount());
        assertTrue(activity.isFinishing());
    }

    /** Opens the Google login with the device's Google account of that email and picks it. */
    private AuthenActivity googleLogIn(String email) throws Exception {
        // A package named com.google.android.gms is installed so it appears present on the device.
        // A device account of type com.google is then added.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Account google = new Account(email, "com.google");
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(google);
        // The token from LoginEndpoints is stored under this exact scope string, which must match
        // the scope the login asks for, or the stored token is not found.
        accountManager.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me "
                        + "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                LoginEndpoints.issueGoogleToken(new JSONObject().put("id", "g3").put("email", email).put("name", "Player Three")));

        AuthenActivity activity = openLogin();
        // The first btn_gg tap shows InReviewLoginFragment, and the second taps that fragment's
        // own btn_gg, which brings up a list dialog. Item 0 is the only account added.
        activity.findViewById(R.id.btn_gg).performClick();
        assertTrue(shown(activity) instanceof InReviewLoginFragment);
        activity.findViewById(R.id.btn_gg).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return activity;
    }

    @Test
    public void theGoogleLoginLogsTheDevicesGoogleAccountInAndRegistersItForGcm() throws Exception {
        AuthenActivity activity = googleLogIn("player3@gmail.com");
        final JSONObject[] account = new JSONObject[1];
        // The account appears in server.accounts under the email. The test waits until it also
        // holds a registration_id and a session was reported.
        until(() -> (account[0] = server.accounts.get("player3@gmail.com")) != null && account[0].has("registration_id") && !reported.isEmpty());
        assertEquals("player3@gmail.com", reported.get(0).userName);
        assertEquals("player3@gmail.com", account[0].getString("google"));
        assertTrue(account[0].has("registration_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePhoneCheckReportsAPhonelessAccountOnceItAddsAPhoneAndOneWithAPhoneAtOnce() throws Exception {
        server.addAccount("nophone", "secret5");
        // LOGIN_INTERVAL - 1 puts the count one short, so this login is the one that reaches the
        // interval and gets the phone check.
        new SessionStore(app).setLoginCount(SdkConstants.LOGIN_INTERVAL - 1);
        AuthenActivity activity = openLogin();
        webLogIn(activity, "nophone", "secret5");
        // A phoneless account is sent to AddPhoneFragment with the LOGIN update type and its
        // session as arguments, and nothing is reported yet.
        until(() -> shown(activity) instanceof AddPhoneFragment);
        Bundle arguments = shown(activity).getArguments();
        assertEquals(SessionType.LOGIN, arguments.getSerializable(SdkConstants.UPDATE_TYPE));
        assertEquals("nophone", ((ScoinSession) arguments.getParcelable("com.valraren.gamesdk.user")).userName);
        assertTrue(reported.isEmpty());
        ((EditText) activity.findViewById(R.id.edt_phone)).setText("0987654321");
        activity.findViewById(R.id.btn_next).performClick();
        until(() -> activity.findViewById(R.id.edt_otp) != null);
        ((EditText) activity.findViewById(R.id.edt_otp)).setText(server.smsCodes.get("0987654321"));
        activity.findViewById(R.id.btn_update).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !reported.isEmpty());
        assertEquals("nophone", reported.get(0).userName);
        assertTrue(activity.isFinishing());

        // The account with a phone gets the same count but is reported straight away, as the
        // second entry.
        server.addAccount("withphone", "secret6").put("mobile", "0912345678");
        new SessionStore(app).setLoginCount(SdkConstants.LOGIN_INTERVAL - 1);
        AuthenActivity again = openLogin();
        webLogIn(again, "withphone", "secret6");
        until(() -> reported.size() == 2);
        assertEquals("withphone", reported.get(1).userName);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aRefusedPhoneCheckStillEndsTheWebAndTheGoogleLogin() throws Exception {
        AccountServer.Endpoint userInfo = server.endpoints.get("getUserInfo");
        // getUserInfo is swapped for an error answer with code -2 for the whole test and put back
        // in finally. A failed phone check must not stop either login from being reported.
        server.endpoints.put("getUserInfo", params -> AccountServer.fail(-2, "Phiên đăng nhập đã hết hạn"));
        try {
            server.addAccount("player5", "secret5");
            new SessionStore(app).setLoginCount(SdkConstants.LOGIN_INTERVAL - 1);
            AuthenActivity activity = openLogin();
            webLogIn(activity, "player5", "secret5");
            until(() -> !reported.isEmpty());
            assertTrue(activity.isFinishing());

            // The count is set again because the web login just raised it to the interval.
            new SessionStore(app).setLoginCount(SdkConstants.LOGIN_INTERVAL - 1);
            AuthenActivity again = googleLogIn("player6@gmail.com");
            until(() -> reported.size() == 2);
            assertEquals("player6@gmail.com", reported.get(1).userName);
            assertTrue(again.isFinishing());
        } finally {
            server.endpoints.put("getUserInfo", userInfo);
        }
    }

    @Test
    public void startGameOpensTheLoginUnityReceivesTheSessionAndTheFloatButtonOpensTheUserCentre() throws Exception {
        server.addAccount("player4", "secret4");
        // StartGame only records the started AuthenActivity under Robolectric, so the test builds
        // that screen itself from the recorded intent.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            game.StartGame();
            Intent login = shadowOf(game).getNextStartedActivity();
            assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(Arrays.asList("vtcid", "google"), login.getStringArrayListExtra(METHODS));

            logIn(Robolectric.buildActivity(AuthenActivity.class, login).setup().get(), "player4", "secret4");
            until(() -> !reported.isEmpty());
            // UnityPlayer.messages must hold a message to GameMain built from the reported
            // session's toString.
            assertTrue(UnityPlayer.messages.contains("GameMain.com.scoin.login.success(" + reported.get(0) + ")"));

            // The float button shows a list whose first item opens UserInfoActivity. That screen
            // fills in the username only after loading, so the test waits for the text.
            ScoinGameSDK.getInstance().getFloatButton().performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent centre = shadowOf(game).getNextStartedActivity();
            assertEquals(UserInfoActivity.class.getName(), centre.getComponent().getClassName());
            ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, centre).setup();
            TextView username = screen.get().findViewById(R.id.txt_username);
            until(() -> "player4".contentEquals(username.getText()));
            assertEquals("player4", username.getText().toString());
            // The user centre is taken through pause, stop and destroy so it does not stay running
            // past the test.
            screen.pause().stop().destroy();
        } finally {
            // The receiver held in SDKInterfaceImpl.mReceiver is unregistered even when the test
            // fails, so it hears no broadcasts in later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(SDKInterfaceImpl.mReceiver);
        }
    }
}

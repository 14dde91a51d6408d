/*
 * Tests removing a Facebook or Google link from a logged-in account against the stub account
 * server. Each test confirms by signing in to the linked service again, by an SMS code, or by a
 * missed call's last digits for a foreign account. logIn sets up an account that has a phone, an
 * ID number and both links, and saves a session. open starts a removal screen the way the user
 * centre does, from the account's UserInfo and the link type. confirmWith and styled build on the
 * shared helpers fill, confirm, toast and until from IdPasswordTest. Every confirmation first
 * needs the radio option chosen and the correct ID number.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.confirm;
import static com.valraren.gamesdk.fragments.IdPasswordTest.fill;
import static com.valraren.gamesdk.fragments.IdPasswordTest.refusingMissedCalls;
import static com.valraren.gamesdk.fragments.IdPasswordTest.toast;
import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.valraren.gamesdk.CreateAccB4RemoveOpenIdAccActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.RemoveOpenIdAccActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.AccountServer;
import stubserver.LoginEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UnlinkTest {

    /**
     * The account's mobile and ID number; the phone is also where the server records SMS codes and
     * missed calls.
     */
    static final String PHONE = "0912345678", ID = "B1234567";
    /**
     * The single field that the confirmation code is typed into.
     */
    static final int[] OTP = {R.id.edt_otp};
    final Context app = RuntimeEnvironment.getApplication();
    AccountServer server;
    /**
     * The same JSONObject the server keeps, so link fields it removes show up here.
     */
    JSONObject account;

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        // open_id matches the Google email; the Google test expects it to go together with the
        // google field.
        account = server.addAccount("player1", "secret1").put("mobile", PHONE).put("id_number", ID)
                .put("facebook", "fb@mail.vn").put("google", "player1@gmail.com").put("open_id", "player1@gmail.com");
        new SessionStore(app).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** Opens the screen as the user centre does, with the account and the type of link to remove. */
    FragmentActivity open(Class<? extends FragmentActivity> screen, AccountType type) {
        // The screen reads the user and the link type from these two extras.
        Intent intent = new Intent(app, screen).putExtra("com.valraren.gamesdk.user", UserInfo.fromJson(AccountServer.ok(account)))
                .putExtra("com.valraren.openid.acc.type", type);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the way to confirm, types the ID number and taps Complete. */
    static void confirmWith(Activity activity, int option, String id) {
        ((RadioGroup) activity.findViewById(R.id.rd_choice)).check(option);
        fill(activity, R.id.btn_complete, new int[] {R.id.edt_new_id}, id);
    }

    /** The parts of a text view's text that carry spans of the type. */
    static List<String> styled(Activity activity, int id, Class<?> type) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        List<String> parts = new ArrayList<String>();
        // Each span of the requested type gives one entry, trimmed of the spaces around it, in the
        // order getSpans returns them.
        for (Object span : text.getSpans(0, text.length(), type)) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim());
        }
        return parts;
    }

    @Test
    public void removeAFacebookLinkBySigningInToItAgain() throws Exception {
        FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.FACEBOOK);
        confirmWith(activity, R.id.rd_facebook, ID); // nobody signs in: the login is cancelled
        // The cancelled login must end with the progress dialog closed before the next attempt.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        LoginManager.signInNextAs(new JSONObject().put("id", "2002").put("email", "other@mail.vn").put("name", "Other"));
        activity.findViewById(R.id.btn_complete).performClick();
        assertEquals("Tài khoản liên kết không đúng", toast(1));
        assertEquals("fb@mail.vn", account.getString("facebook"));

        // This time the login email matches the link, so the server drops it and the screen
        // closes.
        LoginManager.signInNextAs(new JSONObject().put("id", "1001").put("email", "fb@mail.vn").put("name", "Player One"));
        activity.findViewById(R.id.btn_complete).performClick();
        assertEquals("Hủy kết nối Facebook thành công", toast(2));
        assertFalse(account.has("facebook"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAGoogleLinkBySigningInOnceTheAccountsPermissionIsGranted() throws Exception {
        Account google = new Account("player1@gmail.com", "com.google");
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(google);
        // Sets up a token for the scopes the Google sign-in requests, built by the stub endpoints
        // for the linked email, so the sign-in succeeds.
        accountManager.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me "
                        + "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                LoginEndpoints.issueGoogleToken(new JSONObject().put("id", "g1").put("email", "player1@gmail.com").put("name", "Player One")));
        FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.GOOGLE);
        confirmWith(activity, R.id.rd_google, ID);
        // Choosing Google first asks for the accounts permission with request code 108, which the
        // result below has to echo.
        assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(108, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Picks the first entry of the dialog that opens after the grant; the only device account
        // is the one added above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Hủy kết nối Google thành công", toast(1));
        // Removing the Google link also clears open_id.
        assertFalse(account.has("google") || account.has("open_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeALinkWithTheCodeTheSmsSyntaxBrings() throws Exception {
        FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.GOOGLE);
        confirmWith(activity, R.id.rd_phone, ID);
        // Running the queued main-thread work lets the SMS syntax text be set before its spans are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The coloured parts include the account's username, so the syntax is built from the user
        // passed in.
        assertEquals("[MID DT player1, 8030]", styled(activity, R.id.tv_note1, android.text.style.ForegroundColorSpan.class).toString());
        assertEquals("[MID DT player1, 8030]", styled(activity, R.id.btn_sms_left, android.text.style.ForegroundColorSpan.class).toString());

        activity.findViewById(R.id.btn_sms_right).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS intent is passed to the server as if sent from PHONE. The recipient comes from
        // the Uri and the text from sms_body, and the server answers with the code it keeps in
        // smsCodes.
        server.receiveSms(PHONE, sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body"));
        fill(activity, R.id.btn_complete, OTP, server.smsCodes.get(PHONE));
        confirm("Gỡ tài khoản thành công");
        assertFalse(account.has("google"));
        // Only the requested Google link goes; the Facebook link stays.
        assertEquals("fb@mail.vn", account.getString("facebook"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAForeignAccountsLinkWithTheMissedCall() throws Exception {
        // A foreign account is confirmed by a missed call instead of an SMS.
        account.put("is_foreigner", true);
        FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.FACEBOOK);
        confirmWith(activity, R.id.rd_phone, ID);
        // The recall button exists once the call has been placed, and it is disabled while that
        // call stands.
        until(() -> activity.findViewById(R.id.btn_recall) != null && !activity.findViewById(R.id.btn_recall).isEnabled());
        String caller = server.missedCalls.get(PHONE).getString("caller");
        // The code is the last four digits of the number that called, read from the server's
        // record for PHONE.
        fill(activity, R.id.btn_complete, OTP, caller.substring(caller.length() - 4));
        confirm("Gỡ tài khoản thành công");
        assertFalse(account.has("facebook"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecallTheServerRefusesCanBeTappedAgain() throws Throwable {
        account.put("is_foreigner", true);
        // Runs the block while the server refuses to place missed calls.
        refusingMissedCalls(server, () -> {
            FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.FACEBOOK);
            confirmWith(activity, R.id.rd_phone, ID);
            assertEquals("Không gọi được", toast(1));
            activity.findViewById(R.id.btn_recall).performClick();
            assertEquals("Không gọi được", toast(2));
            // After a refusal the recall button stays enabled, so the user can try again.
            assertTrue(activity.findViewById(R.id.btn_recall).isEnabled());
        });
    }

    @Test
    public void thePhoneRemovalOpensWithoutAUser() {
        FragmentActivity activity = Robolectric.buildActivity(RemoveOpenIdAccActivity.class).setup().get();
        // The fragment gets an empty Bundle, so it has no user.
        RemoveOpenIdByPhoneFragment screen = new RemoveOpenIdByPhoneFragment();
        screen.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
        // With no username the syntax's name slot is empty, which leaves the two spaces after MID
        // DT.
        assertEquals("MID DT  gửi 8030", ((TextView) activity.findViewById(R.id.btn_sms_left)).getText().toString());
    }

    @Test
    public void anOpenIdOnlyAccountGetsAUsernameBeforeTheRemoval() throws Exception {
        // An account with only an open-id login has no username yet, so removal first opens the
        // create-account screen.
        account.put("is_openid_only", true);
        FragmentActivity activity = open(CreateAccB4RemoveOpenIdAccActivity.class, AccountType.GOOGLE);
        // The bold parts are the linked email and two phrases of the note.
        assertEquals("[player1@gmail.com, tên đăng nhập, gỡ được]", styled(activity, R.id.tv_note, android.text.style.StyleSpan.class).toString());
        fill(activity, R.id.btn_update, new int[] {R.id.edt_username, R.id.edt_password}, "newname", "secret9");
        until(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoveOpenIdAccActivity.class.getName(), next.getComponent().getClassName());
        // The new username travels on to the removal screen in a temporary extra, together with
        // the unchanged link type.
        assertEquals("newname", next.getStringExtra("com.valraren.gamesdk.user.name.temp"));
        assertEquals(AccountType.GOOGLE, next.getSerializableExtra("com.valraren.openid.acc.type"));
        // The server moved the same account object under the new name and removed the old key.
        assertTrue(account == server.accounts.get("newname") && !server.accounts.containsKey("player1"));
        assertEquals("secret9", account.getString("password"));
        assertFalse(account.getBoolean("is_openid_only"));
    }

    @Test
    public void withoutAChoiceOrWithAWrongIdNumberNothingIsAsked() throws Exception {
        FragmentActivity activity = open(RemoveOpenIdAccActivity.class, AccountType.FACEBOOK);
        // No radio option has been checked, so the correct ID alone is refused with a toast.
        fill(activity, R.id.btn_complete, new int[] {R.id.edt_new_id}, ID);
        assertEquals("Bạn phải chọn một hình thức xác nhận", ShadowToast.getTextOfLatestToast());
        // The right option with an ID number the account does not have is refused as well.
        confirmWith(activity, R.id.rd_facebook, "C7654321");
        assertEquals("Số chứng minh thư/ Hộ chiếu hiện tại không chính xác", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Neither refusal reached the server, so the Facebook link is still there.
        assertEquals("fb@mail.vn", account.getString("facebook"));
    }
}

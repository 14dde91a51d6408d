/*
 * Robolectric tests of the password reset flow in AuthenActivity against the account server. Each
 * test opens the login screen, taps forgot password and looks a username up. It then follows
 * either the SMS path of a local account or the missed-call path of a foreign one, ending with a
 * reset and a fresh login. The view helpers here work by id and wait with until, shared with
 * IdPasswordTest.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.refusingMissedCalls;
import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotTest {

    /**
     * The phone given to local accounts; the server's SMS codes are keyed by it.
     */
    private static final String PHONE = "0912345678";
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // Started before each test; every test adds its own accounts.
        server = AccountServer.start();
    }

    private static Fragment shown(Activity activity) {
        // Idles the main looper first, so pending fragment transactions have run before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AuthenActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the login, taps "forgot password" and looks the username up. */
    private static Activity lookUp(String username) throws InterruptedException {
        // The intent names AuthenActivity explicitly and carries no extras.
        Activity activity = Robolectric.buildActivity(AuthenActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthenActivity.class)).setup().get();
        activity.findViewById(R.id.btn_forgot_password).performClick();
        // After idling, the forgot button must have replaced the login screen with
        // ForgotPwFragment.
        assertTrue(shown(activity) instanceof ForgotPwFragment);
        type(activity, R.id.edt_username, username);
        activity.findViewById(R.id.btn_next).performClick();
        return activity;
    }

    /** Opens the SMS screen of a local account and has the SMS app send the shown syntax; answers the code texted back. */
    private String smsCode(Activity activity) throws InterruptedException {
        // The local path opens ForgotPasswordFragment once the lookup answers, which until waits
        // for.
        until(() -> shown(activity) instanceof ForgotPasswordFragment);
        activity.findViewById(R.id.btn_sms_right).performClick();
        // The tap starts an SMS intent rather than sending anything. Its URI holds the destination
        // number and sms_body holds the text.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The server gets the sender phone, the destination number and the body, and returns the
        // code it now expects.
        return server.receiveSms(PHONE, sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body"));
    }

    /**
     * Fills both password fields and the code, then taps reset; validation runs on that tap.
     */
    private static void reset(Activity activity, String password, String confirm, String code) {
        type(activity, R.id.edt_new_password, password);
        type(activity, R.id.edt_confirm_password, confirm);
        type(activity, R.id.edt_otp, code);
        activity.findViewById(R.id.btn_forgot_pw).performClick();
    }

    /** Taps OK on the success dialog and logs in with the new password on the login screen it opens. */
    private static void logInAgain(Activity activity, String username, String password) throws InterruptedException {
        // Waits until any dialog exists; the next lines check that it is the success message.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chúc mừng bạn lấy lại mật khẩu thành công", shadowOf(dialog).getMessage().toString());
        // OK on that dialog must bring back the login screen in the same activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(activity) instanceof LoginFragment);
        type(activity, R.id.edt_username, username);
        type(activity, R.id.edt_password, password);
        activity.findViewById(R.id.btn_login).performClick();
        // A successful login finishes AuthenActivity, which is what until waits for here.
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /**
     * Collects the text under each ForegroundColorSpan in getSpans order, to show which words are
     * coloured.
     */
    private static List<String> coloured(Activity activity, int id) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        List<String> parts = new ArrayList<String>();
        for (Object span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return parts;
    }

    @Test
    public void aLocalAccountTextsForItsCodeAndLogsInWithTheNewPassword() throws Exception {
        // addAccount returns the account JSON, so the phone can be put on it directly.
        server.addAccount("player1", "secret1").put("mobile", PHONE);
        Activity activity = lookUp("player1");
        String code = smsCode(activity);
        Spanned note = (Spanned) ((TextView) activity.findViewById(R.id.tv_note)).getText();
        // Takes the note from the start of its first bold span to the end of the text, which must
        // be the SMS syntax and number.
        assertEquals("MID OTP player1 gửi 8030", note.subSequence(note.getSpanStart(note.getSpans(0, note.length(), StyleSpan.class)[0]), note.length()).toString());
        assertEquals("[player1, tổng đài 8030]", coloured(activity, R.id.tv_note1).toString());
        // The second note and the left SMS button must each colour exactly these pieces.
        assertEquals("[MID OTP player1, 8030]", coloured(activity, R.id.btn_sms_left).toString());

        reset(activity, "newpass1", "newpass1", code);
        logInAgain(activity, "player1", "newpass1");
        // The stored password changes only because the code was accepted.
        assertEquals("newpass1", server.accounts.get("player1").getString("password"));
    }

    @Test
    public void aForeignAccountTypesTheMissedCallersDigitsAndLogsInWithTheNewPassword() throws Exception {
        // With is_foreigner set, the lookup goes down the missed-call path instead of SMS.
        server.addAccount("player2", "secret2").put("mobile", "+6591234567").put("is_foreigner", true);
        Activity activity = lookUp("player2");
        // Waits until the server has recorded a missed call to this number.
        until(() -> server.missedCalls.containsKey("+6591234567"));
        assertTrue(shown(activity) instanceof ForgotPwForeignerFragment);
        // The code to type is the last four digits of the number that called.
        String caller = server.missedCalls.get("+6591234567").getString("caller");
        // Waits until the recall button is disabled before resetting.
        until(() -> !activity.findViewById(R.id.btn_recall).isEnabled());
        reset(activity, "newpass2", "newpass2", caller.substring(caller.length() - 4));
        logInAgain(activity, "player2", "newpass2");
    }

    @Test
    public void aResetWithoutAMissedCallLeavesNoLoadingDialog() throws Throwable {
        // Inside this block the call request fails, as the toast checked below confirms.
        refusingMissedCalls(server, () -> {
            server.addAccount("player2", "secret2").put("mobile", "+6591234567").put("is_foreigner", true);
            Activity activity = lookUp("player2");
            until(() -> "Không gọi được".equals(ShadowToast.getTextOfLatestToast()));
            reset(activity, "newpass2", "newpass2", "1234");
            // A reset sent when no call was made must not leave the progress dialog showing.
            assertFalse(((BaseFragment) shown(activity)).progressDialog.isShowing());
        });
    }

    @Test
    public void anUnknownUsernameOrOneWithoutAPhoneStaysWithAToast() throws Exception {
        // An unknown username must answer with a toast and stay on the lookup screen.
        Activity activity = lookUp("nobody");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tài khoản không tồn tại. Vui lòng kiểm tra lại !", ShadowToast.getTextOfLatestToast());

        server.addAccount("nophone", "secret3");
        // The same screen is reused: a new name is typed and Next is tapped again.
        type(activity, R.id.edt_username, "nophone");
        activity.findViewById(R.id.btn_next).performClick();
        // Waits for this exact text, because the first lookup's toast stays the latest until the
        // second lookup answers.
        until(() -> "Tài khoản chưa liên kết số điện thoại !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tài khoản chưa liên kết số điện thoại !", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof ForgotPwFragment);
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndKeepsThePassword() throws Exception {
        server.addAccount("player1", "secret1").put("mobile", PHONE);
        Activity activity = lookUp("player1");
        String code = smsCode(activity);
        // Picks a six-digit code that is sure to differ from the real one.
        reset(activity, "newpass1", "newpass1", code.equals("000000") ? "111111" : "000000");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mã xác thực không đúng", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the stored password unchanged.
        assertEquals("secret1", server.accounts.get("player1").getString("password"));
    }

    @Test
    public void aMismatchOrAShortPasswordIsRefusedBeforeAnyRequest() throws Exception {
        JSONObject account = server.addAccount("player1", "secret1").put("mobile", PHONE);
        Activity activity = lookUp("player1");
        String code = smsCode(activity);
        // A mismatched confirmation must put the validator_password_match error on the confirm
        // field.
        reset(activity, "newpass1", "newpass9", code);
        EditText confirm = activity.findViewById(R.id.edt_confirm_password);
        assertEquals(activity.getString(R.string.validator_password_match), String.valueOf(confirm.getError()));
        // The five-letter password must get the validator_string_length error on the password
        // field.
        reset(activity, "short", "short", code);
        EditText password = activity.findViewById(R.id.edt_new_password);
        assertEquals(activity.getString(R.string.validator_string_length), String.valueOf(password.getError()));
        // Neither refusal opened the progress dialog, because validation stops before any request.
        assertFalse(((BaseFragment) shown(activity)).progressDialog.isShowing());
        // The server still holds the same code and the old password, so no reset request reached
        // it.
        assertEquals(code, server.smsCodes.get(PHONE));
        assertEquals("secret1", account.getString("password"));
    }
}

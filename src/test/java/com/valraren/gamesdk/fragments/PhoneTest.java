/*
 * Robolectric tests drive AddPhoneActivity and UpdatePhoneActivity against the in-process
 * AccountServer. logIn saves a session for player1, and start opens a screen with one extra. A
 * number is verified by one of two paths: for a Vietnamese number, the code is sent by SMS and
 * read from the server's smsCodes or receiveSms; for a "+" number, the code comes by missed call
 * and is the caller's last four digits. confirm dismisses the success dialog. Results are read
 * from the account JSON's mobile and is_foreigner fields.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.refusingMissedCalls;
import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.valraren.gamesdk.AddPhoneActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UpdatePhoneActivity;
import com.valraren.gamesdk.common.SdkConstants;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private static final String USER = "com.valraren.gamesdk.user";
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private JSONObject account;
    /**
     * Kept so the login-mode test can compare the access token reported back with the one saved
     * here.
     */
    private ScoinSession session;

    /**
     * An EventBus subscriber whose public onEvent method counts each AccountChangedEvent posted
     * while it is registered.
     */
    public static class Changes {
        int count;

        public void onEvent(AccountChangedEvent event) {
            count++;
        }
    }

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        account = server.addAccount("player1", "secret1");
        session = ScoinSession.fromJson(AccountServer.ok(server.newSession(account)));
        new SessionStore(app).saveSession(session);
    }

    private FragmentActivity start(Class<? extends FragmentActivity> type, String key, Serializable value) {
        // The single extra is either the update type or the user info, depending on which screen
        // is opened.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra(key, value)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the success dialog and taps OK. */
    private static void confirm(Activity activity) throws InterruptedException {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chúc mừng bạn đã cập nhật thông tin thành công", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Types the phone and waits for the missed call's answer, which locks the recall button. */
    private String missedCallCode(Activity activity, String phone, int continueButton) throws Exception {
        type(activity, R.id.edt_phone, phone);
        activity.findViewById(continueButton).performClick();
        until(() -> activity.findViewById(R.id.btn_recall) != null && !activity.findViewById(R.id.btn_recall).isEnabled());
        // The server records each missed call by phone. The code is the caller number's last four
        // characters, e.g. a caller ending in 5566 gives "5566".
        String caller = server.missedCalls.get(phone).getString("caller");
        return caller.substring(caller.length() - 4);
    }

    /** Types a Vietnamese phone and waits for the screen of the SMS code. */
    private void askSmsCode(Activity activity, String phone, int continueButton) throws InterruptedException {
        type(activity, R.id.edt_phone, phone);
        activity.findViewById(continueButton).performClick();
        // findViewById returns null until the code screen with edt_otp is attached, so its
        // appearance marks the request as answered.
        until(() -> activity.findViewById(R.id.edt_otp) != null);
    }

    @Test
    public void addAVietnamesePhoneWithTheCodeItsSmsGetsButNotWhileLocked() throws Exception {
        // A locked account lets the code be requested but refuses the update itself.
        account.put("is_locked", true);
        FragmentActivity activity = start(AddPhoneActivity.class, SdkConstants.UPDATE_TYPE, SessionType.PROFILE);
        askSmsCode(activity, "0987654321", R.id.btn_next);
        // This button starts the SMS app. The recipient is the scheme-specific part of the
        // intent's data; with the phone and body, the server turns it into the code typed below.
        activity.findViewById(R.id.btn_sms_right).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        type(activity, R.id.edt_otp, server.receiveSms("0987654321", sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body")));
        activity.findViewById(R.id.btn_update).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's lock message is shown, and no mobile is stored.
        assertEquals("Tài khoản đang khóa cập nhật thông tin", ShadowToast.getTextOfLatestToast());
        assertFalse(account.has("mobile"));

        account.put("is_locked", false);
        // After unlocking, the same code and button succeed without asking for a new code.
        activity.findViewById(R.id.btn_update).performClick();
        confirm(activity);
        assertEquals("0987654321", account.getString("mobile"));
        // A Vietnamese number is stored with is_foreigner false.
        assertFalse(account.getBoolean("is_foreigner"));
    }

    @Test
    public void addAForeignPhoneWithTheMissedCall() throws Exception {
        FragmentActivity activity = start(AddPhoneActivity.class, SdkConstants.UPDATE_TYPE, SessionType.PROFILE);
        type(activity, R.id.edt_otp, missedCallCode(activity, "+4915112345678", R.id.btn_next));
        activity.findViewById(R.id.btn_update).performClick();
        confirm(activity);
        assertEquals("+4915112345678", account.getString("mobile"));
        // A number verified by missed call is stored with is_foreigner true.
        assertTrue(account.getBoolean("is_foreigner"));
    }

    @Test
    public void changeToAVietnamesePhoneOnOneConfirmScreen() throws Exception {
        // The current mobile and ID number are set on the server, so the confirm screen's checks
        // against them can pass.
        account.put("mobile", "0912345678").put("id_number", "B1234567");
        FragmentActivity activity = start(UpdatePhoneActivity.class, USER, UserInfo.fromJson(AccountServer.ok(account)));
        type(activity, R.id.edt_phone, "0987654321");
        View next = activity.findViewById(R.id.btn_continue);
        next.performClick();
        until(() -> activity.findViewById(R.id.edt_otp) != null);
        next.performClick(); // a second tap, answered once the confirm screen is up
        // The second tap must not push a second confirm screen: once the dialog is gone, the back
        // stack holds exactly one entry.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        type(activity, R.id.edt_current_phone, "0912345678");
        type(activity, R.id.edt_id, "B1234567");
        // The code is read straight from the server's record for the new number.
        type(activity, R.id.edt_otp, server.smsCodes.get("0987654321"));
        Changes changes = new Changes();
        // The subscriber is registered only around the update, so the count of 1 means exactly one
        // AccountChangedEvent was posted for it.
        EventBus.getDefault().register(changes);
        try {
            activity.findViewById(R.id.btn_update).performClick();
            confirm(activity);
        } finally {
            EventBus.getDefault().unregister(changes);
        }
        assertEquals(1, changes.count);
        assertEquals("0987654321", account.getString("mobile"));
    }

    @Test
    public void changeToAForeignPhoneWithTheMissedCall() throws Exception {
        account.put("mobile", "0912345678");
        FragmentActivity activity = start(UpdatePhoneActivity.class, USER, UserInfo.fromJson(AccountServer.ok(account)));
        String code = missedCallCode(activity, "+4915112345678", R.id.btn_continue);
        // The ID field is hidden on this path, so only the current phone and the code are typed.
        assertEquals(View.GONE, activity.findViewById(R.id.edt_id).getVisibility());
        type(activity, R.id.edt_current_phone, "0912345678");
        type(activity, R.id.edt_otp, code);
        activity.findViewById(R.id.btn_update).performClick();
        confirm(activity);
        assertEquals("+4915112345678", account.getString("mobile"));
        assertTrue(account.getBoolean("is_foreigner"));
    }

    @Test
    public void aRefusedMissedCallLeavesRecallUsableAndSendsNoCode() throws Throwable {
        account.put("mobile", "0912345678");
        // refusingMissedCalls runs the block while the server refuses missed-call requests, and
        // both screens are tried under it.
        refusingMissedCalls(server, () -> {
            FragmentActivity[] screens = {start(AddPhoneActivity.class, SdkConstants.UPDATE_TYPE, SessionType.PROFILE),
                    start(UpdatePhoneActivity.class, USER, UserInfo.fromJson(AccountServer.ok(account)))};
            for (int i = 0; i < 2; i++) {
                FragmentActivity activity = screens[i];
                // Toasts are counted from a baseline, because one screen's toasts are still there
                // when the next screen runs.
                int toasts = ShadowToast.shownToastCount();
                type(activity, R.id.edt_phone, "+4915112345678");
                activity.findViewById(i == 0 ? R.id.btn_next : R.id.btn_continue).performClick();
                // One toast reports the refused call from continue, and a second reports the
                // refused recall.
                until(() -> ShadowToast.shownToastCount() == toasts + 1);
                activity.findViewById(R.id.btn_recall).performClick();
                until(() -> ShadowToast.shownToastCount() == toasts + 2);
                // After a refusal the recall button stays enabled so the player can try again.
                assertTrue(activity.findViewById(R.id.btn_recall).isEnabled());
            }
            type(screens[0], R.id.edt_otp, "1234");
            screens[0].findViewById(R.id.btn_update).performClick();
            // With no code sent, tapping update on the first screen must leave no dialog showing.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        });
    }

    @Test
    public void aNumberThePhoneRuleRefusesAsksNothing() {
        FragmentActivity activity = start(AddPhoneActivity.class, SdkConstants.UPDATE_TYPE, SessionType.PROFILE);
        // "12ab567" contains letters, so the phone rule rejects it before any request.
        type(activity, R.id.edt_phone, "12ab567");
        activity.findViewById(R.id.btn_next).performClick();
        // Idling runs any posted work, so the empty server records below prove nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.validator_phone), ((EditText) activity.findViewById(R.id.edt_phone)).getError().toString());
        assertTrue(server.smsCodes.isEmpty() && server.missedCalls.isEmpty());
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() throws Exception {
        FragmentActivity activity = start(AddPhoneActivity.class, SdkConstants.UPDATE_TYPE, SessionType.PROFILE);
        askSmsCode(activity, "0987654321", R.id.btn_next);
        // "abc" never matches, so the server's own refusal text is shown and no mobile is stored.
        type(activity, R.id.edt_otp, "abc");
        activity.findViewById(R.id.btn_update).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mã xác thực không đúng", ShadowToast.getTextOfLatestToast());
        assertFalse(account.has("mobile"));
    }

    @Test
    public void duringALoginLeavingClosingTheCodeScreenOrATakenNumberReportsTheLogin() throws Exception {
        // player2 already owns 0912345678, which makes that number taken for player1.
        server.addAccount("player2", "secret2").put("mobile", "0912345678");
        List<Intent> logins = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logins.add(intent);
            }
        };
        // Each of the three exits below must broadcast this action once; the count grows to 1, 2
        // and 3.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.scoin.login.success"));
        try {
            // LOGIN mode plus the saved session under the user key make each screen report a login
            // on exit; the same intent builds all three screens.
            Intent intent = new Intent(app, AddPhoneActivity.class).putExtra(SdkConstants.UPDATE_TYPE, SessionType.LOGIN).putExtra(USER, session);
            FragmentActivity leaving = Robolectric.buildActivity(AddPhoneActivity.class, intent).setup().get();
            leaving.findViewById(R.id.btn_back).performClick();
            until(() -> logins.size() == 1);
            assertTrue(leaving.isFinishing());

            FragmentActivity taken = Robolectric.buildActivity(AddPhoneActivity.class, intent).setup().get();
            // A taken number ends the login flow instead of asking for a code.
            type(taken, R.id.edt_phone, "0912345678");
            taken.findViewById(R.id.btn_next).performClick();
            until(() -> logins.size() == 2);
            assertTrue(taken.isFinishing());

            FragmentActivity closing = Robolectric.buildActivity(AddPhoneActivity.class, intent).setup().get();
            askSmsCode(closing, "0987654321", R.id.btn_next);
            // Closing from the code screen also reports the login.
            closing.findViewById(R.id.btn_close).performClick();
            until(() -> logins.size() == 3);
            assertTrue(closing.isFinishing());
        } finally {
            // The receiver is unregistered even on failure, so it cannot collect broadcasts from
            // later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (Intent login : logins) {
            ScoinSession reported = login.getParcelableExtra(USER);
            assertNotNull(reported);
            // Every report carries the session that was passed in, identified by its access token.
            assertEquals(session.accessToken, reported.accessToken);
        }
    }
}

/*
 * Robolectric tests for locking and unlocking account updates on AdvanceSecurityActivity, run
 * against the AccountServer stub. Before each test an account with PHONE is saved as the session.
 * open builds the entry screen from that account and taps through to the lock fragment, which asks
 * the server for a code. A local account gets its code by SMS and a foreign one by missed call,
 * where the caller's last four digits are the code. The tests read codes from the server's maps,
 * type them with fill and check the account's is_locked.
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.valraren.gamesdk.AdvanceSecurityActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UpdatePassActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * The account's mobile, and the key the tests look up in server.smsCodes and
     * server.missedCalls.
     */
    static final String PHONE = "0912345678";
    static final int[] OTP = {R.id.edt_otp};
    AccountServer server;
    JSONObject account;

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        account = server.addAccount("player1", "secret1").put("mobile", PHONE);
        new SessionStore(RuntimeEnvironment.getApplication()).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** Opens the entry screen with the account as the user-info screen hands it on, and taps on to the lock screen. */
    FragmentActivity open() throws Exception {
        // UserInfo is rebuilt from account on every call, so changes made to account before open,
        // such as is_foreigner or a removed mobile, reach the screen.
        UserInfo user = UserInfo.fromJson(AccountServer.ok(account));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceSecurityActivity.class)
                .putExtra("is_foreigner", user.isForeigner).putExtra("com.valraren.gamesdk.user", user);
        FragmentActivity activity = Robolectric.buildActivity(AdvanceSecurityActivity.class, intent).setup().get();
        // Tapping btn_update moves on to the lock fragment, and idling commits it to the container
        // before the caller looks.
        activity.findViewById(R.id.btn_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The code of the last missed call: the caller's last four digits. */
    String callCode() {
        String caller = server.missedCalls.get(PHONE).optString("caller");
        // The caller must have at least four characters; otherwise substring gets a negative start
        // and throws.
        return caller.substring(caller.length() - 4);
    }

    @Test
    public void lockAndUnlockALocalAccount() throws Exception {
        // The loop runs twice on the same account: the first pass locks it and the second unlocks
        // it, and the word in the dialog follows.
        for (String done : new String[] {"khóa", "mở khóa"}) {
            FragmentActivity activity = open();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocalLockFragment);
            // The SMS code only exists once the fragment's request has reached the server, so the
            // test waits for it.
            until(() -> server.smsCodes.containsKey(PHONE));
            fill(activity, R.id.btn_update, OTP, server.smsCodes.get(PHONE));
            confirm("Chúc mừng bạn đã " + done + " cập nhật thông tin thành công");
            assertEquals(done.equals("khóa"), account.getBoolean("is_locked"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void lockAfterARecallAndUnlockAForeignAccount() throws Exception {
        account.put("is_foreigner", true);
        Activity activity = open();
        Button recall = activity.findViewById(R.id.btn_recall);
        // After the missed call the recall button is disabled and counts down. 120 s of looper
        // time must run the countdown out, so the countdown can be no longer than that.
        until(() -> recall.getText().toString().startsWith("Chưa có cuộc gọi nhỡ, thử lại sau "));
        assertFalse(recall.isEnabled());
        String firstKeymatch = server.missedCalls.get(PHONE).getString("keymatch");
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
        assertTrue(recall.isEnabled() && recall.getText().toString().equals("Nhận lại cuộc gọi nhỡ"));
        recall.performClick();
        until(() -> recall.getText().toString().startsWith("Chưa có"));
        // Each recall makes a new missed call on the server, so its keymatch differs from the
        // first one.
        assertFalse(firstKeymatch.equals(server.missedCalls.get(PHONE).getString("keymatch")));
        fill(activity, R.id.btn_update, OTP, callCode());
        confirm("Chúc mừng bạn đã khóa cập nhật thông tin thành công");
        assertTrue(account.getBoolean("is_locked"));

        Activity again = open();
        // The unlock goes through the same missed-call path. A disabled recall button shows that
        // the new call was requested.
        until(() -> server.missedCalls.containsKey(PHONE) && !again.findViewById(R.id.btn_recall).isEnabled());
        fill(again, R.id.btn_update, OTP, callCode());
        confirm("Chúc mừng bạn đã mở khóa cập nhật thông tin thành công");
        assertFalse(account.getBoolean("is_locked"));
    }

    @Test
    public void aRefusedMissedCallLeavesRecallUsable() throws Throwable {
        account.put("is_foreigner", true);
        // While every missed call is refused, both the first call and a recall show the server's
        // message as a toast, and the button stays enabled for another try.
        refusingMissedCalls(server, () -> {
            Activity activity = open();
            assertEquals("Không gọi được", toast(1));
            activity.findViewById(R.id.btn_recall).performClick();
            assertEquals("Không gọi được", toast(2));
            assertTrue(activity.findViewById(R.id.btn_recall).isEnabled());
        });
    }

    @Test
    public void aWrongCodeGetsTheServersMessage() throws Exception {
        Activity activity = open();
        until(() -> server.smsCodes.containsKey(PHONE));
        // "12" is not the code the server sent, so its error message shows as a toast and the
        // account stays unlocked; optBoolean reads a missing is_locked as false.
        fill(activity, R.id.btn_update, OTP, "12");
        assertEquals("Mã xác thực không đúng", toast(1));
        assertFalse(account.optBoolean("is_locked"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aUserWithoutAPhoneClosesTheScreen() throws Exception {
        account.remove("mobile");
        // Toasts count over the whole test, so the foreign pass, which runs second, expects toast
        // 2. Each pass shows one toast and closes the screen.
        for (boolean foreigner : new boolean[] {false, true}) {
            account.put("is_foreigner", foreigner);
            Activity activity = open();
            assertEquals("Có lỗi xảy ra. Vui lòng thử lại", toast(foreigner ? 2 : 1));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aLockedAccountRefusesTheChanges() throws Exception {
        account.put("is_locked", true);
        // UpdatePassActivity is opened directly. With is_locked set on the server, the change is
        // refused with a toast and the stored password stays the same.
        Activity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
        fill(activity, R.id.btn_complete, IdPasswordTest.PASSWORDS, "secret1", "newpass2", "newpass2");
        assertEquals("Tài khoản đang khóa cập nhật thông tin", toast(1));
        assertEquals("secret1", account.getString("password"));
    }
}

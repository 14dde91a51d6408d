/*
 * Robolectric tests for adding or changing the ID number and changing the password, run against
 * the AccountServer stub. The file also holds static helpers that the other screen tests reuse.
 * logIn runs before each test and saves a session for an account with a phone, email, linked
 * account and ID, so the screens open logged in. Tests type into fields with fill and then wait on
 * the outcome through until, using confirm for the success dialog and toast for error toasts.
 * Afterwards the server's account object is read to see what was stored.
 */
package com.valraren.gamesdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valraren.gamesdk.AddIDActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UpdatePassActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class IdPasswordTest {

    AccountServer server;
    JSONObject account;
    SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        // The returned JSONObject is the server's own record. Tests read it after a change to see
        // what the server stored, and editing it before a screen opens changes what the server
        // answers.
        account = server.addAccount("player1", "secret1").put("mobile", "0912345678")
                .put("email", "a@mail.vn").put("facebook", "fb@mail.vn").put("id_number", "123456789");
        session.saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** Runs the main looper until done holds or five seconds are gone. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each of up to 100 rounds first sleeps 50 ms of real time, letting network threads and
        // the stub server move on. It then advances the main looper by 50 ms so posted callbacks
        // run. After the last round it returns without failing, leaving the caller's assertion to
        // report a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Takes the steps while the server refuses every missed call with "Không gọi được", then puts its answer back. */
    static void refusingMissedCalls(AccountServer server, ThrowingRunnable steps) throws Throwable {
        // Map.put hands back the endpoint it replaces, and finally puts it back even when the
        // steps throw, so the refusal cannot leak past the steps.
        AccountServer.Endpoint call = server.endpoints.put("requestMissedCall", params -> AccountServer.fail(1, "Không gọi được"));
        try {
            steps.run();
        } finally {
            server.endpoints.put("requestMissedCall", call);
        }
    }

    /** Types the texts into the fields of the ids, in order, and taps the button. */
    static void fill(Activity activity, int button, int[] ids, String... texts) {
        // ids and texts pair by index, so texts needs at least as many entries as ids; any extra
        // texts are ignored.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
        }
        activity.findViewById(button).performClick();
    }

    /** Waits for the message dialog, checks its text and taps OK. */
    static void confirm(String message) throws Exception {
        // Waits for a dialog that is showing, not merely one made earlier in the test.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK runs what the click posted, such as finishing the activity, before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for toast number n and answers its text. */
    static String toast(int n) throws Exception {
        // ShadowToast counts every toast of the test, so n is cumulative: the second error in a
        // test is toast(2). If more than n toasts came, the latest text is returned.
        until(() -> ShadowToast.shownToastCount() >= n);
        return ShadowToast.getTextOfLatestToast();
    }

    Activity openId(boolean update) {
        // is_update_id picks the screen's mode. ADD and UPDATE below list the fields of each mode
        // in the order fill types into them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddIDActivity.class).putExtra("is_update_id", update);
        return Robolectric.buildActivity(AddIDActivity.class, intent).setup().get();
    }

    static final int[] ADD = {R.id.edt_id, R.id.edt_phone, R.id.edt_connected_email};
    static final int[] UPDATE = {R.id.edt_new_id, R.id.edt_current_id, R.id.edt_phone, R.id.edt_connected_email};
    static final int[] PASSWORDS = {R.id.edt_old_password, R.id.edt_new_password, R.id.edt_confirm_password};

    @Test
    public void addAnId() throws Exception {
        // With id_number removed, the add mode starts from an account that has no ID.
        account.remove("id_number");
        Activity activity = openId(false);
        fill(activity, R.id.btn_complete, ADD, "B1234567", "0912345678", "a@mail.vn");
        confirm("Chúc mừng bạn đã cập nhật thông tin thành công !");
        assertEquals("B1234567", account.getString("id_number"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeTheIdAfterTheNoteNamesTheEmails() throws Exception {
        session.setEmail("a@mail.vn");
        session.setLinkedAccount("fb@mail.vn");
        Activity activity = openId(true);
        // The note lists the linked account before the email, joined by " ,".
        assertEquals("Gợi ý: Bạn vui lòng nhập một trong những email sau: fb@mail.vn ,a@mail.vn",
                ((TextView) activity.findViewById(R.id.note3)).getText().toString());
        // There are three tries. A wrong current ID comes first, then a right ID with an email the
        // account does not have; each gives a toast and leaves the stored ID alone. The right pair
        // comes last and is stored.
        fill(activity, R.id.btn_complete, UPDATE, "C7654321", "111111111", "0912345678", "fb@mail.vn");
        assertEquals("Số CMND/Hộ chiếu hiện tại không đúng", toast(1));
        fill(activity, R.id.btn_complete, UPDATE, "C7654321", "123456789", "0912345678", "b@mail.vn");
        assertEquals("Email không đúng với tài khoản", toast(2));
        assertEquals("123456789", account.getString("id_number"));
        fill(activity, R.id.btn_complete, UPDATE, "C7654321", "123456789", "0912345678", "fb@mail.vn");
        confirm("Chúc mừng bạn đã cập nhật thông tin thành công !");
        assertEquals("C7654321", account.getString("id_number"));
    }

    @Test
    public void changeThePasswordAndLogInWithIt() throws Exception {
        // The old token is kept to show that, after the change, the screen saved a new session
        // that the server knows.
        String oldToken = session.getAccessToken();
        Activity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
        fill(activity, R.id.btn_complete, PASSWORDS, "secret1", "newpass2", "newpass2");
        confirm("Chúc mừng bạn đã cập nhật mật khẩu thành công ");
        assertEquals("newpass2", account.getString("password"));
        // Finishing may come later than the OK tap, so the test waits for it before asserting.
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(!session.getAccessToken().equals(oldToken) && server.sessions.containsKey(session.getAccessToken()));
    }

    @Test
    public void aMismatchedConfirmationIsRefusedBeforeAnyRequest() {
        Activity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
        fill(activity, R.id.btn_complete, PASSWORDS, "secret1", "newpass2", "newpass3");
        // The error sits on the confirmation field, and no dialog at all was made, which shows no
        // request went out.
        assertEquals(activity.getString(R.string.validator_password_match),
                ((EditText) activity.findViewById(R.id.edt_confirm_password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theIdRuleRefusesAnIdBeforeAnyRequest() {
        Activity activity = openId(false);
        // This ID text is refused by the ID rule on edt_id, again before any dialog is made.
        fill(activity, R.id.btn_complete, ADD, "1234-567", "0912345678", "a@mail.vn");
        assertEquals(activity.getString(R.string.validator_id_number),
                ((EditText) activity.findViewById(R.id.edt_id)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

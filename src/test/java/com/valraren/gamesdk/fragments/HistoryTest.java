/*
 * Robolectric tests for the transaction and device history screens, run against the AccountServer
 * stub. Each test seeds an account on the server and saves a session for it with logIn. It then
 * opens a screen with open, which waits through runAndWait until the screen's requests have
 * finished. Finally it reads the list back as text through rows and texts. The helpers are static
 * so other tests can reuse them, and until comes from IdPasswordTest.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpExchange;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.DeviceHistoryActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.TransactionHistoryActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.utils.RequestQueueHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Runs the action, then idles the main looper until that many requests have finished (5 s at most). */
    static void runAndWait(int requests, Runnable action) throws InterruptedException {
        RequestQueueHolder.init(RuntimeEnvironment.getApplication());
        // The listener is attached before the action runs, so a request that finishes during the
        // activity's setup is still counted.
        AtomicInteger finished = new AtomicInteger();
        RequestQueue.RequestFinishedListener<Object> listener = request -> finished.incrementAndGet();
        RequestQueueHolder.getRequestQueue().addRequestFinishedListener(listener);
        action.run();
        // until returns quietly after about five seconds even if the count is short. A request
        // that never finishes therefore shows up as a failed assertion in the caller, not as an
        // exception here.
        until(() -> finished.get() >= requests);
        // The extra 200 ms of looper time lets callbacks that were posted after the last request
        // finished run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // Removing the listener keeps listeners from piling up on the shared queue across calls.
        RequestQueueHolder.getRequestQueue().removeRequestFinishedListener(listener);
    }

    /**
     * The activity is built through setup(), which takes it to the resumed state, inside
     * runAndWait. requests is therefore the number of requests the screen sends while opening. The
     * one-element array carries the activity out of the lambda, which cannot assign a local.
     */
    static Activity open(Class<? extends Activity> type, int requests) throws InterruptedException {
        Activity[] activity = new Activity[1];
        runAndWait(requests, () -> activity[0] = Robolectric.buildActivity(type).setup().get());
        return activity[0];
    }

    static void logIn(AccountServer server, JSONObject account) throws Exception {
        // Makes a session on the server for the account and saves it on the device, so screens
        // open as that user without going through a login screen.
        new SessionStore(RuntimeEnvironment.getApplication()).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** The texts of each row the list shows, a row's texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // substring(3) drops the leading " | " that texts puts before the first text. A row
            // with no visible text makes texts return an empty string, and substring then throws.
            rows.add(texts(list.getChildAt(i)).substring(3));
        }
        return rows;
    }

    private static String texts(View view) {
        // Walks the view depth first, a parent before its children in index order. Only a visible
        // TextView adds its text, while a ViewGroup's children are walked whatever its own
        // visibility. A row holding a name view and a time view gives " | name | time".
        String texts = view instanceof TextView && view.getVisibility() == View.VISIBLE ? " | " + ((TextView) view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void theTransactionsShowWithTheirTimeAndAmount() throws Exception {
        AccountServer server = AccountServer.start();
        // The month argument of GregorianCalendar is zero-based, so 4 shows as 05 in the row.
        // Amounts are shown with dots grouping thousands: 10000 as 10.000 and 2500000 as
        // 2.500.000.
        JSONObject account = server.addAccount("player1", "secret1").put("transactions", new JSONArray()
                .put(new JSONObject().put("name", "Nạp thẻ").put("time", new GregorianCalendar(2024, 4, 1, 9, 5).getTimeInMillis()).put("amount", 10000))
                .put(new JSONObject().put("name", "Mua vật phẩm").put("time", new GregorianCalendar(2024, 11, 31, 23, 59).getTimeInMillis()).put("amount", 2500000)));
        logIn(server, account);
        Activity activity = open(TransactionHistoryActivity.class, 1);
        assertEquals("[Nạp thẻ | 01/05/2024 09:05 | 10.000, Mua vật phẩm | 31/12/2024 23:59 | 2.500.000]",
                rows(activity.findViewById(R.id.lv_transaction)).toString());
        // With rows present, the empty label stays hidden and the last dialog shown is closed once
        // the request is done.
        assertFalse(activity.findViewById(R.id.txt_empty).isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDevicesThatLoggedInToTheAccountShow() throws Exception {
        AccountServer server = AccountServer.start();
        server.addAccount("player1", "secret1");
        String deviceId = new SessionStore(RuntimeEnvironment.getApplication()).getDeviceId();
        // Both logins go straight to the login endpoint. One comes from a device id other than
        // this one and one from this device's own id from SessionStore, so the account has two
        // devices in login order.
        server.endpoints.get("login").answer(new JSONObject("{username:player1,password:secret1,device_id:tablet,device_name:'Máy tính bảng'}"));
        server.endpoints.get("login").answer(new JSONObject("{username:player1,password:secret1,device_name:'Điện thoại'}").put("device_id", deviceId));
        List<String> rows = rows(open(DeviceHistoryActivity.class, 1).findViewById(R.id.lv_device));
        assertEquals(2, rows.size());
        // The date and time are only checked by shape, since the test does not set them.
        assertTrue(rows.toString(), rows.get(0).matches("Máy tính bảng \\| \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertTrue(rows.get(1).startsWith("Điện thoại | "));
    }

    @Test
    public void anAccountWithoutAnyShowsTheEmptyText() throws Exception {
        AccountServer server = AccountServer.start();
        logIn(server, server.addAccount("player1", "secret1"));
        TextView empty = open(TransactionHistoryActivity.class, 1).findViewById(R.id.txt_empty);
        // The ternary turns a hidden label into "hidden", so the assertion fails on that word
        // rather than on the label's text.
        assertEquals("Bạn chưa thực hiện giao dịch", empty.isShown() ? empty.getText().toString() : "hidden");
        empty = open(DeviceHistoryActivity.class, 1).findViewById(R.id.txt_empty);
        assertEquals("Chưa có thiết bị nào", empty.isShown() ? empty.getText().toString() : "hidden");
    }

    @Test
    public void aConnectionErrorLeavesTheTransactionsAsTheyWere() throws Exception {
        AccountServer server = AccountServer.start();
        JSONObject account = server.addAccount("player1", "secret1")
                .put("transactions", new JSONArray().put(new JSONObject("{name:'Nạp thẻ',time:1,amount:10000}")));
        // The account holds one transaction and a device with this device's id, so an empty list
        // can only mean nothing was loaded.
        account.put("devices", new JSONArray().put(new JSONObject().put("device_id", new SessionStore(RuntimeEnvironment.getApplication()).getDeviceId())));
        logIn(server, account);
        // Handlers that close the exchange without sending a response make both history requests
        // end in a connection error. They are removed in finally so they do not stay on
        // server.http.
        server.http.createContext("/getTransactionHistory", HttpExchange::close);
        server.http.createContext("/getDeviceHistory", HttpExchange::close);
        try {
            Activity activity = open(TransactionHistoryActivity.class, 1);
            // No rows, no empty label and no open dialog: the transaction screen is left as it was
            // before the request.
            assertEquals(0, ((ListView) activity.findViewById(R.id.lv_transaction)).getChildCount());
            assertFalse(activity.findViewById(R.id.txt_empty).isShown());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The device history shows its empty label on a connection error, as it means to.
            activity = open(DeviceHistoryActivity.class, 1);
            assertEquals(0, ((ListView) activity.findViewById(R.id.lv_device)).getChildCount());
            assertTrue(activity.findViewById(R.id.txt_empty).isShown());
        } finally {
            server.http.removeContext("/getTransactionHistory");
            server.http.removeContext("/getDeviceHistory");
        }
    }

    @Test
    public void anExpiredSessionReopensTheLoginScreen() throws Exception {
        AccountServer server = AccountServer.start();
        logIn(server, server.addAccount("player1", "secret1"));
        // Clearing the server's sessions makes the saved token unknown to it, so the request fails
        // as an expired session and the screen starts AuthenActivity.
        server.sessions.clear();
        Activity activity = open(TransactionHistoryActivity.class, 1);
        assertEquals(AuthenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests drive the notification list screen against the in-process AccountServer. Each
 * test seeds an account with account() and opens the list with HistoryTest.open. It then acts
 * through click or pull, which wrap the gesture so the screen's server round trips finish before
 * the assertions run. Row text comes from HistoryTest.rows. The JSON object account() returns is
 * the one the server answers from and writes to: a click marking a row read shows up in it, and a
 * test that edits it changes what the next request returns.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.HistoryTest.open;
import static com.valraren.gamesdk.fragments.HistoryTest.rows;
import static com.valraren.gamesdk.fragments.HistoryTest.runAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alterio.activity.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.valraren.gamesdk.NotificationListActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.models.QuestModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** An account this device logged in to, with an unread news and a read quest. */
    private static JSONObject account() throws Exception {
        // The single device entry carries this device's id from SessionStore, the id the account's
        // notification requests are checked against; theEmptyAndErrorViews removes "devices" to
        // make the request fail. Notification 1 is an unread NEWS with content, and notification 2
        // is a read QUEST with no content, so the two rows render differently.
        return AccountServer.start().addAccount("player1", "secret1")
                .put("devices", new JSONArray().put(new JSONObject().put("device_id", new SessionStore(RuntimeEnvironment.getApplication()).getDeviceId())))
                .put("notifications", new JSONArray()
                        .put(new JSONObject("{Id:1,Type:NEWS,Title:'Sự kiện mới',Content:'Nhận quà mỗi ngày',GameName:Game,IsRead:false}"))
                        .put(new JSONObject("{Id:2,Type:QUEST,Title:'Nhiệm vụ',GameName:Game,IsRead:true}")));
    }

    private static void click(ListView list, int position) throws InterruptedException {
        // runAndWait's first argument is 1 for row 0, the unread notification whose click writes
        // IsRead back to the server, and 0 for any other row, which is already read here. The
        // position doubles as the item id passed to performItemClick.
        runAndWait(position == 0 ? 1 : 0, () -> list.performItemClick(list.getChildAt(position), position, position));
    }

    /**
     * The loop makes 51 events with one timestamp at x 100: DOWN at y 10, MOVEs every 20 pixels,
     * and UP at y 1010. The result is a long downward drag on the SwipeRefreshLayout that starts
     * its refresh.
     */
    private static void pull(ViewGroup layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        for (int y = 0; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, y == 0 ? MotionEvent.ACTION_DOWN : y < 1000 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y + 10, 0));
        }
        // Robolectric draws no frames: the spinner's animation ends here, as its last frame would end it.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only the non-list children get the call; the ListView holding the rows is left
            // alone.
            if (!(layout.getChildAt(i) instanceof ListView)) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }

    @Test
    public void theListShowsReadAndUnreadNotifications() throws Exception {
        // The unread news row shows its content and the "Mới" marker, while the read quest row has
        // no content and shows its game name.
        account();
        Activity activity = open(NotificationListActivity.class, 2);
        assertEquals("[Sự kiện mới | Nhận quà mỗi ngày | Mới, Nhiệm vụ | Game]", rows(activity.findViewById(R.id.lv_notification)).toString());
        // The loading view must be hidden once the answer has been bound.
        assertFalse(activity.findViewById(R.id.loading).isShown());
    }

    @Test
    public void openingOneMarksItReadAndOpensTheInstalledAppsScreen() throws Exception {
        JSONObject account = account();
        // The game activity is set up first so the SDK's float button is attached to its window,
        // as the next assertion checks; its badge is read after the click.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        View floatButton = ScoinGameSDK.getInstance().getFloatButton();
        assertTrue(floatButton.isShown() && floatButton.getRootView() == game.get().getWindow().getDecorView());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.valraren.scoin";
        // Installing this package is what makes a click open the app's own screens instead of the
        // store dialog tested in withoutTheAppItsStoreLinkIsOffered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

        Activity activity = open(NotificationListActivity.class, 2);
        ListView list = activity.findViewById(R.id.lv_notification);
        click(list, 0);
        // The click wrote IsRead into the server's copy of notification 1, and the news row lost
        // its "Mới" marker.
        assertTrue(account.getJSONArray("notifications").getJSONObject(0).getBoolean("IsRead"));
        assertEquals("[Sự kiện mới | Nhận quà mỗi ngày, Nhiệm vụ | Game]", rows(list).toString());
        assertEquals("1", ScoinGameSDK.getInstance().getFloatButton().getBadgeView().getText().toString());
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valraren.scoin/com.valraren.scoin.NewsActivity", news.getComponent().flattenToString());
        // The started intent carries the clicked notification as a Parcelable, so its id 1 comes
        // back out.
        assertEquals(1, news.<NotificationModel>getParcelableExtra("notification_item").id);

        // The quest row is already read, so no request is awaited; the row still opens the quest
        // screen with the quest model's game name.
        click(list, 1);
        Intent quest = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valraren.scoin/com.valraren.scoin.QuestActivity", quest.getComponent().flattenToString());
        assertEquals("Game", quest.<QuestModel>getParcelableExtra("quest_item").gameName);
        // Destroys the game activity built at the start of this test.
        game.destroy();
    }

    @Test
    public void withoutTheAppItsStoreLinkIsOffered() throws Exception {
        account();
        Activity activity = open(NotificationListActivity.class, 2);
        // With no package installed, tapping the unread news shows a dialog instead of starting an
        // activity.
        click(activity.findViewById(R.id.lv_notification), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Bạn chưa cài app"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click is handled through a posted message, so the main looper is idled before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined in one string so a single assertion checks both: an
        // ACTION_VIEW on the store page for the app's package.
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=com.valraren.scoin", store.getAction() + " " + store.getData());
    }

    @Test
    public void pullingRefreshesTheListAndDropsRowsTheServerNoLongerHas() throws Exception {
        JSONObject account = account();
        Activity activity = open(NotificationListActivity.class, 2);
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_layout);
        // The new notification exists only on the server, so a third row proves the pull fetched
        // the list again.
        account.getJSONArray("notifications").put(new JSONObject("{Id:3,Type:NEWS,Title:'Bảo trì',Content:'Tối nay',IsRead:true}"));
        pull(layout);
        // The empty action just waits for the one request the pull already started.
        runAndWait(1, () -> { });
        assertEquals(3, rows(activity.findViewById(R.id.lv_notification)).size());
        // The spinner must be stopped once the refreshed answer arrives.
        assertFalse(layout.isRefreshing());

        // The server's list is replaced with an empty one, so zero adapter rows after the pull
        // shows earlier rows are dropped, not kept alongside the new answer.
        account.put("notifications", new JSONArray());
        pull(layout);
        runAndWait(1, () -> { });
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_notification)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void theEmptyAndErrorViews() throws Exception {
        // The returned server's http field is used below to install a broken handler.
        AccountServer server = AccountServer.start();
        JSONObject account = account().put("notifications", new JSONArray());
        Activity activity = open(NotificationListActivity.class, 2);
        assertTrue(activity.findViewById(R.id.empty_view).isShown());
        assertFalse(activity.findViewById(R.id.error_view).isShown());

        // Without the device entry the server refuses the request, and the screen shows the error
        // view instead of the empty view.
        account.remove("devices");
        activity = open(NotificationListActivity.class, 2);
        assertTrue(activity.findViewById(R.id.error_view).isShown());
        assertFalse(activity.findViewById(R.id.empty_view).isShown());

        // This handler closes every exchange without writing a response. The screen then gets no
        // usable answer, shows the maintenance toast, and falls back to the empty view rather than
        // the error view.
        server.http.createContext("/getNotifications", HttpExchange::close);
        try {
            activity = open(NotificationListActivity.class, 2);
            assertEquals(activity.getString(R.string.maintain_error_message), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.empty_view).isShown());
            assertFalse(activity.findViewById(R.id.error_view).isShown());
        } finally {
            // The handler is removed even if an assertion fails, so later requests to this server
            // reach the normal endpoint again.
            server.http.removeContext("/getNotifications");
        }
    }
}

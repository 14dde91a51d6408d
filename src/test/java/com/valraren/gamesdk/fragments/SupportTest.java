/*
 * Drives the support screens end to end against the stub account server, with a logged-in player
 * whose account JSON the server reads issues from and writes them back into. logIn creates the
 * account and saves a session before each test. The tests fill in "issues" or leave it unset,
 * build the list, chat or compose activity, and wait with until for replies to land on screen.
 * picture and sentPicture feed a PNG through the image picker and decode what reached the server,
 * so the tests can check how pictures are scaled. closeList destroys any list activity a test
 * built.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valraren.gamesdk.ComposeSupportActivity;
import com.valraren.gamesdk.ListSupportChatActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.SupportListActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * The account JSON the stub server holds; tests add "issues" to it before opening a screen and
     * read it afterwards to see what was sent.
     */
    private JSONObject account;
    /**
     * Only set by tests that open the list, so closeList can skip it when it stays null.
     */
    private ActivityController<SupportListActivity> list;

    @Before
    public void logIn() throws Exception {
        AccountServer server = AccountServer.start();
        // The mobile number is what the chat header shows masked.
        account = server.addAccount("player1", "secret1").put("mobile", "0912345678");
        // Storing a session from the server's login reply makes every screen start already signed
        // in as player1.
        new SessionStore(RuntimeEnvironment.getApplication()).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** The list screen listens on the EventBus until it is destroyed. */
    @After
    public void closeList() {
        // Two tests never open the list, so this stays null for them.
        if (list != null) {
            list.destroy();
        }
    }

    /** A picked picture: a PNG of that size in a file. */
    private static Intent picture(int width, int height) throws Exception {
        // Each call overwrites the same cache file, which is enough because a test only picks one
        // picture at a time.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result carries only the file Uri, as a document picker's result would.
        return new Intent().setData(Uri.fromFile(file));
    }

    private static Bitmap sentPicture(JSONObject message) throws Exception {
        // The server receives pictures as Base64 text in the message's "image" field.
        byte[] bytes = Base64.decode(message.getString("image"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheQuestionsAndOpensOne() throws Exception {
        // Issue 1 has no messages and issue 2 has two: one from the player (sender_type 1) and one
        // reply (sender_type 0).
        account.put("issues", new JSONArray("[{id: 1, type: 'GAME', title: 'Mất vật phẩm', time: '01/02/2026 10:00', messages: []},"
                + "{id: 2, type: 'ACCOUNT', title: 'Không vào được game', time: '02/02/2026 09:00', messages: ["
                + "{sender_type: 1, message: 'Tôi không vào được game', image: '', time: '02/02/2026 09:00'},"
                + "{sender_type: 0, message: 'Bạn hãy cập nhật bản mới', image: '', time: '02/02/2026 09:30'}]}]"));
        list = Robolectric.buildActivity(SupportListActivity.class).setup();
        ListView rows = list.get().findViewById(R.id.lv_support);
        // The rows fill in once the issue list comes back from the server.
        until(() -> rows.getChildCount() == 2);
        assertEquals("Mất vật phẩm", text(rows.getChildAt(0), R.id.tv_issue_title));
        // Row 1 shows the second issue's time, so the rows keep the server's order.
        assertEquals("02/02/2026 09:00", text(rows.getChildAt(1), R.id.tv_issue_time));

        // Position 1 with row id 2 matches the second issue, whose id is also 2.
        rows.performItemClick(rows.getChildAt(1), 1, 2);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ListSupportChatActivity.class.getName(), next.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(ListSupportChatActivity.class, next).setup().get();
        ListView messages = chat.findViewById(R.id.lv_notification);
        View screen = chat.getWindow().getDecorView();
        // The header phone line is filled separately from the messages, so the wait covers both
        // before anything is asserted.
        until(() -> messages.getChildCount() == 2 && text(screen, R.id.tv_username_phone).length() > 0);
        assertEquals("Không vào được game", text(screen, R.id.tv_title_support));
        assertEquals("Tài khoản cần hỗ trợ: player1", text(screen, R.id.tv_username_support));
        // Only the first three and last three digits of 0912345678 stay visible; the four digits
        // between them become stars.
        assertEquals("Số điện thoại liên lạc: 091****678", text(screen, R.id.tv_username_phone));
        assertEquals("Bạn hãy cập nhật bản mới", text(messages.getChildAt(1), R.id.tv_chat_message));
        // The reply from sender_type 0 uses view type 0; the test below expects type 1 for the
        // player's own message.
        assertEquals(0, messages.getAdapter().getItemViewType(1));
    }

    @Test
    public void asksANewQuestionWithAPicture() throws Exception {
        list = Robolectric.buildActivity(SupportListActivity.class).setup();
        View empty = list.get().findViewById(R.id.empty_view);
        // With no "issues" on the account the list comes back empty and shows its empty view.
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        list.get().findViewById(R.id.btn_create).performClick();
        // The compose screen is built from the exact intent the create button started.
        Activity compose = Robolectric.buildActivity(ComposeSupportActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.edt_issue_title)).setText("Mất kim cương");
        ((EditText) compose.findViewById(R.id.edt_issue_content)).setText("Nạp thẻ xong không nhận được kim cương");

        compose.findViewById(R.id.btn_add_image).performClick();
        // The add-image button asks for a result from a document picker.
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A 1200 by 800 picture comes back as the result.
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, picture(1200, 800));
        RecyclerView thumbnails = compose.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        assertEquals(1, thumbnails.getAdapter().getItemCount());
        // With one picture attached the add button is hidden, so only one picture is allowed.
        assertEquals(View.INVISIBLE, compose.findViewById(R.id.btn_add_image).getVisibility());

        compose.findViewById(R.id.btn_submit).performClick();
        // Submitting closes the compose screen once the server has accepted the question.
        until(compose::isFinishing);
        assertEquals("Gửi yêu cầu thành công !", ShadowToast.getTextOfLatestToast());
        JSONObject issue = account.getJSONArray("issues").getJSONObject(0);
        assertEquals("Mất kim cương", issue.getString("title"));
        // The type is expected to be ACCOUNT even though the compose screen was never given one.
        assertEquals("ACCOUNT", issue.getString("type"));
        Bitmap sent = sentPicture(issue.getJSONArray("messages").getJSONObject(0));
        // The 1200 by 800 picture is scaled to 512 wide and 800 × 512 / 1200 ≈ 341 high, so its
        // ratio is kept.
        assertEquals(512, sent.getWidth());
        assertEquals(341, sent.getHeight());

        // The list hears of the new question, shows it and hides its empty view.
        ListView rows = list.get().findViewById(R.id.lv_support);
        // The list was never reopened, so this row can only come from the list hearing about the
        // new question.
        until(() -> rows.getChildCount() == 1);
        assertEquals("Mất kim cương", text(rows.getChildAt(0), R.id.tv_issue_title));
        // GONE rather than INVISIBLE, so the empty view no longer takes up space.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void sendsAMessageAndShowsItInTheConversation() throws Exception {
        JSONArray earlier = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // Twelve earlier player messages are more than fit on screen, so the list has to
            // scroll to show the newest one.
            earlier.put(new JSONObject().put("sender_type", 1).put("message", "Tôi bị mất kiếm " + i).put("image", "").put("time", "01/02/2026 10:00"));
        }
        account.put("issues", new JSONArray().put(new JSONObject().put("id", 1).put("type", "GAME").put("title", "Mất vật phẩm")
                .put("time", "01/02/2026 10:00").put("messages", earlier)));
        // The chat opens straight from an intent that carries only "pos", without going through
        // the list.
        Activity chat = Robolectric.buildActivity(ListSupportChatActivity.class, new Intent().putExtra("pos", 1)).setup().get();
        ListView messages = chat.findViewById(R.id.lv_notification);
        // getCount checks the adapter and getChildCount checks that rows are laid out, so the
        // visible position below is only read after both.
        until(() -> messages.getCount() == 12 && messages.getChildCount() > 0);
        assertEquals(11, messages.getLastVisiblePosition()); // the newest message is in view
        EditText input = chat.findViewById(R.id.edt_message);
        input.setText("Đây là ảnh túi đồ");
        chat.findViewById(R.id.btn_add_image).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picture(2000, 1000));
        chat.findViewById(R.id.btn_send).performClick();

        // The sent message becomes item 12, the thirteenth, and the list follows it to the bottom.
        until(() -> messages.getLastVisiblePosition() == 12);
        View row = messages.getChildAt(messages.getChildCount() - 1);
        assertEquals("Đây là ảnh túi đồ", text(row, R.id.tv_chat_message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_chat_image).getVisibility());
        // The player's own message uses view type 1.
        assertEquals(1, messages.getAdapter().getItemViewType(12));
        // The input is cleared once the message has been sent.
        assertEquals("", input.getText().toString());
        Bitmap sent = sentPicture(account.getJSONArray("issues").getJSONObject(0).getJSONArray("messages").getJSONObject(12));
        // A 2000 by 1000 picture sent in the chat is halved to 1024 by 512. That is a bigger limit
        // than the 512 a new question gets.
        assertEquals(1024, sent.getWidth());
        assertEquals(512, sent.getHeight());
    }

    @Test
    public void aQuestionWithoutTitleOrContentIsRefusedBeforeAnyRequest() throws Exception {
        Activity compose = Robolectric.buildActivity(ComposeSupportActivity.class).setup().get();
        EditText title = compose.findViewById(R.id.edt_issue_title);
        EditText content = compose.findViewById(R.id.edt_issue_content);
        compose.findViewById(R.id.btn_submit).performClick();
        assertNotNull(title.getError());
        assertNotNull(content.getError());
        title.setText("Mất kim cương");
        // Content of only spaces still counts as empty, while the title now passes and loses its
        // error.
        content.setText("   ");
        compose.findViewById(R.id.btn_submit).performClick();
        assertNull(title.getError());
        assertNotNull(content.getError());

        // About a second of real time with the main looper idled alongside, so any request that
        // had started would have had time to answer with a dialog, a toast or an issue.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        // The account has no "issues" key at all, so the server was never asked to create one.
        assertFalse(account.has("issues"));
        compose.findViewById(R.id.btn_close).performClick();
        assertTrue(compose.isFinishing());
    }
}

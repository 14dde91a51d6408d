/*
 * Drives the user centre screen (UserInfoActivity) under Robolectric against a local
 * AccountServer. The server holds one account with a phone, an ID number and linked Facebook and
 * Google addresses, and a session for that account is saved before each test. A test may change
 * the server's account JSON before open(), which builds the activity and waits until its loading
 * dialog has closed and the avatar is drawn. Rows are then driven by touching their right-hand
 * icon, and the helpers read what the screen shows, which screen it starts next and which dialog
 * it raises. Changes made through the screen are read back from that same account object, so it
 * also serves as the server's record.
 */
package com.valraren.gamesdk.fragments;

import static com.valraren.gamesdk.fragments.IdPasswordTest.toast;
import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UserInfoActivity;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.ScoinActionEditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubserver.AccountServer;
import stubserver.LoginEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /**
     * Toast text the screen is expected to show when a locked account taps any row other than the
     * security one.
     */
    static final String LOCKED = "Tài khoản đang bật chức năng khóa cập nhật thông tin";
    /**
     * The Google token is stored in AccountManager under exactly this token type, so the screen
     * finds it only if it asks for the same scope string.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me "
            + "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
    AccountServer server;
    /**
     * The server's own record for player1: tests edit it before open() to shape what the screen
     * loads, and read it afterwards to see what the screen saved.
     */
    JSONObject account;
    /**
     * Kept so close() can take the activity down; it stays null if a test fails before open().
     */
    ActivityController<UserInfoActivity> centre;

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        account = server.addAccount("player1", "secret1").put("mobile", "0912345678").put("id_number", "B1234567")
                .put("facebook", "fb@mail.vn").put("google", "player1@gmail.com");
        // Stores a session for the account as if player1 had already logged in, so the user centre
        // opens on that account without a login screen.
        new SessionStore(RuntimeEnvironment.getApplication()).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** The user centre listens on the EventBus until it is destroyed. */
    @After
    public void close() {
        // centre is null when a test failed before open(), and then there is no activity to close.
        if (centre != null) {
            // The activity is resumed after setup(), so it is walked back through pause and stop
            // before destroy, in lifecycle order.
            centre.pause().stop().destroy();
        }
    }

    /** Opens the user centre and waits for the account and its avatar. */
    Activity open() throws Exception {
        // setup() creates, starts and resumes the activity and makes it visible, which begins
        // loading the account.
        centre = Robolectric.buildActivity(UserInfoActivity.class).setup();
        Activity activity = centre.get();
        // The account and avatar arrive later, so the test waits for the loading dialog to close
        // and the avatar to get a drawable; this needs a dialog to have been shown at all.
        until(() -> !ShadowDialog.getLatestDialog().isShowing() && ((ImageView) activity.findViewById(R.id.avatar)).getDrawable() != null);
        return activity;
    }

    /** Taps the action icon at the right end of the row. */
    static void tap(Activity activity, int row) {
        View view = activity.findViewById(row);
        long time = SystemClock.uptimeMillis();
        // The touch lands 2 pixels in from the right edge and halfway down, inside the row's
        // action icon; a down and an up at the same point and time make a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() - 2, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, view.getWidth() - 2, view.getHeight() / 2f, 0));
    }

    /**
     * The drawable resource the row shows as its action; the tests tell editing (ic_pencil),
     * adding (ic_next) and unlinking (ic_close_x) apart by it.
     */
    static int icon(Activity activity, int row) {
        return ((ScoinActionEditText) activity.findViewById(row)).getActionIconId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the resource a drawable was loaded from, so this works only for
     * drawables created from resources.
     */
    static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The next screen opened: its class name, and its extras as text (the UserInfo by its username). */
    static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next screen
        // once; an activity must have been started since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A UserInfo extra is swapped for its username so the Bundle prints as plain text, for
        // example .UpdatePhoneActivity Bundle[{com.valraren.gamesdk.user=player1}].
        UserInfo user = (UserInfo) intent.getSerializableExtra("com.valraren.gamesdk.user");
        if (user != null) {
            intent.putExtra("com.valraren.gamesdk.user", user.username);
        }
        // An intent with no extras prints its bundle as null, as the password row's
        // ".UpdatePassActivity null" shows.
        return intent.getComponent().getShortClassName() + " " + intent.getExtras();
    }

    /** Checks the latest dialog's message and taps its OK button. */
    static void ok(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK button posted, such as starting the next screen,
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheAccountWithTheIconOfEachRow() throws Exception {
        Activity activity = open();
        assertEquals("player1", text(activity, R.id.txt_username));
        // Phone 0912345678 shows as 091****678 and ID B1234567 as B12**567: the first and last
        // three characters stay and the middle is masked, while the linked Facebook and Google
        // addresses show in full.
        assertEquals("091****678 B12**567 fb@mail.vn player1@gmail.com", text(activity, R.id.edt_phone) + " " + text(activity, R.id.edt_id)
                + " " + text(activity, R.id.edt_fb) + " " + text(activity, R.id.edt_gg));
        // Rows that hold a value offer editing, linked accounts offer unlinking, an unlocked
        // account shows the open lock, and an account with no avatar shows the default picture.
        for (int row : new int[] {R.id.edt_phone, R.id.edt_id, R.id.edt_password}) {
            assertEquals(R.drawable.ic_pencil, icon(activity, row));
        }
        assertEquals(R.drawable.ic_close_x, icon(activity, R.id.edt_fb));
        assertEquals(R.drawable.ic_close_x, icon(activity, R.id.edt_gg));
        assertEquals(R.drawable.ic_lock_open_normal, resourceOf(((TextView) activity.findViewById(R.id.edt_security)).getCompoundDrawables()[0]));
        assertEquals(R.drawable.default_ava, resourceOf(((ImageView) activity.findViewById(R.id.avatar)).getDrawable()));
        // This is the top screen, so it has no back button, and close finishes the activity.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachRowOpensItsScreenWithItsExtras() throws Exception {
        Activity activity = open();
        tap(activity, R.id.edt_phone);
        assertEquals(".UpdatePhoneActivity Bundle[{com.valraren.gamesdk.user=player1}]", next(activity));
        tap(activity, R.id.edt_password);
        assertEquals(".UpdatePassActivity null", next(activity));
        tap(activity, R.id.edt_id);
        assertEquals(".AddIDActivity Bundle[{is_update_id=true}]", next(activity));
        tap(activity, R.id.edt_security);
        assertEquals(".AdvanceSecurityActivity Bundle[{is_foreigner=false, com.valraren.gamesdk.user=player1}]", next(activity));
        // Unlinking asks for confirmation first; only once OK is tapped does the removal screen
        // start, naming the provider in its extras.
        tap(activity, R.id.edt_fb);
        ok(activity.getString(R.string.confirm_remove_fb_acc));
        assertEquals(".RemoveOpenIdAccActivity Bundle[{com.valraren.openid.acc.type=FACEBOOK, com.valraren.gamesdk.user=player1}]", next(activity));
        assertFalse(activity.isFinishing());
        tap(activity, R.id.edt_gg);
        ok(activity.getString(R.string.confirm_remove_gg_acc));
        assertEquals(".RemoveOpenIdAccActivity Bundle[{com.valraren.openid.acc.type=GOOGLE, com.valraren.gamesdk.user=player1}]", next(activity));
        // The activity is expected to stay open after the Facebook unlink but to finish after the
        // Google one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAccountWithoutPhoneOrIdIsToldToAddThemFirst() throws Exception {
        // Without a phone, an ID number or a Google link, those rows show the add icon and lead to
        // the add or warning paths below.
        account.remove("mobile");
        account.remove("id_number");
        account.remove("google");
        Activity activity = open();
        assertEquals(R.drawable.ic_next, icon(activity, R.id.edt_phone));
        assertEquals(R.drawable.ic_next, icon(activity, R.id.edt_id));
        assertEquals(R.drawable.ic_next, icon(activity, R.id.edt_gg));
        tap(activity, R.id.edt_phone);
        // Adding a phone goes to AddPhoneActivity with update type PROFILE instead of the update
        // screen used when a phone exists.
        assertEquals(".AddPhoneActivity Bundle[{com.valraren.gamesdk.update_type=" + SessionType.PROFILE + "}]", next(activity));
        // The ID row refuses with a dialog until a phone and a linked account exist, and the
        // security row refuses with dialog_lock_acc.
        tap(activity, R.id.edt_id);
        ok("Cập nhật số điện thoại và tài khoản kết nối trước khi cập nhật chứng minh thư/ hộ chiếu ");
        tap(activity, R.id.edt_security);
        ok(activity.getString(R.string.dialog_lock_acc));
        tap(activity, R.id.edt_fb);
        // The Facebook unlink warning is styled text: its bold spans name the linked address and
        // each missing item, in order, and the test collects them from the StyleSpans.
        Spanned warning = (Spanned) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        List<String> bold = new ArrayList<String>();
        for (StyleSpan span : warning.getSpans(0, warning.length(), StyleSpan.class)) {
            bold.add(warning.subSequence(warning.getSpanStart(span), warning.getSpanEnd(span)).toString());
        }
        assertEquals("[fb@mail.vn, số điện thoại, số CMND/Hộ chiếu]", bold.toString());
        // Only dialogs appeared; no screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLockedAccountIsRefusedAllButTheUnlock() throws Exception {
        // is_locked on the server's record makes the screen show the closed lock and refuse every
        // row but security.
        account.put("is_locked", true);
        Activity activity = open();
        assertEquals(R.drawable.ic_lock_normal, resourceOf(((TextView) activity.findViewById(R.id.edt_security)).getCompoundDrawables()[0]));
        int[] rows = {R.id.edt_phone, R.id.edt_password, R.id.edt_id, R.id.edt_fb, R.id.edt_gg};
        for (int i = 0; i < rows.length; i++) {
            // Each tap is checked against the locked-account message; i + 1 is the number of taps
            // made so far.
            tap(activity, rows[i]);
            assertEquals(LOCKED, toast(i + 1));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Security is the one row still open: after the unlock confirmation it starts the same
        // AdvanceSecurityActivity as for an unlocked account.
        tap(activity, R.id.edt_security);
        ok(activity.getString(R.string.confirm_unlock_acc));
        assertEquals(".AdvanceSecurityActivity Bundle[{is_foreigner=false, com.valraren.gamesdk.user=player1}]", next(activity));
    }

    @Test
    public void uploadsTheChosenPictureAsTheAvatar() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.avatar).performClick();
        // Tapping the avatar starts a chooser for result that wraps an ACTION_GET_CONTENT intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = new File(activity.getCacheDir(), "picture.png");
        // A 1200 x 800 picture: scaled to 512 wide with its proportions kept, its height becomes
        // 800 * 512 / 1200 = 341.33, so 341.
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the chosen file back to the activity as the chooser's result, as the picker would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView avatar = activity.findViewById(R.id.avatar);
        // The upload and the redraw happen later, so the test waits for the avatar to hold the
        // scaled bitmap.
        until(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight() == 341);
        // The server keeps the avatar as Base64 image data in the account record; decoding it
        // shows the stored picture is 512 wide.
        byte[] kept = Base64.decode(account.getString("avatar"), Base64.DEFAULT);
        assertEquals(512, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
        assertEquals(341, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void connectsAFacebookAccountOnceThePersonSignsIn() throws Exception {
        account.remove("facebook");
        Activity activity = open();
        tap(activity, R.id.edt_fb); // nobody signs in: the login is cancelled
        // Idling delivers the posted cancel, and the screen must answer it without any toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // The next login signs in as this Facebook user, whose email becomes the linked address.
        LoginManager.signInNextAs(new JSONObject().put("id", "1001").put("email", "fb2@mail.vn").put("name", "Player One"));
        tap(activity, R.id.edt_fb);
        assertEquals("Kết nối tài khoản Facebook thành công", toast(1));
        // The server record now holds the Facebook email, and the row shows it once the screen
        // reloads.
        assertEquals("fb2@mail.vn", account.getString("facebook"));
        until(() -> text(activity, R.id.edt_fb).length() > 0);
        assertEquals("fb2@mail.vn", text(activity, R.id.edt_fb));
        assertEquals(R.drawable.ic_close_x, icon(activity, R.id.edt_fb));
    }

    @Test
    public void connectsAGoogleAccountOnceTheAccountsPermissionIsGranted() throws Exception {
        account.remove("google");
        // A Google account on the device with a token issued by the login endpoints, stored under
        // SCOPE for the screen to fetch.
        Account google = new Account("player2@gmail.com", "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(google);
        accountManager.setAuthToken(google, SCOPE,
                LoginEndpoints.issueGoogleToken(new JSONObject().put("id", "g2").put("email", "player2@gmail.com").put("name", "Player Two")));
        Activity activity = open();
        String[] permission = {Manifest.permission.GET_ACCOUNTS};
        tap(activity, R.id.edt_gg);
        // Denying the first request raises a dialog asking for the permission.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permission,
                new int[] {PackageManager.PERMISSION_DENIED});
        ok("Xin vui lòng cấp quyền cho ứng dụng"); // asked once more, through the activity
        // After OK the screen requests again with code 108, which the granted result below reuses.
        assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission is granted in the application as well, so its state agrees with the
        // granted result handed to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(108, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Kết nối tài khoản Google thành công", toast(1));
        assertEquals("player2@gmail.com", account.getString("google"));
        until(() -> text(activity, R.id.edt_gg).length() > 0);
        assertEquals(R.drawable.ic_close_x, icon(activity, R.id.edt_gg));
    }

    @Test
    public void reloadsTheAccountWhenItChanged() throws Exception {
        // An account made only through a linked provider and with no ID yet, so the ID row offers
        // adding.
        account.remove("id_number");
        account.put("is_openid_only", true);
        Activity activity = open();
        assertEquals(R.drawable.ic_next, icon(activity, R.id.edt_id));
        // The server gains an ID number and an AccountChangedEvent is posted; the screen reloads
        // the account from the server without being reopened.
        account.put("id_number", "B1234567");
        EventBus.getDefault().post(new AccountChangedEvent(""));
        until(() -> text(activity, R.id.edt_id).length() > 0);
        assertEquals("B12**567", text(activity, R.id.edt_id));
        assertEquals(R.drawable.ic_pencil, icon(activity, R.id.edt_id));
        tap(activity, R.id.edt_fb); // the reloaded account has an ID: the link can go once it has a username
        ok(activity.getString(R.string.confirm_remove_fb_acc));
        // Because the account is openid-only, unlinking Facebook goes to
        // CreateAccB4RemoveOpenIdAccActivity instead of RemoveOpenIdAccActivity.
        assertEquals(".CreateAccB4RemoveOpenIdAccActivity Bundle[{com.valraren.openid.acc.type=FACEBOOK, com.valraren.gamesdk.user=player1}]", next(activity));
    }
}

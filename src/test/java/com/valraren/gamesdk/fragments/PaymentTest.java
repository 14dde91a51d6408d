/*
 * Robolectric tests drive PaymentActivity against the in-process AccountServer and its
 * PaymentEndpoints. Before each test, logIn saves a session for player1. start then opens the
 * screen with the intent extra that picks the payment method. Helpers poll with
 * IdPasswordTest.until for answers that arrive off the main thread. confirm checks and dismisses
 * the final dialog, and the outcome is read from the balance and the transactions array the server
 * keeps in the account JSON.
 */
package com.valraren.gamesdk.fragments;

import static android.os.Looper.getMainLooper;
import static com.valraren.gamesdk.fragments.IdPasswordTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.sdk.SDKInterfaceImpl;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.PaymentActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.AmountInfo;
import com.valraren.gamesdk.models.CardInfo;
import com.valraren.gamesdk.models.GooglePlayProduct;
import com.valraren.gamesdk.models.IconInfo;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AccountServer;
import stubserver.PaymentEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private JSONObject account;
    private AccountServer server;

    @Before
    public void logIn() throws Exception {
        server = AccountServer.start();
        account = server.addAccount("player1", "secret1");
        // The server's new-session answer is wrapped by AccountServer.ok and parsed into a
        // ScoinSession. Storing it means PaymentActivity starts as an already logged-in player1.
        new SessionStore(app).saveSession(ScoinSession.fromJson(AccountServer.ok(server.newSession(account))));
    }

    /** Opens the payment screen the packages choose (none: SMS), for the game's server1 and its diamonds. */
    private FragmentActivity start(String key, ArrayList<? extends Parcelable> packages) {
        // The partner extra names the game's server, and the IconInfo names the currency;
        // payFromTheBalanceWithoutTheGamesCurrency leaves both out.
        Intent intent = new Intent(app, PaymentActivity.class).putExtra("com.valraren.gamesdk.partner.info", "server1")
                .putExtra("icon", new IconInfo("STRING", "KC", "Kim cương"));
        // With a null key no package list is attached.
        if (key != null) {
            intent.putParcelableArrayListExtra(key, packages);
        }
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private static String toast() throws InterruptedException {
        // Waits for any toast, then returns the latest one's text.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the dialog, checks how its message starts, taps OK, which closes the screen; answers the message. */
    private static String confirm(Activity activity, String message) throws InterruptedException {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        assertTrue(shown, shown.startsWith(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click is delivered through a posted message, so the looper is idled before
        // checking that the screen finishes.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shown;
    }

    private JSONObject lastTransaction() throws Exception {
        JSONArray transactions = account.getJSONArray("transactions");
        // Takes the newest entry. getJSONArray throws if the account has no "transactions" yet, so
        // callers use this only after a payment went through.
        return transactions.getJSONObject(transactions.length() - 1);
    }

    /** Opens the card screen and picks Viettel. */
    private FragmentActivity cardScreen() throws InterruptedException {
        // The empty list leaves the card types to the screen, which fills the spinner's adapter
        // asynchronously; hence the wait before selecting.
        FragmentActivity activity = start("com.valraren.gamesdk.payment.card", new ArrayList<CardInfo>());
        Spinner cards = activity.findViewById(R.id.spn_card);
        until(() -> cards.getAdapter() != null);
        cards.setSelection(0);
        // Viettel's notice and its four amounts
        until(() -> ((ViewGroup) activity.findViewById(R.id.card_info_container)).getChildCount() == 5);
        return activity;
    }

    /** Picks Viettel on the SMS screen and waits for its top-ups. */
    private static ListView smsOptions(Activity activity) throws InterruptedException {
        Spinner carriers = activity.findViewById(R.id.spn_card);
        until(() -> carriers.getAdapter() != null);
        carriers.setSelection(0);
        ListView list = activity.findViewById(R.id.list_sms_amount);
        // Two top-up rows mean the first carrier's options have arrived.
        until(() -> list.getCount() == 2);
        return list;
    }

    @Test
    public void payWithACard() throws Exception {
        // Registers a card on the stub server worth 50000 with this serial and code; only the
        // matching pair is accepted.
        PaymentEndpoints.addCard(1, "10000111", "20000222", 50000);
        FragmentActivity activity = cardScreen();
        ((EditText) activity.findViewById(R.id.edt_card_serial)).setText("10000111");
        ((EditText) activity.findViewById(R.id.edt_card_code)).setText("20000999");
        activity.findViewById(R.id.btn_pay).performClick();
        // The code differs from the registered one, so the server refuses with this toast and
        // nothing is credited.
        assertEquals("Mã thẻ hoặc số serial không đúng", toast());

        ((EditText) activity.findViewById(R.id.edt_card_code)).setText("20000222");
        activity.findViewById(R.id.btn_pay).performClick();
        // The same screen is retried after the failed attempt; the success dialog ends it, and the
        // card's 50000 lands in the balance.
        confirm(activity, "Bạn đã nạp thành công thẻ 50000đ vào tài khoản");
        assertEquals(50000, account.getLong("balance"));
        assertEquals("Nạp thẻ Viettel", lastTransaction().getString("name"));
    }

    @Test
    public void payBySmsOpensTheSmsAppThenChecksTheStatus() throws Exception {
        FragmentActivity activity = start(null, null);
        // Row 0 is the first top-up. Its click starts the SMS app with the number and text the
        // player would send.
        shadowOf(smsOptions(activity)).performItemClick(0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("8685", sms.getStringExtra("address"));
        assertEquals("SC NAP player1", sms.getStringExtra("sms_body"));
        // the player does not send it: the check finds no SMS, and the progress dialog goes
        confirm(activity, app.getString(R.string.sms_payment_error_4));
        assertFalse(((BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).progressDialog.isShowing());
        // No transaction is recorded without the SMS.
        assertFalse(account.has("transactions"));
    }

    @Test
    public void payFromTheBalanceButNotPastIt() throws Exception {
        account.put("balance", 50000);
        AmountInfo small = new AmountInfo();
        small.value = 20000;
        AmountInfo large = new AmountInfo();
        large.value = 100000;
        FragmentActivity activity = start("com.valraren.gamesdk.payment.scoin",
                new ArrayList<CardInfo>(Arrays.asList(new CardInfo("Gói Kim cương", Arrays.asList(small, large)))));
        TextView balance = activity.findViewById(R.id.txt_balance);
        until(() -> balance.length() > 0);
        // The balance is shown with a dot as the thousands separator: 50000 becomes "50.000".
        assertEquals("Số dư tài khoản: 50.000 Scoin", balance.getText().toString());

        ListView list = activity.findViewById(R.id.list_scoin_amount);
        // 100000 exceeds the 50000 balance, so the screen refuses with a toast and charges
        // nothing.
        shadowOf(list).performItemClick(1);
        assertEquals("Số dư Scoin không đủ", toast());
        shadowOf(list).performItemClick(0);
        confirm(activity, "Bạn đã thanh toán 20000 Scoin cho Gói Kim cương (Kim cương).");
        // 50000 minus the 20000 paid leaves 30000, and the newest transaction records the 20000.
        assertEquals(30000, account.getLong("balance"));
        assertEquals(20000, lastTransaction().getLong("amount"));
    }

    @Test
    public void payFromTheBalanceWithoutTheGamesCurrency() throws Exception {
        account.put("balance", 50000);
        AmountInfo small = new AmountInfo();
        small.value = 20000;
        // The intent has no partner extra and no IconInfo. confirm only checks how the message
        // starts, so this proves the payment still succeeds and the message still begins with the
        // package name.
        FragmentActivity activity = Robolectric.buildActivity(PaymentActivity.class, new Intent(app, PaymentActivity.class).putParcelableArrayListExtra(
                "com.valraren.gamesdk.payment.scoin", new ArrayList<CardInfo>(Arrays.asList(new CardInfo("Gói Kim cương", Arrays.asList(small)))))).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.list_scoin_amount)).performItemClick(0);
        confirm(activity, "Bạn đã thanh toán 20000 Scoin cho Gói Kim cương");
        assertEquals(30000, account.getLong("balance"));
    }

    @Test
    public void aCardPaidWithoutAServerMessageStillEndsInTheSuccessDialog() throws Exception {
        // The original payByCard endpoint is kept so the wrapper can delegate to it and the
        // finally block can put it back.
        AccountServer.Endpoint byCard = server.endpoints.get("payByCard");
        server.endpoints.put("payByCard", params -> {
            JSONObject answer = byCard.answer(params);
            // The answer is the normal one minus its "message" field, so the screen has to build
            // its own success text.
            answer.remove("message");
            return answer;
        });
        try {
            PaymentEndpoints.addCard(1, "10000111", "20000222", 50000);
            FragmentActivity activity = cardScreen();
            ((EditText) activity.findViewById(R.id.edt_card_serial)).setText("10000111");
            ((EditText) activity.findViewById(R.id.edt_card_code)).setText("20000222");
            activity.findViewById(R.id.btn_pay).performClick();
            // The fallback text ends with the transaction id after "Mã giao dịch: ", which confirm
            // leaves unchecked.
            confirm(activity, "Bạn đã nạp thành công 50000đ. Mã giao dịch: ");
        } finally {
            // The original endpoint is restored even if the test fails, so later requests get the
            // normal answer.
            server.endpoints.put("payByCard", byCard);
        }
    }

    @Test
    public void googlePlayBuysNothingUntilThePurchaseGoesThrough() throws Exception {
        // Sets the price for product "gem100" in IabHelper.prices before the screen is opened.
        IabHelper.prices.put("gem100", "22.000 ₫");
        FragmentActivity activity = start("com.valraren.gamesdk.payment.gp",
                new ArrayList<GooglePlayProduct>(Arrays.asList(new GooglePlayProduct("gem100", 100, "22000"))));
        ListView list = activity.findViewById(R.id.list_ggplay_amount);
        until(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        // Picking a product starts the purchase with request code 10001, and the result is fed
        // back under that code.
        assertEquals(10001, play.requestCode);
        shadowOf(activity).receiveResult(play.intent, Activity.RESULT_CANCELED, null); // left Play's screen unpaid
        shadowOf(getMainLooper()).idle();
        // A cancelled result must show no dialog and record no transaction.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(account.has("transactions"));

        shadowOf(list).performItemClick(0);
        // IabHelper.pay() is called before the second result is delivered, this time RESULT_OK
        // with an empty intent.
        IabHelper.pay();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The dialog reports the product's price 22000 and its 100 units of the currency named by
        // the IconInfo.
        confirm(activity, "Bạn đã thanh toán 22000đ và nhận được 100 Kim cương.");
        assertEquals("Google Play", lastTransaction().getString("name"));
        // The test expects IabHelper.owned to be empty once the purchase is recorded.
        assertTrue(IabHelper.owned.isEmpty());
    }

    @Test
    public void theGameReceivesThePayment() throws Exception {
        UnityPlayer.messages.clear();
        // Setting up the game activity registers SDKInterfaceImpl.mReceiver, which passes the
        // payment on to the game; the finally block unregisters it.
        Robolectric.buildActivity(MainActivity.class).setup();
        try {
            FragmentActivity activity = start(null, null);
            // Row 1 is the 20000 top-up. Its SMS address and body are handed to
            // PaymentEndpoints.receiveSms, as if the player had sent it.
            shadowOf(smsOptions(activity)).performItemClick(1);
            Intent sms = shadowOf(activity).getNextStartedActivity();
            PaymentEndpoints.receiveSms(sms.getStringExtra("address"), sms.getStringExtra("sms_body"));
            String shown = confirm(activity, "Bạn đã nạp thành công 20000đ. Mã giao dịch: ");
            List<String> messages = UnityPlayer.messages;
            // The transaction id is the last word of the dialog message, the text after its final
            // space. The game's last message must wrap that id and the amount 20000 in JSON,
            // inside "GameMain.com.scoin.payment.success(...)".
            assertEquals("GameMain.com.scoin.payment.success(" + new JSONObject().put("trans_id", shown.substring(shown.lastIndexOf(' ') + 1))
                    .put("amount", 20000) + ")", messages.get(messages.size() - 1));
            assertEquals("Nạp SMS Viettel", lastTransaction().getString("name"));
        } finally {
            // Unregistering keeps the receiver from handling broadcasts in later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(SDKInterfaceImpl.mReceiver);
        }
    }
}

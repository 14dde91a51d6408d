/*
 * Hosts one payment screen chosen from the intent's extras. The activity forwards activity results
 * to that screen, because the purchase flow started through this activity answers here.
 */
package com.valraren.gamesdk;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.CardPaymentFragment;
import com.valraren.gamesdk.fragments.InAppPurchaseFragment;
import com.valraren.gamesdk.fragments.ScoinPaymentFragment;
import com.valraren.gamesdk.fragments.SmsPaymentFragment;

/**
 * The payment screens: the packages the game passes choose card, Scoin or Google Play; without them, SMS.
 * Play's purchase screen, started on this activity, answers the screen through its result.
 */
public class PaymentActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        // Only the presence of each key counts, checked in this order. An intent with both card
        // and Scoin extras opens the card screen, and one with none of the three opens SMS.
        if (getIntent().hasExtra("com.valraren.gamesdk.payment.card")) {
            return new CardPaymentFragment();
        }
        if (getIntent().hasExtra("com.valraren.gamesdk.payment.scoin")) {
            return new ScoinPaymentFragment();
        }
        if (getIntent().hasExtra("com.valraren.gamesdk.payment.gp")) {
            return new InAppPurchaseFragment();
        }
        return new SmsPaymentFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded for every request code, and the screen filters out the ones it did
        // not start.
        getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }
}

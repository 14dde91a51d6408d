// Stand-in for the Facebook SDK's AppEventsLogger, which is not served here: it records each app
// event and purchase to the log instead of sending it to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", packageName + " event " + eventName);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.i("AppEventsLogger", packageName + " purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }
}

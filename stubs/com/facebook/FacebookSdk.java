// Stand-in for the Facebook SDK's FacebookSdk, which is not served here: it keeps the application
// context the SDK is initialized with.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

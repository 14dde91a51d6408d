// Stand-in for the Facebook SDK's FacebookSdk, which is not served here: initializing it does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}

// Stand-in for Google Play services' GoogleCloudMessaging, which is not served: register gives
// the app a new registration id for the sender, through which the app's server would push to it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Made locally; the real register asks Google's servers.
     */
    public String register(String senderId) throws IOException {
        return senderId + ":" + UUID.randomUUID();
    }
}

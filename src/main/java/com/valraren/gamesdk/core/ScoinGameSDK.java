package com.valraren.gamesdk.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/** The SDK as the game holds it. */
public class ScoinGameSDK {

    private static ScoinGameSDK instance;

    /** Set by the game while it publishes a Facebook feed. */
    public interface OnPublishFBFeedListener {
    }

    public static ScoinGameSDK getInstance() {
        if (instance == null) {
            instance = new ScoinGameSDK();
        }
        return instance;
    }

    public void end() {
        instance = null;
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("ScoinGameSDK", "activity result " + requestCode + " " + resultCode);
    }
}

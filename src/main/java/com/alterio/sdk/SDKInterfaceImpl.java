/*
 * Connects the game to the Scoin SDK. init fetches the SDK, shows its floating button, and
 * registers a local broadcast receiver that forwards login and payment results to Unity's GameMain
 * object under the broadcast's action name. It also installs the handler that SDKManager passes
 * the game's event messages to. The SDK and the receiver live in static fields that init sets, so
 * init must run before login; a second init registers another receiver, and the field keeps only
 * the newest one.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.utils.EventTracker;

public class SDKInterfaceImpl implements SDKInterface {

    public static ScoinGameSDK sdk;
    public static ScoinGameSDK.OnPublishFBFeedListener onPublishFBFeedListener;
    public static BroadcastReceiver mReceiver;

    @Override
    public void init(Activity activity) {
        sdk = ScoinGameSDK.getInstance();
        sdk.showFloatButton(activity);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The SDK screens put one parcelable in the broadcast; the game gets it as text.
                Object extra = null;
                if (intent.getExtras() != null) {
                    // When the extras hold several keys, only the last value the loop visits is
                    // kept; with no extras the game receives the text null.
                    for (String key : intent.getExtras().keySet()) {
                        extra = intent.getExtras().get(key);
                    }
                }
                UnityPlayer.UnitySendMessage("GameMain", intent.getAction(), String.valueOf(extra));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scoin.login.success");
        filter.addAction("com.scoin.payment.success");
        filter.addAction("com.scoin.payment.sms");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);
        // Message 202 from the game (the unzipper's events) is recorded by the SDK's tracker.
        SDKManager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only code 202 is handled; any other message sent through SDKManager is dropped
                // silently.
                if (msg.what == 202) {
                    EventTracker.trackEvent(msg.getData().getString("event_name"), msg.getData().getString("event_value"), "");
                }
            }
        });
    }

    @Override
    public void login(Activity activity) {
        sdk.login(activity);
    }
}

/*
 * Robolectric tests of the game's main activity, each built through setup. They check what the
 * activity sends through UnityPlayer.messages, how the SDK's local broadcasts are forwarded, and
 * when activity results are passed on. UnityPlayer and SDKInterfaceImpl hold static state that
 * carries across tests, so setUp clears it and tearDown unregisters the SDK's receiver.
 */
package com.alterio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alterio.sdk.SDKInterfaceImpl;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.core.ScoinGameSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Cleared before setup, so only messages from this test's start are seen.
        UnityPlayer.messages.clear();
        SDKInterfaceImpl.onPublishFBFeedListener = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: leave no receiver behind.
        LocalBroadcastManager.getInstance(controller.get()).unregisterReceiver(SDKInterfaceImpl.mReceiver);
    }

    @Test
    public void startingSendsTheConfiguredChannelToUnity() throws Exception {
        assertEquals("VN_GOOGLEPLAY", MainActivity.CHANNEL_ID);
        assertTrue(UnityPlayer.messages.contains("GameMain.StartGame(VN_GOOGLEPLAY)"));
        assertEquals(controller.get(), UnityPlayer.currentActivity);
        // getPhoneInfo returns JSON text that must carry the channel together with the model and
        // release fields.
        JSONObject info = new JSONObject(controller.get().getPhoneInfo());
        assertEquals("VN_GOOGLEPLAY", info.getString("channel"));
        assertTrue(info.has("model") && info.has("release"));
    }

    @Test
    public void theSdkHandsItsBroadcastsToUnityUntilTheActivityIsDestroyed() {
        assertNotNull(SDKInterfaceImpl.sdk);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(controller.get());
        // sendBroadcastSync delivers on this thread, so the message list can be checked straight
        // away. The expected text is the action with the k extra in parentheses.
        manager.sendBroadcastSync(new Intent("com.scoin.payment.sms").putExtra("k", "paid"));
        assertTrue(UnityPlayer.messages.contains("GameMain.com.scoin.payment.sms(paid)"));

        // Once the activity is destroyed, a later broadcast must no longer reach UnityPlayer.
        controller.destroy();
        manager.sendBroadcastSync(new Intent("com.scoin.login.success").putExtra("k", "late"));
        assertFalse(UnityPlayer.messages.contains("GameMain.com.scoin.login.success(late)"));
    }

    @Test
    public void activityResultsReachTheSdkOnlyWithTheFeedListenerSet() {
        // With no feed listener the result is dropped, so nothing is logged under the ScoinGameSDK
        // tag.
        controller.get().onActivityResult(7, 1, null);
        assertTrue(ShadowLog.getLogsForTag("ScoinGameSDK").isEmpty());
        // An empty anonymous listener is enough, since only its presence matters. The log then
        // names the request and result codes.
        SDKInterfaceImpl.onPublishFBFeedListener = new ScoinGameSDK.OnPublishFBFeedListener() { };
        controller.get().onActivityResult(7, 1, null);
        assertEquals("activity result 7 1", ShadowLog.getLogsForTag("ScoinGameSDK").get(0).msg);
    }
}

/*
 * Hosts the Unity game as a BaseActivity that supplies SDKInterfaceImpl as its SDK implementation.
 * On create it replaces the channel id with the configured "channelid" value and sends it to
 * Unity's GameMain object through StartGame. Activity results go to ScoinGameSDK only once the SDK
 * and its listener exist. On destroy the SDK is ended and its broadcast receiver unregistered.
 * Unity can read device and channel info as JSON through getPhoneInfo.
 */
package com.alterio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.inface.SDKInterface;
import com.alterio.sdk.SDKInterfaceImpl;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.core.ScoinGameSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	
	/**
	 * Holds the default until onCreate overwrites it; getPhoneInfo reads whichever value is
	 * current.
	 */
	public static String CHANNEL_ID = "VIETNAM";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the Unity message so that StartGame receives the configured channel rather
        // than the default.
        CHANNEL_ID = ConstantUtil.getStringValue("channelid");
        Log.d("Unity", "==CHANNEL_ID:"+CHANNEL_ID);
        UnityPlayer.UnitySendMessage("GameMain", "StartGame", CHANNEL_ID);
    }
    
    @Override
    public Class<? extends SDKInterface> getSDKInterface() {
    	
        return SDKInterfaceImpl.class;
    }
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the SDK instance and the feed listener must be set; otherwise only the base class
		// sees the result.
		if (SDKInterfaceImpl.sdk!=null&&SDKInterfaceImpl.onPublishFBFeedListener!=null) {
			ScoinGameSDK.handleActivityResult(UnityPlayer.currentActivity, requestCode, resultCode, data);
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected void onStart() {    

        super.onStart();
    }
    
    /**
     * 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * 生命周期
     */
    @Override
    protected void onPause(){
    	super.onPause();
    }
   
    @Override
    public void StartGame() {
            super.StartGame();

    }
    
    @Override
    protected void onDestroy() {
    	// The SDK is ended before super.onDestroy, and the receiver is unregistered only when an
    	// SDK instance exists.
    	if (SDKInterfaceImpl.sdk != null) {
			SDKInterfaceImpl.sdk.end();
			if (SDKInterfaceImpl.mReceiver != null) {
				LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).unregisterReceiver(SDKInterfaceImpl.mReceiver);
			}
		}
        super.onDestroy();
    }
    @CalledByU3D
    public String getPhoneInfo()
	{
		// Yields e.g. {"model":"...","release":"...","channel":"VIETNAM"}; a JSONException leaves
		// whatever keys were already added.
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("model", android.os.Build.MODEL);
			jsonparams.put("release", android.os.Build.VERSION.RELEASE);
			jsonparams.put("channel", CHANNEL_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonparams.toString();
	}
    
    
}

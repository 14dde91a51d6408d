/*
 * The game activity. On creation it publishes itself and the saved resource version to AutoUpdate,
 * shows the Unity player, then builds the SDK from the class the subclass names and initialises
 * it. StartGame, which Unity calls, opens the SDK's login.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.inface.SDKInterface;
import com.unity3d.player.UnityPlayer;

public abstract class BaseActivity extends Activity {

    protected UnityPlayer mUnityPlayer;
    protected SDKInterface sdkInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoUpdate.activity = this;
        AutoUpdate.config.curresver = getPreferences(MODE_PRIVATE).getInt("curresver", 0);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        try {
            sdkInterface = getSDKInterface().newInstance();
        } catch (Exception e) {
            // A class without an accessible no-argument constructor stops the start here, so
            // sdkInterface is never left null.
            throw new IllegalStateException(e);
        }
        sdkInterface.init(this);
    }

    public abstract Class<? extends SDKInterface> getSDKInterface();

    @CalledByU3D
    public void StartGame() {
        sdkInterface.login(this);
    }
}

package com.alterio.common.inface;

import android.app.Activity;

/** The SDK the game activity creates when it starts. */
public interface SDKInterface {

    void init(Activity activity);
}

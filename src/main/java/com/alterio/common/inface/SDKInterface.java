/*
 * The two calls the game activity makes on its SDK: init once in onCreate, then login when the
 * game starts.
 */
package com.alterio.common.inface;

import android.app.Activity;

/** The SDK the game activity creates when it starts. */
public interface SDKInterface {

    void init(Activity activity);

    /** Opens the SDK's login; the session comes back to the game as com.scoin.login.success. */
    void login(Activity activity);
}

/*
 * Keeps one handler in a volatile static field. sendMessage copies it to a local first, so a
 * concurrent setHandler cannot make it null between the check and the send.
 */
package com.alterio.common.inface;

import android.os.Handler;
import android.os.Message;

/** Carries the game's messages to the SDK's handler; until the SDK has set one they are dropped. */
public class SDKManager {

    private static volatile Handler handler;

    public static void setHandler(Handler sdkHandler) {
        handler = sdkHandler;
    }

    public static void sendMessage(Message msg) {
        Handler target = handler;
        if (target != null) {
            target.sendMessage(msg);
        }
    }
}

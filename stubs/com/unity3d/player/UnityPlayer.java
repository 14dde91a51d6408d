// Stand-in for Unity's player: the Unity engine is a host program that is not rebuilt here.
// It only keeps the game activity and records and prints each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Every message the game received, as "object.method(argument)". */
    public static final List<String> messages = new ArrayList<String>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Unity would call the named GameObject's method; this stub only records it.
     */
    public static void UnitySendMessage(String object, String method, String argument) {
        String message = object + "." + method + "(" + argument + ")";
        messages.add(message);
        System.out.println("Unity received: " + message);
    }
}

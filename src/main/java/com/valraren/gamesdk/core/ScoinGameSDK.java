/*
 * Gives the game one lazily created SDK object that opens the login screen and adds a floating
 * account menu. login reads config.sdk through LoginConfig and hands the login method names to
 * AuthenActivity as a string list extra. showFloatButton puts a button over the game's activity; a
 * tap opens a list dialog whose rows map onto five account screens. end drops the shared instance,
 * so the next getInstance builds a fresh one without the stored float button.
 */
package com.valraren.gamesdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.DeviceHistoryActivity;
import com.valraren.gamesdk.NotificationListActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.SupportListActivity;
import com.valraren.gamesdk.TransactionHistoryActivity;
import com.valraren.gamesdk.UserInfoActivity;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.widgets.FloatButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The SDK as the game holds it. */
public class ScoinGameSDK {

    private static ScoinGameSDK instance;

    /** Set by the game while it publishes a Facebook feed. */
    public interface OnPublishFBFeedListener {
    }

    public static ScoinGameSDK getInstance() {
        // Created on the first call, and again after end() resets the field to null.
        if (instance == null) {
            instance = new ScoinGameSDK();
        }
        return instance;
    }

    /** Opens the login screen with the login methods of config.sdk. */
    public void login(Activity activity) {
        try {
            // A config without login_methods or api_url fails in fromJson, and the JSONException
            // is rethrown unchecked, so the game gets a crash rather than a silent no-op.
            LoginConfig config = LoginConfig.fromJson(new JSONObject(AssetReader.readFile(activity.getPackageName(), "config.sdk")));
            // The list is copied into a new ArrayList because putStringArrayListExtra takes an
            // ArrayList, not a List.
            activity.startActivity(new Intent(activity, AuthenActivity.class)
                    .putStringArrayListExtra("com.valraren.gamesdk.login.methods", new ArrayList<String>(config.getLoginMethods())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void end() {
        instance = null;
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("ScoinGameSDK", "activity result " + requestCode + " " + resultCode);
    }

    private FloatButton floatButton;

    /**
     * Null until showFloatButton has run, and replaced by each later call.
     */
    public FloatButton getFloatButton() {
        return floatButton;
    }

    /** Puts the SDK's floating button over the activity, at its left edge; a tap lists the account's screens. */
    public void showFloatButton(final Activity activity) {
        floatButton = new FloatButton(activity);
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order must match the entries of R.array.float_button_items, since the tapped
                // index picks the class; for example, index 2 opens TransactionHistoryActivity.
                final Class<?>[] screens = {UserInfoActivity.class, NotificationListActivity.class,
                        TransactionHistoryActivity.class, DeviceHistoryActivity.class, SupportListActivity.class};
                new AlertDialog.Builder(activity).setItems(R.array.float_button_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, screens[which]));
                    }
                }).show();
            }
        });
        activity.addContentView(floatButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }
}

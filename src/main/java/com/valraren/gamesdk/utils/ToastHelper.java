/*
 * Shows long toasts, either a given message or the error_code_message string with an error code
 * filled in.
 */
package com.valraren.gamesdk.utils;

import android.content.Context;
import android.widget.Toast;

import com.valraren.gamesdk.R;

public class ToastHelper {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorCode(Context context, int errorCode) {
        show(context, context.getString(R.string.error_code_message, errorCode));
    }
}

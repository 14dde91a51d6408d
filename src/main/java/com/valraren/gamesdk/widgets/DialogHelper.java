/*
 * Static helpers that build and show an AlertDialog at once, using the SDK's OK and Cancel
 * strings. Nothing is returned, so callers react only through the listeners they pass.
 */
package com.valraren.gamesdk.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valraren.gamesdk.R;

/** The SDK's message and confirm dialogs. */
public class DialogHelper {

    public static void showMessageDialog(Context context, String title, CharSequence message, DialogInterface.OnClickListener listener) {
        // Passes no cancel listener, so pressing back or tapping outside closes the dialog without
        // any callback.
        showMessageDialog(context, title, message, listener, null);
    }

    public static void showMessageDialog(Context context, String title, CharSequence message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // A null listener still shows the OK button, which then only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener).setOnCancelListener(cancelListener).show();
    }

    public static void showConfirmDialog(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        // Resolves the message resource here and shows no title.
        showConfirmDialogWithTitle(context, null, context.getString(messageRes), listener);
    }

    public static void showConfirmDialogWithTitle(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Both buttons call the same listener, which tells them apart by its which argument:
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener).setNegativeButton(R.string.dialog_cancel, listener).show();
    }
}

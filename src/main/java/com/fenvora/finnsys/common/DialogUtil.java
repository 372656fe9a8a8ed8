/*
 * Builds an AlertDialog, shows it, and returns it already showing so the caller can dismiss it
 * later. AlertDialog dismisses itself on any button press, with or without a listener.
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogUtil {

    /**
     * Back also closes this one, since the builder leaves it cancelable.
     */
    public static AlertDialog showDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // An error dialog the user has to close with its button
    public static AlertDialog showErrorDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // OK hands the choice to the callback; Cancel and Back only close the dialog
    public static AlertDialog dialogOKWithCallbackCancellable(Context context, String title, final String message,
                                                              final IDialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the literal "OK" and the shown message reach the callback, not the
                        // title; the dialog closes after this returns.
                        callback.dialogResponse("OK", message);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

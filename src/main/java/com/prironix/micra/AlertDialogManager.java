/*
 * Builds a titled message dialog with one OK button, its label taken from the app's strings, and
 * shows it at once on the given context.
 */
package com.prironix.micra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message dialog; status picks the success or failure icon, null shows none.
 */
public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (status != null) {
            builder.setIcon(status ? R.drawable.success : R.drawable.failure);
        }
        // An empty listener is enough, because clicking a dialog button already dismisses the
        // dialog.
        builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}

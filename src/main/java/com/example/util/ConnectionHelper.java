/*
 * Shows a titled message in an AlertDialog with one OK button that only dismisses it. The context
 * must be able to host a dialog, such as an activity.
 */
package com.example.util;

import android.app.AlertDialog;
import android.content.Context;

public class ConnectionHelper {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

/*
 * Builds and shows a licence dialog over the given activity; the call returns at once, and the
 * user's choice only takes effect later through the button callbacks.
 */
package com.callavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.callavia.R;

/** EULA
 *  Shows the licence agreement: accepting closes it, refusing finishes the activity.
 */
public class EULA {

    public static void show(final Activity activity) {
        // setCancelable(false) keeps Back and outside taps from dismissing the dialog, so one of
        // the two buttons must be chosen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(Html.fromHtml(activity.getString(R.string.dialog_legal)))
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The owner learns of a refusal only through its activity closing.
                        activity.finish();
                    }
                })
                .show();
    }
}

/*
 * Shows a blocking expired-version notice through one shared instance that getInstance creates on
 * first use. show skips building a new dialog while the same activity already shows one, and OK
 * ends the app.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.quamedex.patv_mobile.R;

/**
 * Told when this version of the app has expired: it cannot be used any more, so OK closes it.
 */
public class ExpiredVersionDialog {

    private static ExpiredVersionDialog instance;

    private AlertDialog mDialog;
    private Activity mActivity;

    public static ExpiredVersionDialog getInstance() {
        if (instance == null) {
            instance = new ExpiredVersionDialog();
        }
        return instance;
    }

    public void show(final Activity activity) {
        if (mDialog != null && mDialog.isShowing() && mActivity == activity) {
            return;
        }
        mActivity = activity;
        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it and OK is
        // the only way out.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.expiredVersionTitle)
                .setMessage(R.string.expiredVersionMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and those below it in the current
                        // task that share its affinity.
                        activity.finishAffinity();
                    }
                })
                .show();
    }
}

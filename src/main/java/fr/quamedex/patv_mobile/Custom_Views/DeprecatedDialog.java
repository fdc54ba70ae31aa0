/*
 * Shows an update notice through one shared instance that getInstance creates on first use. show
 * builds a new dialog unless the same activity already has one on screen.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import android.app.Activity;
import android.app.AlertDialog;

import fr.quamedex.patv_mobile.R;

/**
 * Told when the platform says this version of the app is deprecated: asks for an update.
 */
public class DeprecatedDialog {

    private static DeprecatedDialog instance;

    private AlertDialog mDialog;
    private Activity mActivity;

    public static DeprecatedDialog getInstance() {
        if (instance == null) {
            instance = new DeprecatedDialog();
        }
        return instance;
    }

    public void show(Activity activity) {
        // A notice already showing on this activity is kept. Another activity, or a dismissed
        // dialog, gets a new one.
        if (mDialog != null && mDialog.isShowing() && mActivity == activity) {
            return;
        }
        mActivity = activity;
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.deprecatedTitle)
                .setMessage(R.string.deprecatedMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

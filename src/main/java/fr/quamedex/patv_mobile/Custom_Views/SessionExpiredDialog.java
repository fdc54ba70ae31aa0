package fr.quamedex.patv_mobile.Custom_Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;

import org.json.JSONObject;

/**
 * Told when the platform refuses the stored token. OK forgets the token and the user, and
 * restarts the app from its launch screen, which then asks to sign in.
 */
public class SessionExpiredDialog {

    private static SessionExpiredDialog instance;

    private AlertDialog mDialog;
    private Activity mActivity;

    public static SessionExpiredDialog getInstance() {
        if (instance == null) {
            instance = new SessionExpiredDialog();
        }
        return instance;
    }

    /**
     * Shown once per screen, however many requests failed.
     */
    public void show(final Activity activity) {
        if (mDialog != null && mDialog.isShowing() && mActivity == activity) {
            return;
        }
        mActivity = activity;
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sessionExpiredTitle)
                .setMessage(R.string.sessionExpiredMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().setUserToken("");
                        App.getInstance().setUserJSON(new JSONObject());
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}

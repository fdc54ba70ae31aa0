package fr.quamedex.patv_mobile.Models;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.quamedex.patv_mobile.R;

/**
 * The overlay every screen uses: a busy spinner (with or without a message) while waiting, then a
 * check or cross popup with the outcome. One overlay at a time; a new one replaces the old one.
 */
public class InfoManager {

    /**
     * A popup goes away by itself after this delay, or when touched.
     */
    public static final long POPUP_DURATION = 2500;

    private Dialog mDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void showProgress(Activity activity) {
        showProgress(activity, null);
    }

    public void showProgress(Activity activity, String message) {
        show(activity, new ProgressBar(activity), message, false, null);
    }

    public void showPopupCross(Activity activity, String message) {
        show(activity, icon(activity, R.drawable.cross), message, true, null);
    }

    /**
     * onDismiss runs once the popup is gone, whether touched or timed out (not on hide()).
     */
    public void showPopupCheck(Activity activity, String message, Runnable onDismiss) {
        show(activity, icon(activity, R.drawable.check), message, true, onDismiss);
    }

    /**
     * Removes whatever is shown, without running a popup's onDismiss.
     */
    public void hide() {
        mHandler.removeCallbacksAndMessages(null);
        if (mDialog != null) {
            Dialog dialog = mDialog;
            mDialog = null;
            dialog.setOnDismissListener(null);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its activity is already gone
            }
        }
    }

    private static ImageView icon(Activity activity, int drawable) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(drawable);
        return imageView;
    }

    private void show(Activity activity, View indicator, String message, boolean isPopup, final Runnable onDismiss) {
        hide();

        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        content.setMinimumWidth((int) (120 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(12 * density);
        content.setBackground(background);
        content.addView(indicator, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
        if (message != null && !message.isEmpty()) {
            TextView textView = new TextView(activity);
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, padding / 2, 0, 0);
            // Its own width, not the parent's: a matching width would keep the box at its minimum.
            content.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The spinner stays until hide(); a popup goes on a touch or after POPUP_DURATION.
        dialog.setCancelable(isPopup);
        dialog.setCanceledOnTouchOutside(isPopup);
        if (isPopup) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    mHandler.removeCallbacksAndMessages(null);
                    if (mDialog == dialog) {
                        mDialog = null;
                    }
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            });
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, POPUP_DURATION);
        }
        mDialog = dialog;
        dialog.show();
    }
}

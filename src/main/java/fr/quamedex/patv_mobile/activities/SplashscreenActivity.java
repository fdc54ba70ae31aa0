/*
 * Routes the user at startup. onCreate loads the stored user and token from shared preferences,
 * and onPostCreate then schedules the switch. The switch opens MainActivity when both values are
 * non-empty, opens LoginActivity otherwise, and finishes so Back doesn't return here. The delay is
 * zero, so the switch runs once the main thread finishes its current work.
 */
package fr.quamedex.patv_mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import fr.quamedex.patv_mobile.R;

public class SplashscreenActivity extends Activity {

    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 0;

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            // Both values default to the empty string, so a missing key counts as not logged in.
            if (!mUser.equals("") && !mToken.equals("")) {
                intent = new Intent(mContext, MainActivity.class);
            } else {
                intent = new Intent(mContext, LoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out); // Transition
            finish();
        }
    };

    private static SharedPreferences sharedPref;
    private static Context mContext;
    private static String mToken;
    private static String mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_splashscreen);
        sharedPref = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        mUser = sharedPref.getString("fr.quamedex.patv_mobile.user", "");
        mToken = sharedPref.getString("fr.quamedex.patv_mobile.token", "");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Schedules the switch to the next activity in [delayMillis] milliseconds,
     * canceling any previously scheduled switch.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}

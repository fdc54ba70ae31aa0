/*
 * Shows the splash layout and reads the stored user and token from private shared preferences in
 * onCreate. Once creation ends, onPostCreate posts a runnable that opens MainActivity when both
 * values are non-empty and LoginActivity otherwise, then closes the splash. The runnable reads the
 * static fields set in onCreate, so it must run after onCreate.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import fr.quamedex.patv_mobile.activities.LoginActivity;
import fr.quamedex.patv_mobile.activities.MainActivity;

public class SplashscreenActivity extends Activity {
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            Class nextActivityClass = LoginActivity.class;
            // Absent keys read back as the default given in onCreate, which fails this test, so
            // either value missing leads to the login screen.
            if (!"".equals(mUser) && !"".equals(mToken))
                nextActivityClass = MainActivity.class;

            Intent nextActivityIntent = new Intent(mContext, nextActivityClass);

            startActivity(nextActivityIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            // Finishing removes the splash from the back stack, so Back from the next activity
            // does not return here.
            finish();
        }
    };

    /**
     * Even at zero the runnable goes through the message queue, so it runs after the current
     * lifecycle callback returns.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 0;

    private static Context mContext;
    private static SharedPreferences sharedPref;

    private static String mToken;
    private static String mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window is built.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_splashscreen);

        // recuperation des sharedPreferences
        sharedPref = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        mUser = sharedPref.getString("fr.quamedex.patv_mobile.user", "");
        mToken = sharedPref.getString("fr.quamedex.patv_mobile.token", "");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Leave the splash screen for the next activity once created
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    private void delayedHide(int delayMillis) {
        // Clearing any pending run first means a repeated call starts the next activity only once.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}

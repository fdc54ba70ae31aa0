/*
 * Screen tests for the account page of MainActivity and for the platform refusing a session token.
 * Each test signs in through the base class, builds a screen, and waits for the platform's answers
 * on the main looper. A refused request posts a UserEvent through WebRequest.postUserEvent. The
 * tests check that one sign-in-again dialog shows however many requests fail, that confirming it
 * clears the token and the user, and that the splash screen then goes to login.
 */
package fr.quamedex.patv_mobile.activities;

import static fr.quamedex.patv_mobile.activities.StartScreensTest.hasAvatar;
import static fr.quamedex.patv_mobile.activities.StartScreensTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.events.UserEvent;
import fr.quamedex.patv_mobile.fragments.AccountFragment;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The account page of the main screen, and the end of an expired session.
 */
public class AccountScreensTest extends ScreensTestBase {

    /** Screens of earlier tests are never stopped: a bus of their own leaves them out of these. */
    @Before
    public void freshEventBus() throws Exception {
        // EventBus.getDefault creates a new bus when its static instance is null, so clearing it
        // drops every subscriber left by earlier tests' screens.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The main screen turned to its account page, as a tap on its tab does. */
    private View accountPage(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.pagerMain)).setCurrentItem(1);
        // Idling lets the pager create and attach the page 1 fragment before the fragment manager
        // is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountFragment) {
                return fragment.getView();
            }
        }
        // Reached when no AccountFragment is attached after the page change.
        throw new AssertionError("no account page");
    }

    @Test
    public void accountShowsTheUserAndOpensPrivacyAndBeacons() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = accountPage(main);

        assertEquals("Claire Martin", ((TextView) page.findViewById(R.id.username)).getText().toString());
        // The avatar is loaded asynchronously from getAvatarUrl, so the check is polled rather
        // than asserted once.
        waitFor(() -> hasAvatar(page));
        // No Play services here: their own dialog says so, and no push token is sought.
        assertEquals(1, showing(main, main.getString(com.google.android.gms.base.R.string.common_google_play_services_unsupported_text,
                main.getString(R.string.app_name))).size());

        // A browser on the phone opens the privacy page.
        Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse(WebConstants.getPrivacyUrl(main)));
        // The package manager resolves no activity for this intent until one is added; the browser
        // entry lets the privacy click find a handler, so its start is recorded.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.exemple.navigateur";
        browser.activityInfo.name = "Navigateur";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(privacy, browser);
        page.findViewById(R.id.privacyTextView).performClick();
        Intent viewed = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals(WebConstants.getPrivacyUrl(main), viewed.getDataString());

        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The beacons entry is the list's second row; this relies on the account list's order.
        View beacons = list.getChildAt(1);
        assertEquals(main.getString(R.string.beacons), ((TextView) beacons.findViewById(R.id.titleTextView)).getText().toString());
        beacons.performClick();
        assertEquals(BeaconsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noBeaconsEntryWithoutBeaconRights() throws Exception {
        signIn("paul.bernard@exemple.fr", "aidant2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = accountPage(main).findViewById(R.id.recyclerView);
        // For this account the whole list is empty, so the beacons entry is not shown.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theAccountPageOpensWithNoStoredUser() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Removing the stored user JSON leaves only the token; the page must still open, showing
        // an empty name.
        App.getInstance().getSharedPreferences("PATV_Mobile_prefs", 0).edit().remove("fr.quamedex.patv_mobile.user").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("", ((TextView) accountPage(main).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void anExpiredSessionAsksToSignInAgain() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // A token the platform refuses, so every request of the next screen fails.
        App.getInstance().setUserToken("expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String title = main.getString(R.string.sessionExpiredTitle);
        waitFor(() -> !showing(main, title).isEmpty());
        // The failed request's own message gives way to this one.
        assertTrue(showing(main, main.getString(R.string.errorInternetNotAvailable)).isEmpty());
        ((AlertDialog) showing(main, title).get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the sign-out and the activity start queued by the button.
        shadowOf(Looper.getMainLooper()).idle();

        // After confirming, the token is empty and the stored user has no id, so a new screen
        // cannot reuse the session.
        assertEquals("", App.getInstance().getUserToken());
        assertFalse(App.getInstance().getUserJSON().has("id"));
        Intent launcher = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), launcher.getComponent().getClassName());
        // The splash built from the recorded intent now finds no session and goes on to
        // LoginActivity.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Filled by onUserEvent only while the test is registered on the bus.
     */
    private final List<UserEvent> events = new ArrayList<>();

    @Subscribe
    public void onUserEvent(UserEvent event) {
        events.add(event);
    }

    @Test
    public void aScreenWhoseRequestsAreAllRefusedAsksOnce() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        App.getInstance().setUserToken("expired");
        // Registers on the bus created fresh by freshEventBus, so only this dashboard's events are
        // counted.
        EventBus.getDefault().register(this);
        CaredDashboardActivity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class,
                new Intent().putExtra("json", new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont").toString())).setup().get();

        // notifications, indicators, devices and caregivers
        waitFor(() -> events.size() == 4);
        // Four refused requests posted four events, yet only one session dialog must be showing.
        EventBus.getDefault().unregister(this);
        assertEquals(1, showing(dashboard, dashboard.getString(R.string.sessionExpiredTitle)).size());
    }
}

/*
 * Drives the launch screen, the sign-in screen and the main list in Robolectric against the local
 * platform server the base class starts for each test from its seed file. Each test builds
 * activities with Robolectric and polls with waitFor, which idles the main looper until Volley's
 * answers reach the screens. Started activities are read back as intents from the shadows rather
 * than really launched. A session comes either from the base class's signIn, which stores the
 * token and user in the App singleton, or from clicking through LoginActivity. showing and
 * hasAvatar are poll conditions that inspect the current UI once per call.
 */
package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launch, sign-in and the cared persons list.
 */
public class StartScreensTest extends ScreensTestBase {

    /**
     * The dialogs of this screen showing a view with this text (screens of earlier tests stay
     * registered for events, and show their own).
     */
    static List<Dialog> showing(Activity screen, String text) {
        // Collects every match instead of returning the first, so callers test for emptiness; a
        // dialog counts only if its context unwraps to this exact screen.
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may wrap the activity in one or more ContextWrappers; the loop
            // peels them until it reaches the screen or a context that wraps nothing more, so a
            // dialog of another screen ends on a non-matching context.
            while (context != screen && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT on TextViews is a case-insensitive substring match, so the text
            // only has to appear inside a view's text.
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // isShowing is checked because getShownDialogs keeps dialogs that were shown at some
            // point, including ones since dismissed.
            if (context == screen && dialog.isShowing() && !found.isEmpty()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static String row(RecyclerView list, int position) {
        // Reads the laid-out child at that index, not the adapter item, so it only works once the
        // rows are on screen; callers wait for the child count first.
        return ((TextView) list.getChildAt(position).findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * The server's avatars are 96 px wide; the default one is 48. The image loader hands its
     * answers over 100 ms later, so the clock moves on.
     */
    static boolean hasAvatar(View view) {
        // Moving the virtual clock 100 ms on each poll lets the loader's delayed hand-over run;
        // idle() alone runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView avatar = view.findViewById(R.id.imageView);
        // The instanceof check comes first so a default image that is not a bitmap returns false
        // instead of failing the cast.
        return avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96;
    }

    private LoginActivity submit(String email, String password) {
        // setup() runs create, start and resume, so the fields exist before the text is set; the
        // click then goes through the screen's own handling.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void launcherWithNothingStoredOpensSignIn() {
        // No signIn here, so App holds no session; the idle lets the splash's posted work run
        // before the started activity is read.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash must also finish itself, not only start the sign-in screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherWithAStoredSessionOpensTheMainScreen() throws Exception {
        // signIn sends request 1 directly and stores the session, so the splash finds it on
        // launch.
        signIn("claire.martin@exemple.fr", "aidant1");
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheSessionAndTheMainScreenListsTheCaredPersons() throws Exception {
        LoginActivity login = submit("claire.martin@exemple.fr", "aidant1");

        // Finishing is the sign that the login answer arrived and was handled; the intent and the
        // stored session are only read after it.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored user must be the seeded account with id 101 and the token non-empty, showing
        // the session went into App.
        assertEquals("101", App.getInstance().getUserJSON().getString("id"));
        assertFalse(App.getInstance().getUserToken().isEmpty());

        // Building MainActivity with the intent LoginActivity started keeps any extras it passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(android.R.id.list);
        // Both rows and both server avatars must be present in the same poll; the order checked
        // next is the order the list shows.
        waitFor(() -> list.getChildCount() == 2 && hasAvatar(list.getChildAt(0)) && hasAvatar(list.getChildAt(1)));
        assertEquals("Jeanne Dupont", row(list, 0));
        assertEquals("Henri Leroy", row(list, 1));
    }

    @Test
    public void signInWithAnEmptyPasswordSendsNothing() throws Exception {
        LoginActivity login = submit("claire.martin@exemple.fr", "");

        EditText password = login.findViewById(R.id.passwordEditText);
        // The empty password is rejected on the field itself, and no dialog of any kind was shown
        // during the test.
        assertEquals(login.getString(R.string.fieldRequiredError), password.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStaysOnSignIn() throws Exception {
        LoginActivity login = submit("claire.martin@exemple.fr", "aidant2");

        // The message is looked for only in this login's dialogs, because screens from earlier
        // tests may still receive events and show the same text.
        waitFor(() -> !showing(login, login.getString(R.string.wrongCredentials)).isEmpty());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The token stays the empty string: a refused sign-in stores nothing.
        assertEquals("", App.getInstance().getUserToken());
    }

    @Test
    public void signInWithoutThePlatformTellsTheConnectionFailed() throws Exception {
        // With the server stopped before the submit, the request fails at the connection, which
        // must bring up the no-internet message rather than wrong credentials.
        server.stop();
        LoginActivity login = submit("claire.martin@exemple.fr", "aidant1");

        waitFor(() -> !showing(login, login.getString(R.string.errorInternetNotAvailable)).isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theListRefreshesOnResumeAndATapOpensThatPersonsDashboard() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 2);

        // While the main screen is away, Henri stops being Claire's cared person.
        controller.pause();
        // Henri's record loses its caregivers entry under the server object's lock while the
        // screen is paused; the list fetched on resume no longer holds him.
        synchronized (server) {
            henri().remove("caregivers");
        }
        controller.resume();
        waitFor(() -> list.getChildCount() == 1);
        // One person left, but the dashboard opens by itself only on the first resume.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tapping the one remaining row must start the dashboard with that person's JSON as the
        // json extra.
        list.getChildAt(0).performClick();
        Intent dashboard = shadowOf(main).getNextStartedActivity();
        assertEquals(CaredDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("Jeanne", new JSONObject(dashboard.getStringExtra("json")).getString("first_name"));
    }

    @Test
    public void theOnlyCaredPersonsDashboardOpensAfterSignIn() throws Exception {
        // Paul's seeded account has a single cared person, id 111, so the main screen opens that
        // dashboard without a tap.
        signIn("paul.bernard@exemple.fr", "aidant2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent, since getNextStartedActivity
        // removes it from the shadow's queue on each call.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(CaredDashboardActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("111", new JSONObject(next[0].getStringExtra("json")).getString("id"));
    }

    /** The stand-in's record of Henri Leroy. */
    @SuppressWarnings("unchecked")
    private JSONObject henri() throws Exception {
        // Reads the server's private users list by reflection; the returned JSONObject is the
        // element held in that list, so edits to it change what the server holds.
        Field field = server.getClass().getDeclaredField("users");
        field.setAccessible(true);
        for (JSONObject user : (List<JSONObject>) field.get(server)) {
            if (user.getString("id").equals("112")) {
                return user;
            }
        }
        // Reached only when no user in the list has id 112.
        throw new AssertionError("no Henri");
    }
}

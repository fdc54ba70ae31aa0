package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.ListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Launch, sign-in and the cared persons list.
 */
public class StartScreensTest extends ScreensTestBase {

    @Test
    public void launcherWithNothingStoredOpensSignIn() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("claire.martin@exemple.fr");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("aidant1");
        login.findViewById(R.id.loginButton).performClick();

        ShadowActivity shadow = shadowOf(login);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("101", App.getInstance().getUserJSON().getString("id"));
        assertTrue(!App.getInstance().getUserToken().isEmpty());
    }

    @Test
    public void signInWithAnEmptyPasswordSendsNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("claire.martin@exemple.fr");
        login.findViewById(R.id.loginButton).performClick();

        EditText password = login.findViewById(R.id.passwordEditText);
        assertEquals(login.getString(R.string.fieldRequiredError), password.getError().toString());
        assertEquals("", App.getInstance().getUserToken());
    }

    @Test
    public void mainScreenListsTheCaredPersonsAndOpensOneDashboard() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        list.getChildAt(1).performClick();

        Intent dashboard = shadowOf(main).getNextStartedActivity();
        assertEquals(CaredDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("112", new JSONObject(dashboard.getStringExtra("json")).getString("id"));
    }
}

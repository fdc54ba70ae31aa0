package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import fr.quamedex.patv_mobile.Models.InfoManager;
import fr.quamedex.patv_mobile.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Looper;

/**
 * The cared person's dashboard and the text message to their TV.
 */
public class DashboardScreensTest extends ScreensTestBase {

    private CaredDashboardActivity openDashboard(String id, String firstName, String lastName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("json",
                new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName).toString());
        return Robolectric.buildActivity(CaredDashboardActivity.class, intent).setup().get();
    }

    private static Intent click(CaredDashboardActivity dashboard, ListView list, int row) {
        list.performItemClick(null, row, row);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void dashboardRowsFollowThePersonsDevices() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Jeanne: a Luna 4 transmitter, a Luna Media and a motion detector; nothing to locate
        CaredDashboardActivity dashboard = openDashboard("111", "Jeanne", "Dupont");
        ListView list = dashboard.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The faded header leaves the other @color/primary backgrounds (action bars) whole.
        assertEquals(255, dashboard.getDrawable(R.color.primary).getAlpha());

        assertEquals(FollowUpActivity.class.getName(), click(dashboard, list, 0).getComponent().getClassName());
        Intent audio = click(dashboard, list, 2);
        assertEquals(AudioListActivity.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getBooleanExtra("isLunaCompatible", false));
        Intent text = click(dashboard, list, 4);
        assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("111", text.getStringExtra("idAide"));
    }

    @Test
    public void aLocalizableDeviceAddsTheMapRowAndNoMediaDeviceGivesNoPhotos() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Henri: a Luna Mobile and a smoke detector
        CaredDashboardActivity dashboard = openDashboard("112", "Henri", "Leroy");
        ListView list = dashboard.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 6);

        assertEquals(MapActivity.class.getName(), click(dashboard, list, 5).getComponent().getClassName());
        Intent photos = click(dashboard, list, 3);
        assertEquals(NoMediaActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("photo", photos.getStringExtra("error"));
        assertEquals("Henri", photos.getStringExtra("label"));
    }

    @Test
    public void textMessageIsSentAndTheScreenCloses() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        TextActivity text = Robolectric.buildActivity(TextActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("idAide", "111")).setup().get();
        ((EditText) text.findViewById(R.id.editTextMessage)).setText("Bonne journée !");
        text.findViewById(R.id.buttonEnvoyer).performClick();

        // The success popup closes the screen once it goes away.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
            return text.isFinishing();
        });
    }
}

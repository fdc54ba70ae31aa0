/*
 * Drives the cared person's dashboard, devices list and text message screens in Robolectric after
 * signIn, against the platform server the base class holds, and checks their rows, the screens
 * each row starts and what the server stored. The person reaches the dashboard as JSON in the
 * "json" extra, the devices screen through the static CaredDashboardActivity.mAide, and the text
 * screen as an "idAide" id. Several tests hold the server's monitor while building a screen, so
 * they can check the screen before the platform answers. waitFor polls, often while advancing the
 * main looper, until asynchronous loads have landed.
 */
package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.quamedex.patv_mobile.Models.InfoManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.os.Looper;

/**
 * The cared person's dashboard, their connected objects and the text message to their TV.
 */
public class DashboardScreensTest extends ScreensTestBase {

    /**
     * Serialises id, first_name and last_name into one JSON string for the "json" extra; setup()
     * runs the whole create, start and resume sequence before the activity is returned.
     */
    private CaredDashboardActivity openDashboard(String id, String firstName, String lastName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("json",
                new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName).toString());
        return Robolectric.buildActivity(CaredDashboardActivity.class, intent).setup().get();
    }

    /**
     * Taps a row with a null view and an id equal to its position, then takes the next started
     * activity off the shadow's queue, so each call sees only what its own tap started, or null if
     * the tap started nothing.
     */
    private static Intent click(CaredDashboardActivity dashboard, ListView list, int row) {
        list.performItemClick(null, row, row);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /**
     * Gives the resource id the shadow recorded when the drawable was made, so an image can be
     * compared with R.drawable constants rather than with bitmaps.
     */
    private static int shownResource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the server's private field by name through reflection and casts it unchecked; the list
     * returned is the object the server holds, so anything a test adds to it becomes part of the
     * server's data.
     */
    @SuppressWarnings("unchecked")
    private List<JSONObject> stored(String name) throws Exception {
        Field field = PlatformServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<JSONObject>) field.get(server);
    }

    @Test
    public void dashboardRowsFollowThePersonsDevices() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Jeanne: a Luna 4 transmitter, a Luna Media and a motion detector; nothing to locate
        CaredDashboardActivity dashboard = openDashboard("111", "Jeanne", "Dupont");
        ListView list = dashboard.findViewById(R.id.list);
        ImageView avatar = dashboard.findViewById(R.id.profileImageView);
        ImageView smiley = dashboard.findViewById(R.id.smiley);
        // Volley hands images over in batches 100 ms apart.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Five rows is the full set for a person with a media device and nothing to locate;
            // the poll also waits for the smiley, a non-default avatar and the first row's date,
            // which all arrive separately.
            return list.getAdapter().getCount() == 5 && smiley.getVisibility() == View.VISIBLE
                    && shownResource(avatar) != R.drawable.avatar_default
                    && list.getAdapter().getView(0, null, list).findViewById(R.id.dateTextView).getVisibility() == View.VISIBLE;
        });
        // The faded header leaves the other @color/primary backgrounds (action bars) whole.
        assertEquals(255, dashboard.getDrawable(R.color.primary).getAlpha());
        // The action bar title is the first and last names from the intent's JSON, joined by one
        // space.
        assertEquals("Jeanne Dupont", dashboard.getSupportActionBar().getTitle());
        // two good notes (CAVA, SOMBON) against one bad (MORBAD)
        assertEquals(R.drawable.smiley1, shownResource(smiley));
        TextView latest = list.getAdapter().getView(0, null, list).findViewById(R.id.dateTextView);
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertTrue(latest.getText().toString().startsWith("Dernière notification le "));

        // Rows 0 to 4 open follow-up, devices, audio, photos and text in that order; photos and
        // text carry the person's id as "idAide".
        assertEquals(FollowUpActivity.class.getName(), click(dashboard, list, 0).getComponent().getClassName());
        assertEquals(DevicesActivity.class.getName(), click(dashboard, list, 1).getComponent().getClassName());
        Intent audio = click(dashboard, list, 2);
        assertEquals(AudioListActivity.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getBooleanExtra("isLunaCompatible", false));
        Intent photos = click(dashboard, list, 3);
        assertEquals(PhotosListActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("111", photos.getStringExtra("idAide"));
        Intent text = click(dashboard, list, 4);
        assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("111", text.getStringExtra("idAide"));
    }

    @Test
    public void aLocalizableDeviceAddsTheMapRowAndNoMediaDeviceGivesNoPhotosOrText() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Adds a CAVAPAS note for person 112 to the server's notifications before the dashboard
        // asks for them, so the smiley has a note to count.
        stored("notifications").add(new JSONObject().put("id", "900").put("cared_id", "112").put("type", "CAVAPAS")
                .put("created_at", "2020-01-01T10:00:00.000Z").put("issuer_id", "101").put("issuer_label", "Claire Martin"));
        // Henri: a Luna Mobile and a smoke detector
        CaredDashboardActivity dashboard = openDashboard("112", "Henri", "Leroy");
        ListView list = dashboard.findViewById(R.id.list);
        ImageView smiley = dashboard.findViewById(R.id.smiley);
        // The sixth row exists only because Henri has a device that can be located; it is appended
        // after the five usual rows, at index 5.
        waitFor(() -> list.getAdapter().getCount() == 6 && smiley.getVisibility() == View.VISIBLE);
        // one bad note, no good one
        assertEquals(R.drawable.smiley2, shownResource(smiley));

        assertEquals(MapActivity.class.getName(), click(dashboard, list, 5).getComponent().getClassName());
        // With no media device, the photos and text rows both open NoMediaActivity; "error" names
        // which one it is and "label" carries the first name.
        Intent photos = click(dashboard, list, 3);
        assertEquals(NoMediaActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("photo", photos.getStringExtra("error"));
        assertEquals("Henri", photos.getStringExtra("label"));
        Intent text = click(dashboard, list, 4);
        assertEquals(NoMediaActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("text", text.getStringExtra("error"));
    }

    @Test
    public void devicesShowTheCachedListThenTheServersWithoutTransmitters() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Sets the static person that the devices screen reads, with one cached CTV device, as the
        // dashboard would leave it.
        CaredDashboardActivity.mAide = new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont")
                .put("devices", new JSONArray().put(new JSONObject().put("id", "202").put("type", "CTV").put("vid", "C7000017")));
        DevicesActivity devices;
        // The platform answers once it is let go: the cached list shows first.
        synchronized (server) {
            // The server cannot answer while its monitor is held, so the single row here can only
            // come from the cached devices in mAide.
            devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            assertEquals(1, ((ListView) devices.findViewById(R.id.listView)).getAdapter().getCount());
        }
        ListView list = devices.findViewById(R.id.listView);

        // the Luna Media and the motion detector; the Luna 4 transmitter is left out
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 is the motion detector; its title, status text and status icon are all built from
        // the server's device data.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Détecteur de mouvement", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("En fonctionnement", ((TextView) row.findViewById(R.id.infoTextView)).getText().toString());
        assertEquals(R.drawable.technical_status_up, shownResource(row.findViewById(R.id.alertImageView)));
        ImageView picture = row.findViewById(R.id.productImageView);
        // The product picture loads asynchronously; each poll moves the looper on by 100 ms until
        // a drawable is set.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });
    }

    @Test
    public void answersWithoutTheirListsAndAScreenRestoredWithoutThePersonKeepTheScreensOpen() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        CaredDashboardActivity dashboard;
        synchronized (server) {
            // Inside the monitor, both routes get an empty JSON object with no list, which the
            // dashboard must treat as having no devices.
            dashboard = openDashboard("111", "Jeanne", "Dupont");
            answer("/api/devices", new JSONObject());
            answer("/api/caregivers", new JSONObject());
        }
        // no devices: the two first rows only
        assertEquals(2, ((ListView) dashboard.findViewById(R.id.list)).getAdapter().getCount());
        DevicesActivity devices;
        synchronized (server) {
            devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            // An answer with no device list leaves the devices screen with zero rows instead of
            // the cached ones.
            answer("/api/devices", new JSONObject());
        }
        assertEquals(0, ((ListView) devices.findViewById(R.id.listView)).getAdapter().getCount());
        // the app's process restored on the devices screen: the dashboard's person is not loaded
        CaredDashboardActivity.mAide = null;
        // With mAide null, the test passes only if setup() completes without throwing.
        Robolectric.buildActivity(DevicesActivity.class).setup();
    }

    @Test
    public void textMessageIsSentAndTheScreenCloses() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        TextActivity text = Robolectric.buildActivity(TextActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("idAide", "111")).setup().get();
        EditText message = text.findViewById(R.id.editTextMessage);
        // An empty message only sets fieldRequiredError on the field; the single stored message
        // found later shows that this tap sent nothing.
        text.findViewById(R.id.buttonEnvoyer).performClick();
        assertEquals(text.getString(R.string.fieldRequiredError), message.getError().toString());

        message.setText("Bonne journée !");
        text.findViewById(R.id.buttonEnvoyer).performClick();
        // The success popup closes the screen once it goes away.
        waitFor(() -> {
            // Each poll moves the clock on by one popup duration, so the screen closes once the
            // success popup has been dismissed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
            return text.isFinishing();
        });
        List<JSONObject> messages = stored("textMessages");
        // Exactly one message was stored, addressed by mediaModule_id to the person's media device
        // with the typed text.
        assertEquals(1, messages.size());
        // Jeanne's Luna Media
        assertEquals("202", messages.get(0).getString("mediaModule_id"));
        assertEquals("Bonne journée !", messages.get(0).getString("message"));
    }

    @Test
    public void aTextRefusedByThePlatformLeavesTheScreenOpen() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Henri has no Luna Media to show it
        TextActivity text = Robolectric.buildActivity(TextActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("idAide", "112")).setup().get();
        ((EditText) text.findViewById(R.id.editTextMessage)).setText("Bonne journée !");
        // Henri has no Luna Media, so the platform refuses the send and the screen shows an error
        // popup instead of closing.
        text.findViewById(R.id.buttonEnvoyer).performClick();

        ArrayList<View> shown = new ArrayList<>();
        waitFor(() -> {
            // Polls the latest dialog and collects any view in its window whose text contains the
            // errorInternetNotAvailable string, stopping once at least one is found.
            Dialog popup = ShadowDialog.getLatestDialog();
            if (popup != null && popup.isShowing()) {
                popup.getWindow().getDecorView().findViewsWithText(shown, text.getString(R.string.errorInternetNotAvailable), View.FIND_VIEWS_WITH_TEXT);
            }
            return !shown.isEmpty();
        });
        // Once a full popup duration has passed, the screen is still open and the typed text is
        // unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
        assertFalse(text.isFinishing());
        assertEquals("Bonne journée !", ((EditText) text.findViewById(R.id.editTextMessage)).getText().toString());
    }
}

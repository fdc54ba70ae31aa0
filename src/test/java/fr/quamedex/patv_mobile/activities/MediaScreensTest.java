package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The cared person's audio messages and photos, listed from the platform.
 */
public class MediaScreensTest extends ScreensTestBase {

    @Before
    public void openJeanne() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        CaredDashboardActivity.mAide = new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont");
    }

    @Test
    public void audioListShowsTheTransmitterMessages() throws Exception {
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class,
                new android.content.Intent().putExtra("isLunaCompatible", true)).setup().get();

        RecyclerView list = audio.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, audio.findViewById(R.id.holder).getVisibility());
        TextView name = list.getChildAt(0).findViewById(R.id.nameTextView);
        assertEquals(true, name.getText().toString().startsWith(audio.getString(R.string.messageFrom)));
    }

    @Test
    public void audioListOfAPersonWithoutCompatibleTransmitterAsksNothing() {
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class).setup().get();

        assertEquals(View.GONE, audio.findViewById(R.id.bottomButtonLayout).getVisibility());
        assertEquals(audio.getString(R.string.lunaNotCompatibleWithAudioMessages, "Jeanne Dupont"),
                ((TextView) audio.findViewById(R.id.holder_textView)).getText().toString());
    }

    @Test
    public void photosListShowsTheMediaModulePhotos() throws Exception {
        PhotosListActivity photos = Robolectric.buildActivity(PhotosListActivity.class).setup().get();

        RecyclerView list = photos.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, photos.findViewById(R.id.holder).getVisibility());
        assertEquals("Anniversaire de Jeanne",
                ((TextView) list.getChildAt(0).findViewById(R.id.annotationTextView)).getText().toString());
    }

    @Test
    public void recordedMessageIsSentForThePerson() throws Exception {
        AudioListActivity.idAide = "111";
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        View send = audio.findViewById(R.id.sendLayout);
        assertEquals(false, send.isEnabled());

        audio.findViewById(R.id.recordButton).performClick();
        // what the microphone gave (Robolectric's recorder writes no file)
        FileOutputStream recorded = new FileOutputStream(new File(audio.getFilesDir(), "audio_message.m4a"));
        recorded.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        recorded.close();
        audio.findViewById(R.id.recordButton).performClick();
        send.performClick();

        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return audio.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
        Field stored = PlatformServer.class.getDeclaredField("audioMessages");
        stored.setAccessible(true);
        List<?> messages = (List<?>) stored.get(server);
        assertEquals(2, messages.size());
        assertEquals("111", ((JSONObject) messages.get(1)).getString("cared_id"));
    }
}

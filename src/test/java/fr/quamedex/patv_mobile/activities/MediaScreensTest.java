package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.R;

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
}

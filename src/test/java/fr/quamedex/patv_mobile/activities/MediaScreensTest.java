/*
 * Tests the cared person's audio list, recording screen, photo grid, photo viewer and picked-photo
 * screen under Robolectric, against the platform server. Playback goes through ShadowMediaPlayer,
 * so each test registers a duration, or an exception, for every address it plays. Gallery pictures
 * come from PNG bytes registered on the shadow content resolver. Most checks end with waitForRows,
 * which takes the latest dialog as the loading dialog, so it has to be called right after the
 * action that starts a reload. Screens that a list starts are built by hand from its next started
 * intent, and the list is paused before that and resumed after, so that resuming reloads it.
 */
package fr.quamedex.patv_mobile.activities;

import static fr.quamedex.patv_mobile.activities.StartScreensTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.quamedex.patv_mobile.Custom_Views.AudioListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ImagePicker;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The cared person's audio messages and photos, listed, played, shown, changed and sent through
 * the platform.
 */
public class MediaScreensTest extends ScreensTestBase {

    /**
     * Signs in and sets the static person whose name appears on the screens, for example "Jeanne
     * Dupont" in the audio list's message.
     */
    @Before
    public void openJeanne() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        CaredDashboardActivity.mAide = new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont");
    }

    /**
     * Passed to the audio list to enable audio messages; without this extra, the list hides its
     * button and shows the not-compatible message.
     */
    private static final Intent LUNA = new Intent().putExtra("isLunaCompatible", true);

    /** Waits until the screen's reload (begun just before) has answered and gave that many rows. */
    private static void waitForRows(RecyclerView list, int rows) throws InterruptedException {
        // The dialog is captured before waiting, so any dialog shown after the reload began would
        // be taken instead. The condition needs the dialog hidden and both the adapter count and
        // the laid-out children equal to rows.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing() && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    /** The positive button of the question last asked. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A picture of that size in the phone's gallery, as the picker returns it. */
    private static Uri picture(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a grey PNG of the given size. The content Uri ends in the width, so pictures of
        // different widths get different addresses.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/" + width);
        // The supplier makes a fresh stream on each open, so the picture can be read more than
        // once, for example once for its size and once to decode it.
        shadowOf(App.getInstance().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return picked;
    }

    /** Long press on a photo, then that entry of its menu. */
    private static void photoMenu(View photo, int entry) {
        photo.performLongClick();
        // The long press shows a popup whose content is either the list of entries itself or a
        // group holding it first; both shapes are handled.
        View content = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        ListView entries = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        entries.performItemClick(null, entry, entry);
    }

    private static ProgressBar progress(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.progress);
    }

    @Test
    public void audioMessagesPlayOneAtATimeAndConfirmedDeletesEmptyTheList() throws Exception {
        // Jeanne's transmitter holds a 2 s message and, newer, a 3 s one
        String served = WebConstants.getDomain() + "/media/audio/";
        // Durations of 2000 ms and 3000 ms for the two seeded files. Each row's progress bar takes
        // its file's duration as its maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served + "audio-seed-1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served + "audio-seed-2.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class, LUNA).setup().get();
        RecyclerView list = audio.findViewById(R.id.list);
        waitForRows(list, 2);
        assertEquals(View.GONE, audio.findViewById(R.id.holder).getVisibility());
        TextView name = list.getChildAt(0).findViewById(R.id.nameTextView);
        assertEquals(true, name.getText().toString().startsWith(audio.getString(R.string.messageFrom)));

        // newest first; playing the second stops the first
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, progress(list, 0).getVisibility());
        assertEquals(3000, progress(list, 0).getMax());
        list.getChildAt(1).findViewById(R.id.container).performClick();
        assertEquals(View.INVISIBLE, progress(list, 0).getVisibility());
        assertEquals(View.VISIBLE, progress(list, 1).getVisibility());
        assertEquals(2000, progress(list, 1).getMax());

        // Row 0 is deleted twice, each deletion confirmed by its dialog, and the list reloads to 1
        // and then 0 rows. The empty-list holder then shows.
        for (int left = 1; left >= 0; left--) {
            list.getChildAt(0).findViewById(R.id.container).performLongClick();
            confirm();
            waitForRows(list, left);
        }
        assertEquals(View.VISIBLE, audio.findViewById(R.id.holder).getVisibility());
        assertEquals(audio.getString(R.string.noAudioMessageToPlay),
                ((TextView) audio.findViewById(R.id.holder_textView)).getText().toString());
    }

    @Test
    public void aPlayingRowBoundAgainStopsItsSound() throws Exception {
        // Only the newer file is registered, since only row 0 is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WebConstants.getDomain() + "/media/audio/audio-seed-2.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class, LUNA).setup().get();
        RecyclerView list = audio.findViewById(R.id.list);
        waitForRows(list, 2);
        list.getChildAt(0).findViewById(R.id.container).performClick();

        // the list binds the row again, as after a reload, while it plays
        ((AudioListAdapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0);
        assertEquals(View.INVISIBLE, progress(list, 0).getVisibility());
    }

    @Test
    public void audioListOfAPersonWithoutCompatibleTransmitterAsksNothing() {
        // Without the LUNA extra, the screen hides the record button and names the person in its
        // message.
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class).setup().get();

        assertEquals(View.GONE, audio.findViewById(R.id.bottomButtonLayout).getVisibility());
        assertEquals(audio.getString(R.string.lunaNotCompatibleWithAudioMessages, "Jeanne Dupont"),
                ((TextView) audio.findViewById(R.id.holder_textView)).getText().toString());
    }

    @Test
    public void recordedMessageIsSentThenListedAndWithoutMicrophoneTheAppSaysSo() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<AudioListActivity> screen = Robolectric.buildActivity(AudioListActivity.class, LUNA).setup();
        AudioListActivity list = screen.get();
        RecyclerView rows = list.findViewById(R.id.list);
        waitForRows(rows, 2);

        // The permission is granted but the device reports no microphone feature, so the first tap
        // only shows the no-microphone dialog. After setting the feature, the second tap starts
        // the recording screen.
        list.findViewById(R.id.bottomButtonLayout).performClick();
        assertEquals(list.getString(R.string.noMicroMessage), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        shadowOf(list.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        list.findViewById(R.id.bottomButtonLayout).performClick();
        screen.pause();

        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View send = audio.findViewById(R.id.sendLayout);
        // Sending is disabled until something has been recorded.
        assertEquals(false, send.isEnabled());
        audio.findViewById(R.id.recordButton).performClick();
        // what the microphone gave (Robolectric's recorder writes no file)
        FileOutputStream recorded = new FileOutputStream(new File(audio.getFilesDir(), "audio_message.m4a"));
        recorded.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        recorded.close();
        audio.findViewById(R.id.recordButton).performClick();
        send.performClick();
        // Idles 500 ms per check until the screen finishes after the upload, then expects
        // RESULT_OK.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return audio.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());

        screen.resume();
        // Resuming reloads the list, which now holds 2 + 1 = 3 messages.
        waitForRows(rows, 3);
    }

    @Test
    public void photosOpenInTheViewerAndAreAnnotatedAndDeletedFromTheGrid() throws Exception {
        PhotosListActivity photos = Robolectric.buildActivity(PhotosListActivity.class).setup().get();
        RecyclerView grid = photos.findViewById(R.id.list);
        waitForRows(grid, 2);
        assertEquals(View.GONE, photos.findViewById(R.id.holder).getVisibility());
        assertEquals("Anniversaire de Jeanne",
                ((TextView) grid.getChildAt(0).findViewById(R.id.annotationTextView)).getText().toString());

        grid.getChildAt(1).performClick();
        // The viewer is a dialog whose first content child holds the ViewPager. It opens on item
        // 1, the photo that was tapped.
        ViewGroup viewer = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        // both pictures are drawn from their addresses (the image loader hands them on after 100 ms)
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pager.getChildCount() == 2
                    && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                    && ((ImageView) pager.getChildAt(1)).getDrawable() instanceof BitmapDrawable;
        });
        ShadowDialog.getLatestDialog().dismiss();

        // the second photo has no caption yet: add one, cut at 50 characters (21)
        photoMenu(grid.getChildAt(1), 0);
        AlertDialog annotate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) annotate.findViewById(R.id.editText)).setText("Jeanne et Paul au bord du lac, un beau jour d'été ensoleillé");
        annotate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView caption = grid.getChildAt(1).findViewById(R.id.annotationTextView);
        waitFor(() -> caption.getText().toString().equals("Jeanne et Paul au bord du lac, un beau jour d'été "));

        // Deletes row 0 twice, each confirmed, and reloads to 1 and then 0 photos; the empty
        // holder then shows.
        for (int left = 1; left >= 0; left--) {
            photoMenu(grid.getChildAt(0), 1);
            confirm();
            waitForRows(grid, left);
        }
        assertEquals(View.VISIBLE, photos.findViewById(R.id.holder).getVisibility());
        assertEquals(photos.getString(R.string.noPhotoToDisplay),
                ((TextView) photos.findViewById(R.id.holder_textView)).getText().toString());
    }

    @Test
    public void aPickedPhotoIsShownThenDroppedOrSent() throws Exception {
        Uri picked = picture(40, 30);
        ActivityController<PhotosListActivity> screen = Robolectric.buildActivity(PhotosListActivity.class).setup();
        PhotosListActivity photos = screen.get();
        RecyclerView grid = photos.findViewById(R.id.list);
        waitForRows(grid, 2);

        // dropped first, then sent (13): only the sent one joins the grid
        for (int button : new int[]{R.id.deleteLayout, R.id.sendLayout}) {
            photos.findViewById(R.id.bottomButtonLayout).performClick();
            shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(picked));
            // Pausing the grid before the photo screen opens means resuming it later triggers the
            // reload that waitForRows watches.
            screen.pause();
            PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();
            assertNotNull(((ImageView) photo.findViewById(R.id.photo)).getDrawable());
            photo.findViewById(button).performClick();
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return photo.isFinishing();
            });
            screen.resume();
            waitForRows(grid, button == R.id.sendLayout ? 3 : 2);
        }
    }

    // ---- rules and error paths under the jobs

    @Test
    public void aMessageThatFailedToLoadPlaysOnTheNextTap() throws Exception {
        DataSource newest = DataSource.toDataSource(WebConstants.getDomain() + "/media/audio/audio-seed-2.wav");
        // The first load of the newer message fails with an IOException. The tap then shows no
        // progress and exactly one no-internet message.
        ShadowMediaPlayer.addException(newest, new IOException("network down"));
        AudioListActivity audio = Robolectric.buildActivity(AudioListActivity.class, LUNA).setup().get();
        RecyclerView list = audio.findViewById(R.id.list);
        waitForRows(list, 2);
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(View.INVISIBLE, progress(list, 0).getVisibility());
        assertEquals(1, showing(audio, audio.getString(R.string.errorInternetNotAvailable)).size());

        // Resetting the shadow clears the exception; the duration is then registered again, and
        // the next tap on the same row must play.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(newest, new ShadowMediaPlayer.MediaInfo(3000, 0));
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, progress(list, 0).getVisibility());
    }

    @Test
    public void aLargePickedPictureIsReadSubsampledToAtMost2048Pixels() throws Exception {
        // A 4000 × 3000 picture is read halved to 2000 × 1500: one halving brings the long side
        // under 2048 and keeps the 4:3 ratio.
        Bitmap read = ImagePicker.getImageFromResult(App.getInstance(), Activity.RESULT_OK,
                new Intent().setData(picture(4000, 3000)));
        assertEquals(2000, read.getWidth());
        assertEquals(1500, read.getHeight());
    }
}

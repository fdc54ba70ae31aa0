package fr.quamedex.patv_mobile.activities;

import static fr.quamedex.patv_mobile.activities.BeaconScreensTest.ADDRESS;
import static no.nordicsemi.android.dfu.DfuBaseService.BROADCAST_PROGRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.DfuService;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Firmware update of a nearby device: the screen a screen opens for it, BLDFU starting the Nordic
 * service through the app's DfuService, the progress and the result. The scanner never reports a
 * device in DFU mode and the known devices list stays empty, so BaseActivity.onBluetoothEvent
 * never opens it by itself: the tests start from its launchBleDfuActivity.
 */
public class BleDfuActivityTest extends ScreensTestBase {

    private ActivityController<BleDfuActivity> controller;
    private BleDfuActivity dfu;
    private ProgressDialog dialog;

    /** The nearby beacon's update, opened from the scanner screen as BaseActivity opens it. */
    private void openDfu() throws Exception {
        BeaconScreensTest.beaconNearby();
        BLEScannerActivity scanner = Robolectric.buildActivity(BLEScannerActivity.class,
                new Intent().putExtra("category", ConnectedObject.ProductCategory.beacon)).setup().get();
        scanner.launchBleDfuActivity(DataManager.getInstance().getDeviceWithAddress(ADDRESS));
        ShadowActivity.IntentForResult opened = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(BleDfuActivity.BLE_DFU_ACTIVITY, opened.requestCode);
        controller = Robolectric.buildActivity(BleDfuActivity.class, opened.intent).setup();
        dfu = controller.get();
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** The next start of the Nordic service, as BLDFU asked for it. */
    private static Intent startedUpdate() {
        Intent started = shadowOf(App.getInstance()).getNextStartedService();
        assertTrue(started == null || started.getComponent().getClassName().equals(DfuService.class.getName()));
        return started;
    }

    /** A progress report about the device, broadcast as the Nordic service broadcasts it. */
    private static void nordicProgress(int progress, int part, int parts) {
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, part).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, parts));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateShowsItsProgressAndCompletes() throws Exception {
        openDfu();
        assertTrue(App.getInstance().ongoingDFU);
        assertEquals("iBKS105", shadowOf(dialog).getTitle());
        assertEquals(dfu.getString(R.string.connecting), shadowOf(dialog).getMessage());
        assertTrue(dialog.isIndeterminate());

        waitFor(() -> shadowOf(App.getInstance()).peekNextStartedService() != null);
        Intent update = startedUpdate();
        assertEquals(ADDRESS, update.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // a beacon's type selects no firmware file
        assertEquals("", update.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI).toString());

        nordicProgress(DfuBaseService.PROGRESS_STARTING, 0, 0);
        assertFalse(dialog.isIndeterminate());
        assertEquals(dfu.getString(R.string.updating), shadowOf(dialog).getMessage());
        // half of the second of two parts: three quarters of the whole
        nordicProgress(50, 2, 2);
        assertEquals(75, dialog.getProgress());
        nordicProgress(DfuBaseService.PROGRESS_COMPLETED, 2, 2);
        assertEquals(100, dialog.getProgress());
        waitFor(() -> dfu.getString(R.string.updateCompleted).equals(shadowOf(dialog).getMessage()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        controller.pause().stop().destroy();
        assertFalse(App.getInstance().ongoingDFU);
    }

    @Test
    public void updateFailsAfterFiveRetriesOfTheNordicService() throws Exception {
        openDfu();
        // the Nordic service runs each start as the system would; without a firmware file it reports
        // an error, and BLDFU starts it again
        int launches = 0;
        long end = System.currentTimeMillis() + 30000;
        while (!dfu.getString(R.string.updateFailed).equals(shadowOf(dialog).getTitle())) {
            Intent update = startedUpdate();
            if (update != null) {
                Robolectric.buildService(DfuService.class, update).create().startCommand(0, ++launches);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        assertEquals(6, launches);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dfu.isFinishing());
        assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, shadowOf(dfu).getResultCode());
    }

    @Test
    public void updateWithoutAnswerGivesUpAfterTheWatchdog() throws Exception {
        openDfu();
        // no word from the Nordic service: 120 s, then 2 s of "update failed"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dfu).getResultCode());
    }

    @Test
    public void updateCompletesWhileTheScreenIsOff() throws Exception {
        openDfu();
        controller.pause().stop();
        // a report every 100 s holds off the 120 s watchdog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        nordicProgress(50, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(dfu.isFinishing());

        nordicProgress(DfuBaseService.PROGRESS_COMPLETED, 1, 1);
        waitFor(() -> dfu.getString(R.string.updateCompleted).equals(shadowOf(dialog).getMessage()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
    }

    @Test
    public void errorFromTheAbortedUpdateIsIgnored() throws Exception {
        openDfu();
        // the watchdog ends the screen, which aborts the update
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dfu).getResultCode());
    }
}

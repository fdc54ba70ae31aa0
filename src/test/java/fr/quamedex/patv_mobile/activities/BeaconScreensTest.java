/*
 * Robolectric tests of the beacon flow: the list reached from the account page, the BLE scanner's
 * list of nearby unconfigured beacons, the map that registers and configures a beacon, and the map
 * that tracks a localizable device. Bluetooth runs through shadows: bluetoothOn grants the
 * permissions, advertise hands one scan result to the app's running scan callback, and a GATT
 * connection is completed by hand so the written slot can be read back. The platform's stored
 * beacons and location histories are reached by reflection on the server's private fields. That
 * lets tests add entries, or wrap a history to count polls and hold back new fixes.
 */
package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.TimeFormatter;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BLE_Scanner;
import fr.quamedex.patv_mobile.com.ble.BeaconScanTest;
import fr.quamedex.patv_mobile.com.ble.TestSingletons;
import fr.quamedex.patv_mobile.com.requesters.BeaconConfigurationTest;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Beacons: the customer's list, the scanner's nearby unconfigured beacons, their placing,
 * registration and configuration from the map; the map tracking a person's mobile device.
 */
@Config(shadows = BeaconScreensTest.GeocoderAtBellecour.class)
public class BeaconScreensTest extends ScreensTestBase {

    /** An unconfigured Eddystone beacon: its service and name, no UID frame yet; zero padded. */
    private static final byte[] ADVERT = Arrays.copyOf(new byte[]{
            0x02, 0x01, 0x06,
            0x03, 0x03, (byte) 0xAA, (byte) 0xFE,
            0x08, 0x09, 'i', 'B', 'K', 'S', '1', '0', '5'}, 62);
    /**
     * Address of the advertising beacon. MapActivity gets it as its "beacon" extra, and
     * DataManager looks the scanned device up by it.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The phone position fed to onMyLocationChange. The registration test expects its latitude to
     * be sent as the beacon's.
     */
    private static final Location PHONE = new Location("gps");

    static {
        PHONE.setLatitude(45.7578);
        PHONE.setLongitude(4.8320);
    }

    /** The platform's geocoder has no network here: one address for any point, or no match (null) when told. */
    @Implements(Geocoder.class)
    public static class GeocoderAtBellecour {
        /**
         * Static, so it outlives a test. The test that sets it resets it in a finally block.
         */
        static boolean noMatch;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Null is the no-match answer. The map must then place the beacon with an empty
            // address.
            if (noMatch) {
                return null;
            }
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, "Place Bellecour, 69002 Lyon");
            return Collections.singletonList(address);
        }
    }

    /** Bluetooth on, with the scan and connect permissions. */
    private static BluetoothAdapter bluetoothOn() throws Exception {
        // Grants the scan and connect permissions, since the app asks for both before scanning.
        return TestSingletons.bluetoothOn(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** One advert received by the app's running scan. */
    private static void advertise(String address, byte[] advert, int rssi) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // An advert sent before the scan runs and has a callback registered would be lost, so this
        // polls for both first.
        waitFor(() -> TestSingletons.isScanning() && !scanner.getScanCallbacks().isEmpty());
        // Only the first registered callback gets the result, built from the raw advert bytes and
        // the given RSSI.
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advert), rssi, 0));
    }

    /** A beacon advertising close by, seen by the app's scanner (started fresh for this test). */
    static void beaconNearby() throws Exception {
        bluetoothOn();
        BLE_Scanner.getInstance().startBLEScanDevices();
        // -45 counts as close. The scanner test shows -85 as too far to be listed.
        advertise(ADDRESS, ADVERT, -45);
    }

    @Test
    public void beaconsFromTheAccountPageWithPullToRefreshAndTheScanner() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView account = main.findViewById(R.id.pagerMain).findViewById(R.id.recyclerView);
        // Waits for both account rows, then taps the second, the beacons entry.
        waitFor(() -> account.getChildCount() == 2);
        account.getChildAt(1).findViewById(R.id.container).performClick();
        BeaconsActivity beacons = Robolectric.buildActivity(BeaconsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        RecyclerView list = beacons.findViewById(R.id.recyclerView);
        // The platform starts with one stored beacon, so the first load shows one row.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Salon", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());

        // a beacon placed from another phone shows once the list is pulled down
        serverBeacons().add(new JSONObject(((JSONObject) serverBeacons().get(0)).toString()).put("id", "302").put("ROOM", "Entrée"));
        // The added beacon is a copy of the stored one with a new id and room. It only shows once
        // the list is reloaded by the pull below.
        SwipeRefreshLayout pull = beacons.findViewById(R.id.pullToRefreshContainer);
        pullDown(pull);
        waitFor(() -> list.getChildCount() == 2);
        // The spinner is switched on by pullDown, so its being off shows the screen stops it when
        // the reload comes back.
        assertFalse(pull.isRefreshing());
        assertEquals("Entrée", ((TextView) list.getChildAt(1).findViewById(R.id.titleTextView)).getText().toString());

        beacons.findViewById(R.id.plusButton).performClick();
        Intent scanner = shadowOf(beacons).getNextStartedActivity();
        assertEquals(BLEScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The plus button opens the scanner for the beacon category, passed as a Serializable
        // extra.
        assertEquals(ConnectedObject.ProductCategory.beacon, scanner.getSerializableExtra("category"));
    }

    @Test
    public void scannerListsCloseUnconfiguredBeaconsAsTheyComeAndGoWhileTheAppIsInFront() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        // the process lifecycle starts the scan when the app comes to the front
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<BLEScannerActivity> controller = Robolectric.buildActivity(BLEScannerActivity.class,
                new Intent().putExtra("category", ConnectedObject.ProductCategory.beacon)).setup();
        BLEScannerActivity scanner = controller.get();
        RecyclerView list = scanner.findViewById(R.id.recyclerView);
        // Two rows are shown before any beacon is seen; the second carries the keep-close
        // instruction.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(scanner.getString(R.string.keepYourDeviceCloseToTheBeacon),
                ((TextView) list.getChildAt(1).findViewById(R.id.didacTextView)).getText().toString());

        advertise(ADDRESS, ADVERT, -85);                                   // not configured, far
        advertise("AA:BB:CC:DD:EE:02", BeaconScanTest.ADVERT, -45);        // close, already has a UID
        // A second of idle time lets the scanner handle both adverts. Neither qualifies, so only
        // the two fixed rows remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getAdapter().getItemCount());
        // The same unconfigured beacon now with a close RSSI, which does qualify.
        advertise(ADDRESS, ADVERT, -45);                                   // brought close
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> list.getChildCount() == 3);
        View row = list.getChildAt(2);
        assertEquals("iBKS105", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        row.findViewById(R.id.container).performClick();
        Intent map = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Tapping the beacon's row opens the map for that address.
        assertEquals(ADDRESS, map.getStringExtra("beacon"));

        // unseen for 20 s: gone from the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> list.getChildCount() == 2);

        // the app leaves the front: the scan stops
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No registered callbacks once the app is stopped means the scan was stopped.
        waitFor(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void mapRegistersAndConfiguresTheBeaconWhereThePhoneIsThenListsIt() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        beaconNearby();
        MapActivity map = placeTheBeacon();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The add button is disabled while the room field is empty, and enabled once a name is
        // typed.
        assertFalse(add.isEnabled());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Cuisine");
        add.performClick();

        // registered (27), then the beacon is reached over Bluetooth and its UID slot written
        List<?> registered = serverBeacons();
        // Two stored beacons, the original plus this one, show that the registration request
        // reached the platform.
        waitFor(() -> registered.size() == 2);
        JSONObject beacon = (JSONObject) registered.get(1);
        assertEquals("Cuisine", beacon.getString("ROOM"));
        assertEquals("Place Bellecour, 69002 Lyon", beacon.getString("ADDRESS"));
        assertEquals(45.7578, beacon.getDouble("LATITUDE"), 1e-9);
        // The scanned beacon is kept in DataManager under its address, along with the
        // BluetoothDevice the app connects to.
        BluetoothDevice device = DataManager.getInstance().getDeviceWithAddress(ADDRESS).getCommunicationData().getBluetoothDevice();
        // Polls until the app has opened a GATT connection to that device.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = BeaconConfigurationTest.configurationService();
        // The configuration service is added before the connection is reported, so the service
        // discovery that follows finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Two seconds of looper time let the configuration writes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        byte[] slot = BeaconConfigurationTest.characteristic(service, "a").getValue();
        // The written slot, in hex without spaces, must be one zero byte followed by the UUID the
        // platform stored for the beacon.
        assertEquals("00" + beacon.getString("UUID"), Utilitaires.toHexa(slot).replace(" ", ""));

        // the check popup, then back to the beacons list, which lists it
        ShadowDialog.getLatestDialog().dismiss();
        // Idling lets the dismissal run the navigation back to the list.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(map).getNextStartedActivity();
        // The flags are exactly CLEAR_TOP and the map finishes, so the existing beacons screen is
        // brought back rather than stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(map.isFinishing());
        BeaconsActivity beacons = Robolectric.buildActivity(BeaconsActivity.class, back).setup().get();
        RecyclerView list = beacons.findViewById(R.id.recyclerView);
        // The list reloads from the platform and now has the new beacon as its second row.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Cuisine", ((TextView) list.getChildAt(1).findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void mapShowsTheMobileDeviceFiltersItsFixesAndLocatesItNow() throws Exception {
        List<JSONObject> parked = new ArrayList<>();
        AtomicInteger polls = new AtomicInteger();
        // parked collects the fixes that "locate now" adds; polls counts each read of the history.
        MapActivity map = trackingMap(parked, polls).get();

        TextView info = map.findViewById(R.id.locationInfo);
        TextView time = map.findViewById(R.id.locationTime);
        // The label shows the geocoded address of the latest fix once the history has loaded.
        waitFor(() -> info.getText().toString().equals("Place Bellecour, 69002 Lyon"));
        assertEquals(map.getString(R.string.latestPosition), ((TextView) map.findViewById(R.id.locationTitle)).getText().toString());
        // The shown time must be that of fix L5, the latest in the history.
        assertEquals(shownTime("L5"), time.getText().toString());
        // Google's map gets ready after the history came: its fixes and the geofences are drawn
        List<String> drawn = new ArrayList<>();
        // onMapReady is called by hand after the history came, so the drawn fixes and geofences
        // are recorded by the recording map.
        map.onMapReady(recordingMap(drawn));
        assertTrue(drawn.contains("addMarker") && drawn.contains("addPolygon"));
        // the alerts filter: its latest is the alarm of L3
        String alarmTime = shownTime("L3");
        ((RadioButton) map.findViewById(R.id.alertsButton)).performClick();
        waitFor(() -> time.getText().toString().equals(alarmTime));

        TextView locateNow = map.findViewById(R.id.locateNowButton);
        locateNow.performClick();
        assertEquals(map.getString(R.string.localizationInProgress), locateNow.getText().toString());
        // the fix was asked (23); the history (22) has nothing newer yet
        waitFor(() -> !parked.isEmpty() && polls.get() == 2);
        assertFalse(locateNow.isEnabled());
        // the device's fix reaches the platform: a poll 10 s later finds it
        history().addAll(parked);
        waitFor(() -> {
            // Each check moves the looper on by one 10 s poll period until a poll finds the new
            // fix and re-enables the button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return locateNow.isEnabled();
        });
        assertEquals(map.getString(R.string.locateNow), locateNow.getText().toString());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void scannerAsksForBluetoothPermissionsThenActivationOnceAndWarnsWithoutBle() throws Exception {
        // Clears Bluetooth state left by earlier tests, so permissions and activation start
        // unrequested.
        TestSingletons.reset();
        shadowOf(App.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<BLEScannerActivity> controller = Robolectric.buildActivity(BLEScannerActivity.class,
                new Intent().putExtra("category", ConnectedObject.ProductCategory.beacon)).setup();
        ShadowActivity scanner = shadowOf(controller.get());
        // Only the scan permission is asked first. After it is granted and the screen resumes, the
        // connect permission is asked next.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, scanner.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        controller.pause().resume();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, scanner.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller.pause().resume();
        // A second resume with both permissions must not ask again to enable Bluetooth.
        controller.pause().resume();
        // asked once, until the app comes back to the front
        List<String> asked = new ArrayList<>();
        // Drains every started intent, so repeated enable requests would be counted.
        for (Intent next; (next = scanner.getNextStartedActivity()) != null; ) {
            asked.add(next.getAction());
        }
        assertEquals(1, Collections.frequency(asked, BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // With BLE present the warning stays hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.warningTextView).getVisibility());

        shadowOf(App.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BLEScannerActivity withoutBle = Robolectric.buildActivity(BLEScannerActivity.class,
                new Intent().putExtra("category", ConnectedObject.ProductCategory.beacon)).setup().get();
        // Without the BLE feature a fresh scanner screen shows the warning.
        assertEquals(View.VISIBLE, withoutBle.findViewById(R.id.warningTextView).getVisibility());
    }

    @Test
    public void beaconOutOfReachEndsBusyAndAsksForBluetoothWhenItIsOff() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        beaconNearby();
        MapActivity map = placeTheBeacon();
        // Bluetooth goes off: no advert for 20 s, the beacon is out of reach
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Twenty seconds with Bluetooth off and no advert make the beacon count as out of reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Cuisine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog busy = ShadowDialog.getLatestDialog();
        // The busy dialog comes up as soon as the room is confirmed.
        assertTrue(busy.isShowing());

        waitFor(() -> shadowOf(map).peekNextStartedActivityForResult() != null);
        // The map asks to enable Bluetooth through an activity for result, and it closes the busy
        // dialog before doing so.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(map).getNextStartedActivityForResult().intent.getAction());
        assertFalse(busy.isShowing());
    }

    @Test
    public void okIsOfferedAgainAfterTheRoomIsCancelled() throws Exception {
        beaconNearby();
        MapActivity map = placeTheBeacon();
        View okButton = map.findViewById(R.id.okButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's cancel handling run before OK is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the room dialog must make OK visible and enabled again, or the beacon could
        // not be placed.
        assertTrue(okButton.getVisibility() == View.VISIBLE && okButton.isEnabled());
        // the back key
        okButton.performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(okButton.getVisibility() == View.VISIBLE && okButton.isEnabled());
    }

    @Test
    public void aBeaconIsPlacedWhereTheGeocoderFindsNoAddress() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        beaconNearby();
        // Set inside try and cleared in finally, since the shadow's flag is static.
        GeocoderAtBellecour.noMatch = true;
        try {
            MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("beacon", ADDRESS)).setup().get();
            List<String> calls = new ArrayList<>();
            map.onMapReady(recordingMap(calls));
            // the map hands the my-location button and the phone's moves over
            assertTrue(calls.contains("setOnMyLocationButtonClickListener") && calls.contains("setOnMyLocationChangeListener"));
            View okButton = map.findViewById(R.id.okButton);
            // The phone's position with no address still shows the OK button.
            map.onMyLocationChange(PHONE);
            waitFor(() -> okButton.getVisibility() == View.VISIBLE);
            // a point chosen by a long click, with no address either
            TextView title = map.findViewById(R.id.locationTitle);
            // A long click chooses another point, and the label switches to the selected-position
            // title.
            map.onMapLongClick(new LatLng(45.76, 4.84));
            waitFor(() -> title.getText().toString().equals(map.getString(R.string.selectedPosition)));
            // With no geocoder match the address label stays empty.
            assertEquals("", ((TextView) map.findViewById(R.id.locationInfo)).getText().toString());

            okButton.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editText)).setText("Salon");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            List<?> registered = serverBeacons();
            waitFor(() -> registered.size() == 2);
            JSONObject beacon = (JSONObject) registered.get(1);
            // The registered latitude is the long-clicked point's, not the phone's, so the chosen
            // point wins.
            assertEquals(45.76, beacon.getDouble("LATITUDE"), 1e-9);
            // The missing address is sent as an empty string.
            assertEquals("", beacon.getString("ADDRESS"));
        } finally {
            GeocoderAtBellecour.noMatch = false;
        }
    }

    @Test
    public void locateNowIsOfferedAgainWhenAPollOrItsRequestFails() throws Exception {
        // Fresh lists are passed because this test checks neither the parked fixes nor the poll
        // count.
        ActivityController<MapActivity> controller = locatingAfterTheFirstPoll(new ArrayList<>(), new AtomicInteger());
        TextView locateNow = controller.get().findViewById(R.id.locateNowButton);
        // the platform is gone for the next poll
        server.stop();
        // The failed poll must still end the wait and re-enable the button.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return locateNow.isEnabled();
        });
        // still gone: the request itself fails
        locateNow.performClick();
        // The button is disabled while the failing request is in flight, and comes back once it
        // fails.
        assertFalse(locateNow.isEnabled());
        waitFor(locateNow::isEnabled);
        assertEquals(controller.get().getString(R.string.locateNow), locateNow.getText().toString());
    }

    @Test
    public void locatingStopsPollingWhileTheMapIsAwayAndResumesOnReturn() throws Exception {
        List<JSONObject> parked = new ArrayList<>();
        AtomicInteger polls = new AtomicInteger();
        ActivityController<MapActivity> controller = locatingAfterTheFirstPoll(parked, polls);
        TextView locateNow = controller.get().findViewById(R.id.locateNowButton);

        // Stopping the map must halt polling even though new fixes are now in the history.
        controller.pause().stop();
        history().addAll(parked);
        // Thirty seconds is three poll periods. The short sleep lets any request already sent
        // finish before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        // The count is still 2, so no poll ran while the map was stopped.
        assertEquals(2, polls.get());

        // On return, polling resumes and finds the added fixes.
        controller.start().resume();
        waitFor(locateNow::isEnabled);
    }

    // ---------------------------------------------------------------- helpers

    /** The beacon's map: the phone's position geocoded into the label, then OK, which asks for the room. */
    private MapActivity placeTheBeacon() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("beacon", ADDRESS)).setup().get();
        map.onMyLocationChange(PHONE);
        View okButton = map.findViewById(R.id.okButton);
        // OK only appears once the phone position has been geocoded into the label.
        waitFor(() -> okButton.getVisibility() == View.VISIBLE);
        assertEquals("Place Bellecour, 69002 Lyon", ((TextView) map.findViewById(R.id.locationInfo)).getText().toString());
        okButton.performClick();
        return map;
    }

    /**
     * Henri's map, opened from his dashboard for his Luna Mobile. The platform keeps the fix that
     * "locate now" asks for aside (parked: the device has not answered yet) and counts the polls
     * of the history.
     */
    private ActivityController<MapActivity> trackingMap(List<JSONObject> parked, AtomicInteger polls) throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // The history for key "204" is replaced by a copy whose add parks new fixes instead of
        // storing them, as if the device had not answered yet. Each iteration counts as one poll
        // of the history.
        locations().put("204", new ArrayList<JSONObject>(history()) {
            @Override
            public boolean add(JSONObject fix) {
                return parked.add(fix);
            }

            @Override
            public Iterator<JSONObject> iterator() {
                polls.incrementAndGet();
                return super.iterator();
            }
        });
        // Opening the dashboard loads the person's devices into the static connectedObjects list
        // that the map reads.
        Robolectric.buildActivity(CaredDashboardActivity.class, new Intent().putExtra("json",
                new JSONObject().put("id", "112").put("first_name", "Henri").put("last_name", "Leroy").toString())).setup();
        waitFor(() -> !CaredDashboardActivity.connectedObjects.isEmpty());
        // Built without a "beacon" extra, the map opens for the localizable device rather than for
        // placing a beacon.
        return Robolectric.buildActivity(MapActivity.class).setup();
    }

    /** The tracking map after "locate now": the first poll has come back with nothing newer, the next one is due in 10 s. */
    private ActivityController<MapActivity> locatingAfterTheFirstPoll(List<JSONObject> parked, AtomicInteger polls) throws Exception {
        ActivityController<MapActivity> controller = trackingMap(parked, polls);
        ConnectedObject device = CaredDashboardActivity.connectedObjects.stream().filter(ConnectedObject::isLocalizable).findFirst().get();
        waitFor(() -> device.getGpsLocations() != null);
        List<?> before = device.getGpsLocations();
        controller.get().findViewById(R.id.locateNowButton).performClick();
        // The check compares identity, so it waits for a new list object from the poll after
        // "locate now", not for new contents.
        waitFor(() -> device.getGpsLocations() != before);
        return controller;
    }

    /** Google's map (which never calls back here) over delegates that record each call's name. */
    private static GoogleMap recordingMap(List<String> calls) {
        // The camera-update and bitmap-descriptor factories get recorders of their own delegate
        // types, which also add to calls.
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class, calls));
        BitmapDescriptorFactory.zza(recorder(zzi.class, calls));
        return new GoogleMap(recorder(IGoogleMapDelegate.class, calls));
    }

    /** Records the call and answers with another recorder, or a zero. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            Class<?> answer = method.getReturnType();
            // Boolean, int and float calls answer false, 0 or 0f. Calls returning an interface get
            // another recorder, so chained calls keep being recorded; any other type gets null.
            Object zero = answer == boolean.class ? (Object) false : answer == int.class ? (Object) 0
                    : answer == float.class ? (Object) 0f : null;
            return answer.isInterface() ? recorder(answer, calls) : zero;
        }));
    }

    /** The display of a stored fix's time. */
    private String shownTime(String fixId) throws Exception {
        // Finds the fix by id and formats its time with the same TimeFormatter calls the screen
        // uses, so the strings compare equal.
        for (int i = 0; i < history().size(); i++) {
            JSONObject fix = history().get(i);
            if (fix.getString("id").equals(fixId)) {
                return TimeFormatter.getRepresentation(TimeFormatter.getDate(fix.getString("TIME")));
            }
        }
        throw new AssertionError(fixId);
    }

    /**
     * A pull on the list. Its end (after the spinner's animation, which does not run in a headless
     * screen) shows the spinner and calls the layout's listener.
     */
    private static void pullDown(SwipeRefreshLayout pull) throws Exception {
        // The refresh listener is held in the private mListener field, so it is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the listener runs, as a real pull would leave it, so the
        // test can see the screen turn it off.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<JSONObject>> locations() throws Exception {
        // The server's private map of location histories, keyed by the id string the tests pass.
        return (Map<String, List<JSONObject>>) serverField("locations");
    }

    private List<JSONObject> history() throws Exception {
        return locations().get("204");
    }

    /** The stand-in's stored beacons. */
    @SuppressWarnings("unchecked")
    private List<Object> serverBeacons() throws Exception {
        return (List<Object>) serverField("beacons");
    }

    private Object serverField(String name) throws Exception {
        // Reads a private field of the base class's server instance by name, so tests work on the
        // same lists the server answers from.
        Field field = PlatformServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(server);
    }
}

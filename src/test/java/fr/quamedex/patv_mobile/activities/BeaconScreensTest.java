package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BLE_Scanner;
import fr.quamedex.patv_mobile.com.ble.TestSingletons;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Beacons: the customer's list, a nearby unconfigured beacon in the scanner, and its
 * registration from the map; the map tracking a person's mobile device.
 */
@Config(shadows = BeaconScreensTest.GeocoderAtBellecour.class)
public class BeaconScreensTest extends ScreensTestBase {

    /** An unconfigured Eddystone beacon: its service and name, no UID frame yet; zero padded. */
    private static final byte[] ADVERT = Arrays.copyOf(new byte[]{
            0x02, 0x01, 0x06,
            0x03, 0x03, (byte) 0xAA, (byte) 0xFE,
            0x08, 0x09, 'i', 'B', 'K', 'S', '1', '0', '5'}, 62);
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /** The platform's geocoder has no network here: one address for any point. */
    @Implements(Geocoder.class)
    public static class GeocoderAtBellecour {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, "Place Bellecour, 69002 Lyon");
            return Collections.singletonList(address);
        }
    }

    /** A beacon advertising close by, seen by the app's scanner (started fresh for this test). */
    static void beaconNearby() throws Exception {
        TestSingletons.reset();
        shadowOf(App.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BLE_Scanner.getInstance().startBLEScanDevices();

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        ScanResult advert = new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(ADVERT), -45, 0);
        waitFor(() -> {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            return !DataManager.getInstance().getNearbyBluetoothDevicesList().isEmpty();
        });
    }

    @Test
    public void beaconsListShowsTheCustomerBeacons() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        BeaconsActivity beacons = Robolectric.buildActivity(BeaconsActivity.class).setup().get();

        RecyclerView list = beacons.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Salon", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void scannerShowsTheNearbyBeaconAndPlacesItOnTheMap() throws Exception {
        beaconNearby();
        BLEScannerActivity scanner = Robolectric.buildActivity(BLEScannerActivity.class,
                new Intent().putExtra("category", ConnectedObject.ProductCategory.beacon)).setup().get();

        RecyclerView list = scanner.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 3);
        View row = list.getChildAt(2);
        assertEquals("iBKS105", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        row.findViewById(R.id.container).performClick();

        Intent map = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ADDRESS, map.getStringExtra("beacon"));
    }

    @Test
    public void mapRegistersTheBeaconWhereThePhoneIs() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        beaconNearby();
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("beacon", ADDRESS)).setup().get();

        Location phone = new Location("gps");
        phone.setLatitude(45.7578);
        phone.setLongitude(4.8320);
        map.onMyLocationChange(phone);
        View okButton = map.findViewById(R.id.okButton);
        waitFor(() -> okButton.getVisibility() == View.VISIBLE);
        okButton.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Cuisine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        List<?> registered = serverBeacons();
        waitFor(() -> registered.size() == 2);
        JSONObject beacon = (JSONObject) registered.get(1);
        assertEquals("Cuisine", beacon.getString("ROOM"));
        assertEquals("Place Bellecour, 69002 Lyon", beacon.getString("ADDRESS"));
        assertEquals(45.7578, beacon.getDouble("LATITUDE"), 1e-9);
        assertEquals(32, beacon.getString("UUID").length());
    }

    @Test
    public void mapShowsTheMobileDeviceAndLocatesItNow() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        // Henri's dashboard reads his devices, a Luna Mobile among them
        Robolectric.buildActivity(CaredDashboardActivity.class, new Intent().putExtra("json",
                new JSONObject().put("id", "112").put("first_name", "Henri").put("last_name", "Leroy").toString())).setup();
        waitFor(() -> !CaredDashboardActivity.connectedObjects.isEmpty());
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        TextView info = map.findViewById(R.id.locationInfo);
        waitFor(() -> info.getText().toString().equals("Place Bellecour, 69002 Lyon"));
        assertEquals(map.getString(R.string.latestPosition), ((TextView) map.findViewById(R.id.locationTitle)).getText().toString());

        TextView locateNow = map.findViewById(R.id.locateNowButton);
        locateNow.performClick();
        assertEquals(map.getString(R.string.localizationInProgress), locateNow.getText().toString());
        // enabled again once the history holds a fix newer than the one shown
        waitFor(locateNow::isEnabled);
        assertEquals(map.getString(R.string.locateNow), locateNow.getText().toString());
    }

    /** The stand-in's stored beacons. */
    private List<?> serverBeacons() throws Exception {
        Field field = PlatformServer.class.getDeclaredField("beacons");
        field.setAccessible(true);
        return (List<?>) field.get(server);
    }
}

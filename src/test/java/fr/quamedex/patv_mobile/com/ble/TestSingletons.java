package fr.quamedex.patv_mobile.com.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Handler;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.DataManager;

import java.lang.reflect.Field;

/**
 * The BLE singletons outlive a test (Robolectric keeps static state between tests): each test
 * starts from new ones, bound to its own application.
 */
public class TestSingletons {

    public static void reset() throws Exception {
        // a scanner left running by an earlier test would register its callback again at its next cycle
        Field old = BLE_Scanner.class.getDeclaredField("instance");
        old.setAccessible(true);
        if (old.get(null) != null) {
            Field handler = BLE_Scanner.class.getDeclaredField("handler");
            handler.setAccessible(true);
            ((Handler) handler.get(old.get(null))).getLooper().quit();
        }
        for (Class<?> c : new Class<?>[]{DataManager.class, BLE_Scanner.class, BleBeaconManager.class, BleManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Bluetooth on, with BLE and these permissions; the BLE singletons fresh for this test. */
    public static BluetoothAdapter bluetoothOn(String... permissions) throws Exception {
        reset();
        shadowOf(App.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(App.getInstance()).grantPermissions(permissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static boolean isScanning() {
        try {
            Field isScanning = BLE_Scanner.class.getDeclaredField("isScanning");
            isScanning.setAccessible(true);
            return (Boolean) isScanning.get(BLE_Scanner.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

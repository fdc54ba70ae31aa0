package fr.quamedex.patv_mobile.com.ble;

import fr.quamedex.patv_mobile.Models.DataManager;

import java.lang.reflect.Field;

/**
 * The BLE singletons outlive a test (Robolectric keeps static state between tests): each test
 * starts from new ones, bound to its own application.
 */
public class TestSingletons {

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{DataManager.class, BLE_Scanner.class, BleBeaconManager.class, BleManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static boolean isScanning() throws Exception {
        Field isScanning = BLE_Scanner.class.getDeclaredField("isScanning");
        isScanning.setAccessible(true);
        return (Boolean) isScanning.get(BLE_Scanner.getInstance());
    }
}

package fr.quamedex.patv_mobile.com.ble;

import android.os.Handler;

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

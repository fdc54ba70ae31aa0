package fr.quamedex.patv_mobile.Models;

/**
 * The app's own logging entry, so BLE traces go through one place.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}

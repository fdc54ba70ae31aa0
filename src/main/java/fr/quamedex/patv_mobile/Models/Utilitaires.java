package fr.quamedex.patv_mobile.Models;

import android.content.Context;
import android.util.DisplayMetrics;

import java.security.SecureRandom;

public class Utilitaires {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Upper-case hex, one space between bytes: {0x0A, 0xFF} gives "0A FF".
     */
    public static String toHexa(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Uses the 160 dpi baseline: 24dp at 480 dpi is 72 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * A new Eddystone UID: 16 random bytes (10-byte namespace + 6-byte instance) as 32 hex
     * characters, the same case as toHexa, so it compares equal to the id a scan reads back.
     */
    public static String getRandom16BytesUUID() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return toHexa(bytes).replace(" ", "");
    }
}

package fr.quamedex.patv_mobile.Models;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class WFBLUtils {

    /**
     * The product types the scanner looks for. Only beacons: every other type has no service UUID
     * to match, so it would match any named advertiser.
     */
    public static ArrayList<Integer> getAvailableConnectedObjectTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(CtesWFBL.MTYPE_BEACON);
        return types;
    }

    /**
     * The first two hex characters of a serial number are the product type: "2209..." gives 0x22.
     */
    public static int getTypeFromSerialNumber(String serialNumber) {
        return Integer.parseInt(serialNumber.substring(0, 2), 16);
    }

    /**
     * The bundle BLDFU's handler reads for a scan result: action, result, parameter and device.
     */
    public static Bundle BundleNotification(int urlAction, boolean fonction, int resultat, int parametre, BluetoothDevice device) {
        Bundle bundle = new Bundle();
        bundle.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION, urlAction);
        bundle.putBoolean(CtesWFBL.INBUNDLE_NOTIFICATION_FONCTION, fonction);
        bundle.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT, resultat);
        bundle.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_PARAMETRE, parametre);
        bundle.putParcelable(CtesWFBL.INBUNDLE_NOTIFICATION_DEVICE, device);
        return bundle;
    }

    /**
     * Epoch ms of a device date (with or without its zone); 0 for an empty or unreadable one.
     */
    public static long getDateMillis(String date) {
        String[] formats = {CtesWFBL.SZ_FORMAT_DATEHEURE_V2, CtesWFBL.SZ_FORMAT_DATEHEURE};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException | NullPointerException e) {
            }
        }
        return 0;
    }
}

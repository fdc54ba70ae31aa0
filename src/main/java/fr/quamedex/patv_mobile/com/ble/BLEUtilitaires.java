package fr.quamedex.patv_mobile.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.quamedex.patv_mobile.Models.CtesWFBL;
import fr.quamedex.patv_mobile.Models.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static parsers for raw BLE advertising records. A record is a series of chunks laid out as
 * [length][type][length - 1 data bytes], where the length counts the type byte but not itself.
 */
public class BLEUtilitaires {
    /**
     * Returns true only when the device supports BLE, an adapter exists and that adapter is
     * enabled. Any missing lookup gives false.
     */
    public static boolean isBluetoothLEStarted(Context context) {
        BluetoothAdapter bluetoothAdapter;
        final PackageManager pmgr = context.getPackageManager();

        if (pmgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    return bluetoothAdapter.isEnabled();
                }
            }
        }
        return false;
    }

    /**
     * Cherche le 'Local Name"  (0x09) dans l'advertisement
     *
     * @param advertisedData advertisement
     * @return le 'Local Name" trouve, ou "" si non trouve
     */
    public static String getWholeName(byte[] advertisedData) {

        String lNomResult = "";
        try {
            int index = 0;
            // A truncated record throws an index error here. The outer catch swallows it and the
            // name found so far is returned, which is "" if none was found.
            while (index < advertisedData.length) {

                // Decode l'entete du chunk
                byte chunckLength = advertisedData[index++];
                // A zero length ends parsing, and the rest of the record is not read.
                if (chunckLength == 0) //anomalie
                    break;

                byte chunckType = advertisedData[index++];
                if (chunckType == 0)
                    break;

                // The data runs from index up to endIndex exclusive, which is chunckLength - 1
                // bytes because the length includes the type byte. Example: chunk 05 09 41 42 43
                // 44 gives "ABCD".
                int endIndex = index + chunckLength - 1;
                byte[] lDesiredData = Arrays.copyOfRange(advertisedData, index, endIndex);

                if (lDesiredData.length > 0) {
                    if (chunckType == 0x9) {
                        try {
                            lNomResult = new String(lDesiredData, "UTF-8");
                            break;
                        } catch (UnsupportedEncodingException e) {
                            break;
                        }
                    }

                }
                //passe au prochain chunk (recherche du "0x09"
                index = index + chunckLength - 1;
            }
        } catch (Exception e){

        }

        return lNomResult;
    }


    /**
     * Cherche les "array of UUIDs" (0x06 ou 0x07) dans l'advertisement ou la scanResponse
     *
     * @param advertisedData advertisement ou scanResponse
     * @return tableau de "array of UUIDs" (Service UUIDs) trouve, ou un tableau vide si non trouve
     */
    public static ArrayList<UUID> extractUuids(byte[] advertisedData) {
        // Parsing returns at the first 16- or 128-bit UUID chunk and keeps only its first UUID, so
        // the list holds zero or one element.
        ArrayList<UUID> lUuidsResult = new ArrayList<UUID>();
        try {
            int index = 0;
            while (index < advertisedData.length) {

                // Decode l'entete du chunk
                byte chunckLength = advertisedData[index++];
                // A trailing length byte with no type byte after it ends parsing.
                if (index >= advertisedData.length)
                    return lUuidsResult;

                if ((advertisedData[index] == 7) || (advertisedData[index] == 6)) { //UUID 128 bits

                    int startIndex = index + 1;
                    if ((advertisedData.length - startIndex) >= 16) {

                        StringBuilder uuidStr = new StringBuilder(40);
                        // UUID bytes are sent least significant first, so the 16 bytes are read
                        // backwards to get the usual big-endian hex text.
                        for (int i = startIndex + 15; i >= startIndex; i--) {
                            String octhexa = String.format("%02X", advertisedData[i]);
                            uuidStr.append(octhexa);
                        }
                        // Dashes are inserted from the highest position down so that each insert
                        // leaves the lower positions unshifted. This turns 32 hex chars into the
                        // 36-char 8-4-4-4-12 layout.
                        uuidStr.insert(20, '-');
                        uuidStr.insert(16, '-');
                        uuidStr.insert(12, '-');
                        uuidStr.insert(8, '-');
                        UUID parsedUuid = UUID.fromString(uuidStr.toString());
                        lUuidsResult.add(parsedUuid);
                    }
                    return lUuidsResult;

                } else if ((advertisedData[index] == 3) || (advertisedData[index] == 2)) { //UUID 16 bits
                    int startIndex = index + 1;
                    if ((advertisedData.length - startIndex) >= 2) {

                        StringBuilder uuidStr = new StringBuilder(40);
                        // A 16-bit UUID is widened into the Bluetooth base UUID. Example: bytes 0F
                        // 18 give 0000180F-0000-1000-8000-00805f9b34fb.
                        uuidStr.append("0000");
                        for (int i = startIndex + 1; i >= startIndex; i--) {
                            uuidStr.append(String.format("%02X", advertisedData[i]));
                        }
                        uuidStr.append("-0000-1000-8000-00805f9b34fb" );
                        UUID parsedUuid = UUID.fromString(uuidStr.toString());
                        lUuidsResult.add(parsedUuid);
                    }
                    return lUuidsResult;

                }


                // index points at the type byte here, so adding the length lands on the next
                // chunk's length byte.
                index += chunckLength;
            }
        } catch (Exception e) {
        }
        return lUuidsResult;
    }

    /**
     * Cherche le 'chunk" "Service Data"  (0x16) dans l'advertisement
     *
     * @param advertisedData advertisement
     * @return une liste contenant le premier 'chunk" "Service Data" trouve, ou une liste vide si non trouve
     */
    public static ArrayList<byte[]> extractDataBytes(byte[] advertisedData) {

        // At most one "Service Data" chunk is ever returned.
        ArrayList<byte[]> lDataBytes = new ArrayList<>();
        try {
            int index = 0;
            while (index < advertisedData.length) {

                // Decode l'entete du chunk
                byte chunckLength = advertisedData[index++];

                if (index >= advertisedData.length)
                    return lDataBytes;

                if (advertisedData[index] == 0x16) { //chunk "Service Data"

                    // Copies the chunckLength - 1 bytes that follow the type byte (the length counts
                    // the type byte). If that runs past the end, the exception is caught before the
                    // add and the list comes back empty.
                    byte[] lDataBytesValues = new byte[chunckLength - 1];
                    for (int i = 0; i < chunckLength - 1; i++) {
                        lDataBytesValues[i] = advertisedData[index + 1 + i];

                    }
                    lDataBytes.add(lDataBytesValues);
                    return lDataBytes;

                }

                //passe au prochain chunk (recherche du "0x16"
                index = index + chunckLength;
            }
        } catch (Exception e) {
        }

        return lDataBytes;
    }

    /**
     * Sends a message with what = 53 to the handler, carrying the bundle from
     * WFBLUtils.BundleNotification with its second argument set to true. Any exception is dropped.
     */
    public static void notifieDfuDevice(Handler handleurReceveur, int urlAction, int resultat, int parametre, BluetoothDevice lBLEDevice) {
        try {
            Message message = Message.obtain(handleurReceveur);
            Bundle data = WFBLUtils.BundleNotification(urlAction, true, resultat, parametre, lBLEDevice);
            message.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
            message.setData(data);
            message.sendToTarget();
        } catch (Exception e) {
        }
    }

}

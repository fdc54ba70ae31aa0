/*
 * Feeds a fixed advertisement through the scan callback that BLE_Scanner registers on
 * Robolectric's shadow LE scanner, then checks what DataManager keeps in its nearby list. Setup
 * starts from fresh singletons with Bluetooth on, starts scanning, and waits in real time because
 * the callback is registered from the scanner's own thread. After that, the main looper's virtual
 * clock drives the timeouts. Every advert comes from one device address, and two sightings leave a
 * single entry in the list.
 */
package fr.quamedex.patv_mobile.com.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.Models.DataManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

    /** Eddystone UID advert + name, zero padded to 62 bytes as Android gives it. */
    public static final byte[] ADVERT = Arrays.copyOf(bytes(
            0x02, 0x01, 0x06,
            0x03, 0x03, 0xAA, 0xFE,
            0x17, 0x16, 0xAA, 0xFE, 0x00, 0xE7,
            0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99,
            0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x00, 0x00,
            0x08, 0x09, 'i', 'B', 'K', 'S', '1', '0', '5'), 62);

    /**
     * Captured in setup; the tests call it directly as if the system had found the device.
     */
    private ScanCallback scanCallback;
    private BluetoothDevice device;

    @Before
    public void startScanning() throws Exception {
        BluetoothAdapter adapter = TestSingletons.bluetoothOn(Manifest.permission.BLUETOOTH_SCAN);
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");

        BLE_Scanner.getInstance().startBLEScanDevices();

        // the scan starts on the scanner's own thread
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Waits up to 5 s of real time for both a registered callback and the scanning flag; on
        // timeout, next() below throws on the empty set.
        long end = System.currentTimeMillis() + 5000;
        while ((scanner.getScanCallbacks().isEmpty() || !TestSingletons.isScanning()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        scanCallback = scanner.getScanCallbacks().iterator().next();
    }

    private void advertise(int rssi) {
        // Each call is one sighting of the same device, with the given signal strength and a
        // timestamp of 0.
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(ADVERT), rssi, 0));
    }

    @Test
    public void eddystoneUidAdvertIsANearbyBeaconUntil20sUnseen() {
        advertise(-45);
        // 9 s: within the first 10 s scan window (at 10 s the scanner stops and restarts)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // A second, weaker sighting of the same device; the list still holds a single entry.
        advertise(-85);

        // The list object is kept and checked again later, so the beacon's removal must happen in
        // this same list.
        List<?> nearby = DataManager.getInstance().getNearbyBluetoothDevicesList();
        assertEquals(1, nearby.size());
        Beacon beacon = (Beacon) nearby.get(0);
        assertEquals("00112233445566778899AABBCCDDEEFF", beacon.getBeaconData().getUuid());
        assertEquals(2, beacon.getGeneralData().getRssi());
        assertTrue(beacon.getCommunicationData().isByBluetooth());

        // 20 s counts from the last sighting, not the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        // At 19 s after the last sighting (28 s after the first) the beacon is still listed; one
        // second more drops it and clears its Bluetooth flag. Counting from the first sighting
        // would have dropped it 8 s earlier.
        assertEquals(1, nearby.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(nearby.isEmpty());
        assertFalse(beacon.getCommunicationData().isByBluetooth());
    }

    @Test
    public void serviceDataAtTheEndOfTheRecordGivesTheUid() {
        // 7 + 9 + 24 = 40 bytes, so nothing follows the service data block.
        byte[] record = new byte[40];
        System.arraycopy(ADVERT, 0, record, 0, 7);   // flags, UUID list
        System.arraycopy(ADVERT, 31, record, 7, 9);  // name
        System.arraycopy(ADVERT, 7, record, 16, 24); // service data, last, with no padding after it
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), -45, 0));

        // The same UID must come out when the service data is the last block in the record.
        Beacon beacon = (Beacon) DataManager.getInstance().getNearbyBluetoothDevicesList().get(0);
        assertEquals("00112233445566778899AABBCCDDEEFF", beacon.getBeaconData().getUuid());
    }

    @Test
    public void scanFailedAsAlreadyStartedIsStoppedBeforeItRestarts() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Reports the already-started failure to the registered callback; the scanner must then
        // stop, which clears its flag.
        scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        long end = System.currentTimeMillis() + 5000;
        while (TestSingletons.isScanning() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The stop is seen as the shadow scanner holding no callback once the flag has cleared or
        // 5 s have passed.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    private static byte[] bytes(int... values) {
        // Java bytes are signed, so values above 0x7F are cast down, keeping their low eight bits.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}

/*
 * Exercises Beacon configuration and BluetoothRequester identification over a shadow GATT link,
 * reading outcomes from the ProductEvents the code posts on the default EventBus, to which this
 * test object subscribes. Setup turns Bluetooth on with the connect permission and fresh
 * singletons, and builds a Beacon tied to one remote device with a fixed UID. configureAndConnect
 * then plays the beacon's side: once configure() has opened a GATT, it offers the configuration
 * service, sets the RSSI and write result, and reports the connection. Timeouts are reached by
 * moving the main looper's virtual clock.
 */
package fr.quamedex.patv_mobile.com.requesters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.com.ble.BleBeaconManager;
import fr.quamedex.patv_mobile.com.ble.TestSingletons;
import fr.quamedex.patv_mobile.com.events.ProductEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconConfigurationTest {

    /**
     * The %s fills one hex digit inside the UUID, so the service and its two characteristics
     * differ only there.
     */
    private static final String CONFIG = "a3c8750%s-8ed3-4bdf-8a39-a01bebede295";

    private final List<ProductEvent> events = new ArrayList<>();
    private BluetoothDevice device;
    private Beacon beacon;

    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    @Before
    public void nearbyBeacon() throws Exception {
        BluetoothAdapter adapter = TestSingletons.bluetoothOn(Manifest.permission.BLUETOOTH_CONNECT);
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");

        // The beacon is built directly, not from a scan; only its UID and device are set.
        beacon = new Beacon(null);
        beacon.getBeaconData().setUuid("00112233445566778899AABBCCDDEEFF");
        beacon.getCommunicationData().setBluetoothDevice(device);
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // The default bus is static and outlives the test; without this, events from later tests
        // would also reach this object.
        EventBus.getDefault().unregister(this);
    }

    /** The Eddystone-GATT configuration service with its active slot ("2") and slot data ("a"). */
    public static BluetoothGattService configurationService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(String.format(CONFIG, "0")),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"2", "a"}) {
            // Both characteristics allow writes only; the tests read back the values the code
            // stored on them.
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(CONFIG, id)),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id) {
        return service.getCharacteristic(UUID.fromString(String.format(CONFIG, id)));
    }

    /** configure(), then the beacon takes the connection; writeResult 0 accepts the writes. */
    private BluetoothGatt configureAndConnect(BluetoothGattService service, int writeResult) {
        // The idle lets configure() open its GATT before get(0), which throws if the device has
        // none yet.
        beacon.configure();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Service, RSSI and write result are all set before notifyConnection, so whatever the code
        // does after connecting finds them in place.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setRssi(-55);
        shadowOf(gatt).setWriteCharacteristicResult(writeResult);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    @Test
    public void configureWritesTheUidSlotThenReportsConfigured() {
        BluetoothGattService service = configurationService();
        BluetoothGattCharacteristic activeSlot = characteristic(service, "2");
        BluetoothGattCharacteristic slotData = characteristic(service, "a");

        configureAndConnect(service, BluetoothGatt.GATT_SUCCESS);
        // Two virtual seconds let the writes and their answers run through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The active slot is written with 0, and the slot data is one 0x00 byte followed by the 16
        // bytes of the UID set in setup.
        assertArrayEquals(new byte[]{0}, activeSlot.getValue());
        assertArrayEquals(new byte[]{0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF}, slotData.getValue());
        // Exactly one event after both writes, naming this beacon, with type 4.
        assertEquals(1, events.size());
        assertSame(beacon, events.get(0).product);
        assertEquals(4, events.get(0).type);
    }

    @Test
    public void beaconThatNeverAnswersIsAnErrorAt30s() {
        // No GATT is ever answered; 30 virtual seconds alone produce the one error event, tagged
        // with the connection phase.
        beacon.configure();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(1, events.size());
        assertEquals(1, events.get(0).type);
        assertEquals(Requester.PHASE_CONNECTION, events.get(0).bundle.getInt("phase"));
    }

    @Test
    public void refusedWriteIsAnErrorAfter20s() {
        // Every write is refused by the shadow; after 21 s the one error carries the requests
        // phase, so refused writes are not reported as a connection failure.
        configureAndConnect(configurationService(), BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        assertEquals(1, events.size());
        assertEquals(1, events.get(0).type);
        assertEquals(Requester.PHASE_REQUESTS, events.get(0).bundle.getInt("phase"));
    }

    @Test
    public void writeFailedByTheBeaconIsAnError() {
        BluetoothGattService service = configurationService();
        // the first write is held, then the beacon answers it with a failure
        BluetoothGatt gatt = configureAndConnect(service, BluetoothGatt.GATT_FAILURE);
        // The refused first write stays pending for a second; switching the shadow to success
        // before the callback leaves the beacon's failure answer as the only source of the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // The code's own GATT callback is invoked with a not-permitted status for the active-slot
        // write.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic(service, "2"),
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, events.size());
        assertEquals(1, events.get(0).type);
    }

    @Test
    public void connectWithNoObjectBeforeAnyIsHarmless() {
        // connect(null) on the fresh manager, with no earlier object, must post no event and not
        // throw.
        BleBeaconManager.getInstance().connect(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void configureAgainWhileConnectingClosesTheFirstLink() {
        // Two configure() calls before any connection: the device must end up with two GATTs, the
        // first of them closed.
        beacon.configure();
        shadowOf(Looper.getMainLooper()).idle();
        beacon.configure();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void identifyAgainWhileConnectingClosesTheFirstLink() {
        // The same rule holds for identification through a BluetoothRequester on this beacon.
        BluetoothRequester requester = new BluetoothRequester(beacon);
        requester.identification();
        shadowOf(Looper.getMainLooper()).idle();
        requester.identification();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}

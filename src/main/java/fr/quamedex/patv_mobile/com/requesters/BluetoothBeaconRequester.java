/*
 * Drives a beacon's UID configuration as a small state machine on BLE events. configure starts the
 * connection, the connected event builds and submits two write requests, and success or any other
 * event ends the exchange with a ProductEvent. mPhase moves from connection to requests, so an
 * error tells whether it came before or after the link was up.
 */
package fr.quamedex.patv_mobile.com.requesters;

import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.com.ble.BleBeaconManager;
import fr.quamedex.patv_mobile.com.ble.BleUUID;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;
import fr.quamedex.patv_mobile.com.events.ProductEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a beacon's Eddystone UID through the Eddystone-GATT configuration service: slot 0 made
 * active, then its slot data = frame type 0x00 (UID) + 10-byte namespace + 6-byte instance, the
 * 16 bytes of beaconData.uuid. BleBeaconManager connects and writes, and reports here.
 */
public class BluetoothBeaconRequester extends BluetoothRequester {

    /**
     * Suffixes formatted into the Eddystone configuration UUID template to name the
     * characteristics written; the service itself is formatted with "0".
     */
    private static final String ACTIVE_SLOT = "2";
    private static final String ADV_SLOT_DATA = "a";
    private static final int EDDYSTONE_UID_FRAME = 0x00;

    public BluetoothBeaconRequester(Beacon beacon) {
        super(beacon);
    }

    @Override
    public void configure() {
        mPhase = PHASE_CONNECTION;
        BleBeaconManager.getInstance().connect(mConnectedObject);
    }

    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        switch (event.type) {
            case BleBeaconManager.BLE_MANAGER_CONNECTED:
                mPhase = PHASE_REQUESTS;
                JSONArray requests;
                try {
                    // Missing beacon data, a UUID shorter than 32 characters or a non-hex pair
                    // throws here. It is reported as an error in the requests phase, and no
                    // partial frame is sent.
                    requests = uidRequests(((Beacon) mConnectedObject).getBeaconData().getUuid());
                } catch (Exception e) {
                    notifyError();
                    return;
                }
                BleBeaconManager.getInstance().execRequests(requests);
                break;
            case BleBeaconManager.BLE_MANAGER_CONNECTED_AGAIN:
                // BleBeaconManager writes the pending requests again by itself
                break;
            case BleBeaconManager.BLE_MANAGER_SUCCESS:
                // Type 4 tells listeners the beacon is configured.
                EventBus.getDefault().post(new ProductEvent(mConnectedObject, 4, null));
                break;
            default:
                // connection timeouts, request timeout, disconnection
                notifyError();
                break;
        }
    }

    /**
     * "00112233445566778899AABBCCDDEEFF" gives [active slot: 0], [slot data: 00 00 11 .. FF].
     */
    private static JSONArray uidRequests(String uuid) throws JSONException {
        JSONArray slotData = new JSONArray().put(EDDYSTONE_UID_FRAME);
        // Reads 16 hex pairs, so only the first 32 characters count; with the frame type byte, the
        // slot data is 17 bytes.
        for (int i = 0; i < 32; i += 2) {
            slotData.put(Integer.parseInt(uuid.substring(i, i + 2), 16));
        }
        return new JSONArray()
                .put(request(ACTIVE_SLOT, new JSONArray().put(0)))
                .put(request(ADV_SLOT_DATA, slotData));
    }

    private static JSONObject request(String characteristic, JSONArray frame) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("service", String.format(BleUUID.UUID_EDDYSTONE_CONFIGURATION, "0"));
        request.put("characteristic", String.format(BleUUID.UUID_EDDYSTONE_CONFIGURATION, characteristic));
        request.put("frame", frame);
        return request;
    }
}

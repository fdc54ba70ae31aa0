package fr.quamedex.patv_mobile.com.events;

import android.os.Bundle;

import fr.quamedex.patv_mobile.Models.ConnectedObject;

/**
 * type 1: the nearby list or an object's state changed; 2/3: Bluetooth turned on/off;
 * 4901-4908 and 5002/5020/5021: BleManager/BleBeaconManager results, given straight to the
 * requester with their extras (RSSI level, answer bundle).
 */
public class BluetoothEvent {

    public ConnectedObject product;
    public int type;
    public Bundle extras;

    public BluetoothEvent(ConnectedObject product, int type) {
        this(product, type, null);
    }

    public BluetoothEvent(ConnectedObject product, int type, Bundle extras) {
        this.product = product;
        this.type = type;
        this.extras = extras;
    }
}

package fr.quamedex.patv_mobile.Models;

import android.bluetooth.BluetoothDevice;

/**
 * How an object can be reached right now: the Bluetooth device last seen in a scan, the mode it
 * advertises in, and whether it counts as reachable over Bluetooth.
 */
public class CommunicationData {

    /**
     * N = normal, I = install mode (advertised name ending in 'I'), DFU = bootloader.
     */
    public enum BluetoothMode { N, I, DFU }

    public BluetoothMode bluetoothMode = BluetoothMode.N;

    private boolean byBluetooth = false;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothDevice parentBluetoothDevice = null;

    public boolean isByBluetooth() {
        return byBluetooth;
    }

    public void setByBluetooth(boolean byBluetooth) {
        this.byBluetooth = byBluetooth;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * A device seen in a scan makes the object reachable; null (not seen any more) makes it
     * unreachable.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.byBluetooth = (bluetoothDevice != null);
    }

    /**
     * A child device is reached through its parent. Nothing sets it, so it stays null.
     */
    public BluetoothDevice getParentBluetoothDevice() {
        return parentBluetoothDevice;
    }

    /**
     * The device is kept; the next advertisement makes the object reachable again.
     */
    public void setOffLine() {
        byBluetooth = false;
    }
}

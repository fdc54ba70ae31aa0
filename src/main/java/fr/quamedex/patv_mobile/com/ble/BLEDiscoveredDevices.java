/*
 * Plain mutable record of one device seen by a BLE scan: name, DFU and install flags, RSSI,
 * address, platform device, type and raw data chunks, all public.
 */
package fr.quamedex.patv_mobile.com.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BLEDiscoveredDevices {

    public String   mName="";
    public boolean  mbIsInDFU=false;
    public boolean  mbIsInInstall=false;
    public int      mRssi=0;
    public String   mAdresse="";
    public BluetoothDevice mBLEDevice=null;
    public int      mType=0;
    public ArrayList<byte[]> dataBytes= new ArrayList<>();

}

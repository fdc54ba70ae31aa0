/*
 * Keeps the app's in-memory registry of connected objects: a list of known devices, sorted by
 * serial number when read, and a list of Bluetooth devices seen nearby. Each list is guarded by
 * synchronizing on the list object itself. Nearby entries expire: each sighting cancels and
 * re-arms a 20-second callback on a main-thread Handler, keyed by the device, which removes the
 * entry and posts a BluetoothEvent. Lookups match devices by serial number, platform id, or BLE
 * address with colons ignored. getInstance returns one shared instance, though the constructor is
 * also public.
 */
package fr.quamedex.patv_mobile.Models;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fr.quamedex.patv_mobile.com.events.BluetoothEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataManager {

    /**
     * Also serves as the lock for every access to the known-device list. It is assigned only in
     * the constructor, so all synchronized blocks lock the same object.
     */
    private ArrayList<ConnectedObject> devicesList;
    private ArrayList<ConnectedObject> devicesCacheList;
    /**
     * Serves as its own lock; the removal runnables also lock it before removing entries.
     */
    private ArrayList<ConnectedObject> nearbyBluetoothDevices;
    private JSONObject usersModuleRequests;

    /**
     * Bound to the main looper, so expiry runnables run on the UI thread whichever thread built
     * the manager. Pending runnables use the device as their token.
     */
    public Handler nearbyBluetoothDevicesHandler;

    /**
     * The method is static synchronized, so concurrent first calls still create only one shared
     * instance.
     */
    public static synchronized DataManager getInstance(){
        if(null == instance){
            instance = new DataManager();
        }
        return instance;
    }
    private static DataManager instance;

    public DataManager(){
        devicesList = getAllConnectedObjectsInOrder();
        for (ConnectedObject device : devicesList) {
            device.getCommunicationData().setOffLine();
        }

        nearbyBluetoothDevices = new ArrayList<>();
        nearbyBluetoothDevicesHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Drops every known device whose serial number is absent from a freshly built list; it removes
     * entries but never adds from that list. Matches are collected first and removed with
     * removeAll after the loop, because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    public void updateDevicesLists(){
        synchronized (devicesList) {
            ArrayList<ConnectedObject> deviceListToUpdate = getAllConnectedObjectsInOrder();
            ArrayList<ConnectedObject> devicesToRemove = new ArrayList();
            for (ConnectedObject device : devicesList){
                boolean found = false;
                for (ConnectedObject deviceToUpdate : deviceListToUpdate){
                    if (deviceToUpdate.getManufacturerData().getSN().equals(device.getManufacturerData().getSN())){
                        found = true;
                        break;
                    }
                }
                if (!found){
                    devicesToRemove.add(device);
                }
            }
            devicesList.removeAll(devicesToRemove);
        }
    }

    /**
     * Takes each lock in turn, never nested, so clearing cannot deadlock against methods that lock
     * a single list.
     */
    public void clearAllLists(){
        synchronized (devicesList) {
            devicesList.clear();
        }
        // The cache list is cleared only if it exists, because the constructor does not create it.
        if (devicesCacheList != null) {
            devicesCacheList.clear();
        }
        synchronized (nearbyBluetoothDevices) {
            nearbyBluetoothDevices.clear();
        }
    }

    /**
     * Sorts the shared list in place and returns that same object, not a copy. The lock is
     * released on return, so the caller's later use of the list happens outside it.
     */
    public ArrayList<ConnectedObject> getDevicesList(){
        synchronized(devicesList) {
            sortListBySerialNumber(devicesList);
            return devicesList;
        }
    }
    public ArrayList<ConnectedObject> getNearbyBluetoothDevicesList(){
        synchronized(nearbyBluetoothDevices){
            return nearbyBluetoothDevices;
        }
    }

    /**
     * An empty BLE address returns null before any search, so a device without an address never
     * counts as nearby. Colons are stripped from both sides, so "AA:BB:CC:DD:EE:FF" matches
     * "AABBCCDDEEFF". The comparison is case-sensitive, so "aabbcc…" does not match "AABBCC…".
     */
    public ConnectedObject getNearbyBluetoothDevice(ConnectedObject device){
        String deviceBleAddress = device.getManufacturerData().getBleAddress();

        if (deviceBleAddress.isEmpty()){
            return null;
        }

        synchronized(nearbyBluetoothDevices){
            for (ConnectedObject nearbyBluetoothDevice : nearbyBluetoothDevices){
                String nearbyBluetoothDeviceMacAddress = nearbyBluetoothDevice.getManufacturerData().getBleAddress();

                if (nearbyBluetoothDeviceMacAddress.replace(":", "").equals(deviceBleAddress.replace(":", ""))){
                    return nearbyBluetoothDevice;
                }
            }
        }
        return null;
    }

    public JSONObject getUsersModuleRequests() {
        return usersModuleRequests;
    }

    public void setUsersModuleRequests(JSONObject usersModuleRequests) {
        this.usersModuleRequests = usersModuleRequests;
    }

    public boolean isBluetoothDeviceNearby(ConnectedObject device){
        return (getNearbyBluetoothDevice(device) != null);
    }

    /**
     * Searches the known devices first, then the nearby ones, so a known device wins when both
     * share an address. Unlike getNearbyBluetoothDevice, it does not reject an empty address,
     * which matches the first device whose BLE address is also empty.
     */
    public ConnectedObject getDeviceWithAddress(String address){

        synchronized(devicesList){
            for(ConnectedObject device : devicesList){
                String deviceMacAddress = device.getManufacturerData().getBleAddress();
                if (deviceMacAddress.replace(":","").equals(address.replace(":",""))){
                    return device;
                }
            }
        }

        synchronized(nearbyBluetoothDevices){
            for(ConnectedObject nearbyBluetoothDevice : nearbyBluetoothDevices){
                String deviceMacAddress = nearbyBluetoothDevice.getManufacturerData().getBleAddress();
                if (deviceMacAddress.replace(":","").equals(address.replace(":",""))){
                    return nearbyBluetoothDevice;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first device with an equal serial number. A null argument finds nothing, because
     * String.equals(null) is false.
     */
    public ConnectedObject getDevice(String serialNumber){
        synchronized(devicesList){
            Iterator<ConnectedObject> it = devicesList.iterator();
            while (it.hasNext()){
                ConnectedObject device = it.next();
                if (device.getManufacturerData().getSN().equals(serialNumber)){
                    return device;
                }
            }
            return null;
        }
    }

    public ConnectedObject getDeviceWithPlatformId(String platformId){
        synchronized(devicesList){
            Iterator<ConnectedObject> it = devicesList.iterator();

            while (it.hasNext()){
                ConnectedObject device = it.next();
                if (device.getManufacturerData().getIdIJC().equals(platformId)){
                    return device;
                }
            }
            return null;
        }
    }

    public ConnectedObject getDevice(ConnectedObject connectedObject){
        return getDevice(connectedObject.getManufacturerData().getSN());
    }

    /**
     * Java monitors are reentrant, so getDevice re-acquires the lock already held. This makes the
     * check and the add one atomic step, and adding a serial number that is already present does
     * nothing.
     */
    public void addConnectedObjectToDevicesList(ConnectedObject connectedObject)
    {
        synchronized(devicesList){
            if(getDevice(connectedObject) == null)
            {
                devicesList.add(connectedObject);
            }
        }
    }

    public void removeConnectedObjectFromDevicesLists(ConnectedObject connectedObject){
        synchronized(devicesList){
            ConnectedObject deviceFound = getDevice(connectedObject);

            if(deviceFound != null){
                devicesList.remove(deviceFound);
            }
        }
        synchronized(nearbyBluetoothDevices){
            ConnectedObject bluetoothDeviceFound = getNearbyBluetoothDevice(connectedObject);
            if(bluetoothDeviceFound != null){
                nearbyBluetoothDevices.remove(bluetoothDeviceFound);
            }
        }
    }

    /**
     * Cancels the pending expiry first, adds the device and posts an event only when it is new,
     * then re-arms the timer. A device that is seen again within each 20-second window therefore
     * stays listed and raises only one add event.
     */
    public void addConnectedObjectToBluetoothNearbyDevicesList(final ConnectedObject connectedObject){
        synchronized(nearbyBluetoothDevices){
            cancelBluetoothDeviceRemovalHandler(connectedObject);
            if(getNearbyBluetoothDevice(connectedObject) == null){
                nearbyBluetoothDevices.add(connectedObject);
                EventBus.getDefault().post(new BluetoothEvent(connectedObject, 1, null));
            }
            startBluetoothDeviceRemovalHandler(connectedObject);
        }
    }

    /**
     * When the runnable fires, it clears the device's Bluetooth handle, removes any matching
     * nearby entry, and posts the event even if that entry was already gone.
     */
    public void startBluetoothDeviceRemovalHandler(final ConnectedObject device){
        if (device != null){
            Runnable removeDeviceFromListAfterDelay = new Runnable() {
                @Override
                public void run() {
                    synchronized (nearbyBluetoothDevices) {
                        device.getCommunicationData().setBluetoothDevice(null);
                        ConnectedObject bluetoothDeviceFound = getNearbyBluetoothDevice(device);
                        if (bluetoothDeviceFound != null) {
                            nearbyBluetoothDevices.remove(bluetoothDeviceFound);
                        }
                        EventBus.getDefault().post(new BluetoothEvent(device, 1, null));
                    }
                }
            };
            // The runnable fires 20 000 ms later on the uptime clock, which does not advance
            // during deep sleep. Using the device as the token lets
            // cancelBluetoothDeviceRemovalHandler find this runnable again, provided it is given
            // the same object instance.
            nearbyBluetoothDevicesHandler.postAtTime(removeDeviceFromListAfterDelay, device, SystemClock.uptimeMillis() + 20000);
        }
    }

    public void cancelBluetoothDeviceRemovalHandler(ConnectedObject device){
        if (device != null){
            // The null guard matters because a null token would remove every pending callback and
            // message on this Handler, including the expiry of every other device.
            nearbyBluetoothDevicesHandler.removeCallbacksAndMessages(device);
        }
    }



    private static String BLACKLIST_FILENAME = "blacklist.txt";
    private static String KNOWN_SITE_FILENAME = "sitegid.txt";

    private static String KNOWN_IP_FILENAME = "snssidip.txt";
    private static String POWER_HUNGRY_ALERT_FILENAME = "powerHungryAlert.txt";
    private static String MCCMNC_FILENAME = "mccmnc.txt";

    private static String SENSORS_CONFIGURATION_PRESETS_FILENAME = "sensors_configuration_presets.txt";
    private static String TEMPERATURE_SCHEDULE_PRESETS_FILENAME = "temperature_schedule_presets.txt";


    private static String FILE_LETTER_START_V4 = "J";
    /**
     * For example, dfu_no 2 and name "abc" give "DFU_ConnectedObject_2_abc.txt".
     */
    private static String dfuName( int dfu_no, String name ) {
        return String.format("%s%s.txt", "DFU_ConnectedObject_", dfu_no + "_" + name);
    }

    /**
     * Reads 1000-byte chunks until read returns -1 and appends each decoded chunk. The stream is
     * closed only on a normal end; if read throws, the exception propagates before close runs.
     */
    private static String readInputStream(InputStream inputStream)throws IOException{
        int n;
        byte[] buffer = new byte[1000];
        StringBuilder builder = new StringBuilder();
        while ((n = inputStream.read(buffer)) >= 0) {
            builder.append(new String(buffer, 0, n));
        }
        inputStream.close();
        return builder.toString();
    }

    /**
     * Only MTYPE_BEACON creates an object, and every other type code returns null, so callers must
     * check the result.
     */
    public ConnectedObject createConnectedObjectWithManufacturerType(int mType){
        ConnectedObject newConnectedObject;
        switch (mType){
            case CtesWFBL.MTYPE_BEACON:
                newConnectedObject = new Beacon(null);
                break;
            default:
                newConnectedObject = null;
                break;
        }
        return newConnectedObject;
    }

    /**
     * Returns a newly allocated list, sorted with the same comparator that getDevicesList uses.
     */
    private ArrayList<ConnectedObject> getAllConnectedObjectsInOrder(){
        ArrayList<ConnectedObject> devicesList = new ArrayList<ConnectedObject>();
        sortListBySerialNumber(devicesList);
        return devicesList;
    }

    /**
     * Sorts by serial number in descending, case-insensitive order: "B2" comes before "a1" because
     * "b2" compares greater than "a1". If either serial number or its holder is null, the caught
     * NullPointerException places lhs after rhs.
     */
    private void sortListBySerialNumber(ArrayList<ConnectedObject> listToSort){
        Collections.sort(listToSort, new Comparator<ConnectedObject>() {
            @Override
            public int compare(ConnectedObject lhs, ConnectedObject rhs) {
                try {
                    return rhs.getManufacturerData().getSN().compareToIgnoreCase(lhs.getManufacturerData().getSN());
                } catch (NullPointerException e) {
                    return 1;
                }
            }
        });
    }
}

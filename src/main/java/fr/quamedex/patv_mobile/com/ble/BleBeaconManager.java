/*
 * Keeps one Bluetooth LE link at a time to the device of a ConnectedObject, then writes a queue of
 * JSON-described frames to GATT characteristics one after another, and reports each outcome as a
 * BluetoothEvent to that object's BluetoothBeaconRequester. A string state moves from DISCONNECTED
 * to CONNECTING when connect() posts connectGatt. From there it goes through service discovery 600
 * ms after the link is up, then an RSSI read, and reaches CONNECTED. A failure at any step while
 * CONNECTING closes the GATT and reconnects. execRequests() fills the queue;
 * doWriteCharacteristic() writes its head, and onCharacteristicWrite() drops that head and
 * schedules the next write. Connect and request timeouts run on mTimeoutHandler and are cleared by
 * endConnection().
 */
package fr.quamedex.patv_mobile.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.Log;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;
import fr.quamedex.patv_mobile.com.requesters.BluetoothBeaconRequester;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton whose fields describe the current connection and are reused from one
 * connect() call to the next, which is why connect() resets the state and
 * mDidSendBleManagerConnected.
 */
public class BleBeaconManager {
    private static BleBeaconManager instance;
    /**
     * The GATT callback is created only when the app reports a BLE feature; otherwise
     * mGattCallback stays null and is passed as such to connectGatt.
     */
    private BleBeaconManager() {
        if(App.getInstance().hasBleFeature()) {
            mGattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        if(newState == BluetoothGatt.STATE_CONNECTED) {
                            if(BleBeaconManager.this.state.equals("CONNECTING")) {
                                // endConnection starts a removal handler for the object, so a link
                                // that comes up again cancels it and the object is kept.
                                DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(mConnectedObject);
                                try {
                                    // Discovery is posted to the main looper 600 ms later instead
                                    // of being started from inside this callback.
                                    mRunningHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBluetoothGatt.discoverServices();
                                        }
                                    }, 600);
                                }
                                catch (NullPointerException e) {}
                            }
                        }
                        else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                            if(BleBeaconManager.this.state.equals("CONNECTING")) {
                                // Still connecting: close and retry the connection
                                try {
                                    // The close and the new connectGatt are posted in this order
                                    // to the same handler, so the old GATT is closed before
                                    // mBluetoothGatt is replaced by the new one.
                                    mRunningHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBluetoothGatt.close();
                                        }
                                    });
                                } catch (NullPointerException e) {
                                }
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                    }
                                });
                            }
                            else {
                                // Outside CONNECTING, a disconnect ends the link for good; no
                                // reconnect is attempted and the requester is told.
                                BleBeaconManager.this.state = "DISCONNECTED";
                                BluetoothBeaconRequester r = (BluetoothBeaconRequester)mConnectedObject.getRequester();
                                r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_DISCONNECTED));
                            }
                        }
                    }
                    else {
                        if(BleBeaconManager.this.state.equals("CONNECTING")) {
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            }
                            catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Only the handshake cares about discovery; a discovery result arriving in
                    // another state is ignored.
                    if(BleBeaconManager.this.state.equals("CONNECTING")) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            List<BluetoothGattService> services = gatt.getServices();
                            for(BluetoothGattService service : services) {
                                Log.e("service",service.getUuid().toString());
                                for(BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                                    Log.e("characteristic",chara.getUuid().toString());
                                }
                            }
                            // Reading the RSSI is the last handshake step; onReadRemoteRssi moves
                            // the state to CONNECTED.
                            mBluetoothGatt.readRemoteRssi();
                        }
                        else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            }
                            catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    // Any write completion logs the frame at the head of the queue; a failed one is
                    // then reported as a request failure, a successful one advances the queue. The
                    // head is the request that was just written.
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    // Any write completion cancels the 20 s request timeout armed by
                    // doWriteCharacteristic, so the next write must arm its own.
                    mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
                    JSONArray newData = new JSONArray();
                    try {
                        // The frame is rebuilt here only to log it in hex; a JSONException, for
                        // example on an empty queue, is printed and the callback continues.
                        JSONObject request = mRequestArray.getJSONObject(0);
                        JSONArray frame = request.optJSONArray("frame");
                        if(frame != null) {
                            byte[] data = new byte[frame.length()];
                            for(int i = 0; i < frame.length(); i++) {
                                data[i] = (byte)frame.getInt(i);
                            }
                            Log.e("BLE","BleManager out - " + characteristic.getUuid().toString() + " : " + Utilitaires.toHexa(data));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // Posting the timeout runnable at once gives a failed write the same
                        // handling as a timed-out one: the connection is ended and
                        // BLE_MANAGER_REQUEST_TIMEOUT is sent.
                        mTimeoutHandler.post(mRequestTimeoutRunnable);
                        return;
                    }

                    // Drop the request just written from the queue
                    if (mRequestArray.length() > 1) {
                        // Copies entries 1 to the end into a new array; with 3 queued requests, 2
                        // remain, and with 1, the queue becomes empty.
                        for (int i = 1; i < mRequestArray.length(); i++) {
                            try {
                                newData.put(mRequestArray.get(i));
                            } catch (Exception e) {
                            }
                        }
                        mRequestArray = newData;
                    } else {
                        mRequestArray = newData;
                    }

                    // Writes are spaced 500 ms apart; once the queue is empty, a single
                    // BLE_MANAGER_SUCCESS with null extras ends the batch.
                    if (mRequestArray.length() > 0) {
                        mRunningHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doWriteCharacteristic();
                            }
                        }, 500);
                    } else {
                        BluetoothBeaconRequester r = (BluetoothBeaconRequester) mConnectedObject.getRequester();
                        r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_SUCCESS, null));
                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    // Like discovery, an RSSI result counts only while CONNECTING.
                    if(BleBeaconManager.this.state.equals("CONNECTING")) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Map the raw RSSI onto a level index
                            BleBeaconManager.this.mRssi = 0;
                            // The level is the number of RSSILEVELS thresholds the reading
                            // reaches: -85 passes -100 and -90 but not -80, giving 2; -50 gives 4;
                            // -105 gives 0.
                            while(BleBeaconManager.this.mRssi < RSSILEVELS.length && rssi >= RSSILEVELS[BleBeaconManager.this.mRssi]) {
                                BleBeaconManager.this.mRssi++;
                            }
                            // The flag is set after the first CONNECTED event of this connect()
                            // call, so a later handshake means the link was re-established.
                            // Pending requests are then resumed from the queue head and
                            // BLE_MANAGER_CONNECTED_AGAIN is sent instead.
                            if (mDidSendBleManagerConnected) {
                                if (mRequestArray.length() > 0) {
                                    doWriteCharacteristic();
                                }
                                BleBeaconManager.this.state = "CONNECTED";
                                Bundle extras = new Bundle(1);
                                extras.putInt(RSSI, BleBeaconManager.this.mRssi);
                                BluetoothBeaconRequester r = (BluetoothBeaconRequester) mConnectedObject.getRequester();
                                r.onBluetoothEvent(new BluetoothEvent(mConnectedObject,
                                        BLE_MANAGER_CONNECTED_AGAIN, extras));
                            } else {
                                // The first full handshake cancels the 30 s connect timeout and
                                // sends BLE_MANAGER_CONNECTED with the RSSI level in the extras.
                                mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
                                BleBeaconManager.this.state = "CONNECTED";
                                Bundle extras = new Bundle(1);
                                extras.putInt(RSSI, BleBeaconManager.this.mRssi);
                                BluetoothBeaconRequester r = (BluetoothBeaconRequester) mConnectedObject.getRequester();
                                r.onBluetoothEvent(new BluetoothEvent(mConnectedObject,
                                        BLE_MANAGER_CONNECTED, extras));
                                mDidSendBleManagerConnected = true;
                            }
                        } else {
                            // A failed RSSI read restarts the whole handshake, just as a failed
                            // connect or discovery does.
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            }
                            catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    }
                }
            };
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized BleBeaconManager getInstance() {
        if (instance == null) {
            instance = new BleBeaconManager();
        }
        return instance;
    }

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor UUID.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final String RESULT = "blemanager_result_%d";
    public static final String RSSI = "blemanager_rssi";
    /**
     * Event codes carried by BluetoothEvent to the requester; BLE_MANAGER_CONNECTED and
     * BLE_MANAGER_CONNECTED_AGAIN also carry the RSSI extra.
     */
    public static final int BLE_MANAGER_CONNECTED             = 4901;
    public static final int BLE_MANAGER_SUCCESS               = 4902;
    public static final int BLE_MANAGER_CONNECT_TIMEOUT       = 4904;
    public static final int BLE_MANAGER_CONNECT_TIMEOUT_2     = 4905;
    public static final int BLE_MANAGER_REQUEST_TIMEOUT       = 4906;
    public static final int BLE_MANAGER_CONNECTED_AGAIN		= 4907;
    public static final int BLE_MANAGER_DISCONNECTED		   = 4908;
    /**
     * Milliseconds. Both connect timeouts use three times this value, 30000 ms, and each request
     * write gets 20000 ms.
     */
    private static final int TIMEOUT_VALUE = 10000;
    private static final int TIMEOUT_VALUE_REQUEST = 20000;
    /**
     * Ascending thresholds in dBm, so the level computed in onReadRemoteRssi ranges from 0 to 4.
     */
    private static final int[] RSSILEVELS = {-100, -90, -80, -60};
    private BleUUID mBleUUID = new BleUUID(App.getInstance().getClientID());
    private Context mContext = App.getInstance();
    private ConnectedObject mConnectedObject = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothGattCallback mGattCallback;
    /**
     * Compared with equals; only DISCONNECTED, CONNECTING and CONNECTED are assigned.
     */
    private String state = "DISCONNECTED";
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * that thread must have a looper or construction throws.
     */
    private Handler mTimeoutHandler = new Handler();
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectTimeoutOccurred();
        }
    };
    private Runnable mConnectSecondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectSecondTimeoutOccurred();
        }
    };
    private Runnable mRequestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestTimeoutOccurred();
        }
    };
    private BluetoothGatt mBluetoothGatt = null;
    private int mRssi = 0;
    private boolean mDidSendBleManagerConnected = false;
    /**
     * The pending writes, head at index 0. Each entry holds "service" and "characteristic" UUID
     * strings and a "frame" array of ints sent as bytes.
     */
    private JSONArray mRequestArray = new JSONArray();
    /**
     * GATT connect, close and write-scheduling calls are serialized on the main thread through
     * this handler.
     */
    private Handler mRunningHandler = new Handler(mContext.getMainLooper());

    /**
     * Any existing or pending connection is ended before a new one starts. A null object, or one
     * without a device, immediately reports BLE_MANAGER_CONNECT_TIMEOUT_2 through the previously
     * stored connected object, if there is one.
     */
    public void connect(ConnectedObject c) {
        // A GATT in progress or established is closed through endConnection, which also clears
        // every pending timeout before the new attempt.
        if(this.isConnected() == true || this.state.equals("CONNECTING")) {
            if(mBluetoothGatt != null) {
                this.endConnection();
            }
        }
        if(c == null) {
            mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
        }
        else {
            this.mConnectedObject = c;

            // The parent device, when present, is connected instead of the object's own device.
            if(mConnectedObject.getCommunicationData().getParentBluetoothDevice() != null) {
                mBluetoothDevice = mConnectedObject.getCommunicationData().getParentBluetoothDevice();
            }
            else {
                mBluetoothDevice = mConnectedObject.getCommunicationData().getBluetoothDevice();
            }

            if(mBluetoothDevice == null) {
                mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
            }
            else {
                // Fires BLE_MANAGER_CONNECT_TIMEOUT after 30 s unless the first successful RSSI
                // read or endConnection cancels it first.
                mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, TIMEOUT_VALUE * 3);
                state = "CONNECTING";
                // Reset so that the first handshake of this attempt reports BLE_MANAGER_CONNECTED
                // rather than BLE_MANAGER_CONNECTED_AGAIN.
                mDidSendBleManagerConnected = false;
                mRunningHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                    }
                });
            }
        }
    }

    /**
     * Does nothing until a GATT exists. Otherwise it replaces any pending queue with a copy of the
     * given requests. If an entry is not a JSONObject, the exception stops the copy there and only
     * the earlier entries are kept. An empty result reports BLE_MANAGER_SUCCESS at once.
     */
    public void execRequests(JSONArray requestArray) {
        if(mBluetoothGatt != null) {
            mRequestArray = new JSONArray();
            try {
                for (int i = 0; i < requestArray.length(); i++) {
                    mRequestArray.put(requestArray.getJSONObject(i));
                }
            }
            catch (Exception e) {
            }
            if (mRequestArray.length() > 0) {
                doWriteCharacteristic();
            } else {
                BluetoothBeaconRequester r = (BluetoothBeaconRequester) mConnectedObject.getRequester();
                r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_SUCCESS, null));
            }
        }
    }

    /**
     * Clears all three timeouts and marks the manager DISCONNECTED before the posted close runs,
     * so callbacks arriving meanwhile are no longer treated as part of a handshake.
     */
    public void endConnection() {
        if(mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
        }
        this.state = "DISCONNECTED";
        if(mBluetoothGatt != null) {
            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt.close();
                }
            });
        }
        if(mConnectedObject != null) {
            DataManager.getInstance().startBluetoothDeviceRemovalHandler(mConnectedObject);
        }
    }

    /**
     * Reports through whichever object was stored by the last connect() with a device or a null
     * argument.
     */
    private void connectTimeoutOccurred() {
        BluetoothBeaconRequester r = (BluetoothBeaconRequester)mConnectedObject.getRequester();
        r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECT_TIMEOUT));
    }

    /**
     * Reached after connect(null) or a missing device, or via startSecondTimeout; with no object
     * ever stored there is nobody to notify.
     */
    private void connectSecondTimeoutOccurred() {
        if(mConnectedObject == null) {
            return;
        }
        BluetoothBeaconRequester r = (BluetoothBeaconRequester)mConnectedObject.getRequester();
        r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECT_TIMEOUT_2));
    }

    /**
     * The connection is ended first, so the requester receives the timeout with the manager
     * already DISCONNECTED.
     */
    private void requestTimeoutOccurred() {
        endConnection();
        BluetoothBeaconRequester r = (BluetoothBeaconRequester)mConnectedObject.getRequester();
        r.onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_REQUEST_TIMEOUT));
    }

    // Writes the frame of the first queued request to its service/characteristic. The request
    // timeout is armed first, so a request that is refused or never acknowledged is reported.
    private boolean doWriteCharacteristic() {
        mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
        JSONObject data = mRequestArray.optJSONObject(0);
        if (data != null) {
            try {
                UUID SERVICE = UUID.fromString(data.getString("service"));
                UUID CHARACTERISTIC = UUID.fromString(data.getString("characteristic"));
                JSONArray frame = mRequestArray.getJSONObject(0).optJSONArray("frame");
                if(frame != null) {
                    byte[] value = new byte[frame.length()];
                    for(int i = 0; i < frame.length(); i++) {
                        // The cast keeps the low 8 bits: 255 becomes -1, the same 0xFF byte, and
                        // 300 (0x12C) becomes 44 (0x2C).
                        value[i] = (byte)frame.getInt(i);
                    }
                    // Returns true only when the platform accepted the write; the actual result
                    // arrives later in onCharacteristicWrite.
                    if (value.length > 0) {
                        List<BluetoothGattService> services = mBluetoothGatt.getServices();
                        for (BluetoothGattService s : services) {
                            if (s.getUuid().equals(SERVICE)) {
                                List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                                for (BluetoothGattCharacteristic c : characteristics) {
                                    if (c.getUuid().equals(CHARACTERISTIC)) {
                                        c.setValue(value);
                                        if (mBluetoothGatt.writeCharacteristic(c)) {
                                            return true;
                                        }
                                        return false;
                                    }
                                }
                                // The search stops at the first service whose UUID matches, even
                                // if that service lacks the characteristic.
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * CONNECTING counts as not connected.
     */
    public boolean isConnected() {
        if (state.equals("CONNECTED")) {
            return true;
        }
        return false;
    }

    /**
     * Invokes a method named "refresh" on the GATT object through reflection; any failure,
     * including the method not existing, returns false.
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Arms the 30 s timer that reports BLE_MANAGER_CONNECT_TIMEOUT_2; only endConnection cancels
     * it, and connect() itself does not.
     */
    public void startSecondTimeout() {
        mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, TIMEOUT_VALUE * 3);
    }
}

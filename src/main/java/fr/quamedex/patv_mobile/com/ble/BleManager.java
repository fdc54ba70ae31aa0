/*
 * Drives one Bluetooth LE link at a time for the connected object the requester hands in, runs a
 * queue of byte-frame requests over it, and reports each outcome to that object's requester as a
 * BluetoothEvent with an event code. connect posts connectGatt to the main looper, and the GATT
 * callback then chains the setup steps: service discovery, the notification descriptor write,
 * notification enabling and an RSSI read, each started by the previous callback. A failure at any
 * of these steps while the state is CONNECTING closes the GATT and connects again. execRequests
 * then writes the queue one frame at a time; acknowledgements and notifications advance it, and
 * FrameManager decides when an answer is complete or carries an alert. Timeouts on a second
 * handler report stalls, and endConnection tears the link down.
 */
package fr.quamedex.patv_mobile.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.Log;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.Models.WFBLUtils;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;
import fr.quamedex.patv_mobile.com.requesters.BluetoothRequester;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A single instance holds every piece of link and queue state, so a new connect call replaces the
 * object, device and GATT in use.
 */
public class BleManager {

//===== Constants =====
    // Events
    public final static int BLE_MANAGER_CONNECTED           = 4901;
    /**
     * Sent with the result bundle once the queue is drained and the last answer carries no alert,
     * or at once when execRequests gets an empty list.
     */
    public final static int BLE_MANAGER_SUCCESS             = 4902;
    /**
     * Sent 30 seconds after connect if the first RSSI step has not completed by then; it only
     * reports and leaves the state and any reconnect attempts running.
     */
    public final static int BLE_MANAGER_CONNECT_TIMEOUT     = 4904;
    /**
     * Sent at once when connect cannot start (null object, no device or a null characteristic
     * UUID), or 30 seconds after startSecondTimeout.
     */
    public final static int BLE_MANAGER_CONNECT_TIMEOUT_2   = 4905;
    /**
     * Sent when the request timeout fires; by then endConnection has already run.
     */
    public final static int BLE_MANAGER_REQUEST_TIMEOUT     = 4906;
    /**
     * Sent instead of BLE_MANAGER_CONNECTED when setup completes after a connected event was
     * already sent since the last connect call.
     */
    public final static int BLE_MANAGER_CONNECTED_AGAIN     = 4907;
    /**
     * Sent when the link drops with a success status outside the CONNECTING state; during
     * CONNECTING the same drop triggers a reconnect instead.
     */
    public final static int BLE_MANAGER_DISCONNECTED        = 4908;

    // (String) key for the RSSI level in the bundle of the connected events
    public final static String RSSI = "blemanager_rssi";

    // (String) Key for the result of the request
    public static final String RESULT = "blemanager_result_%d";

//===== Private =====
    private BleUUID mBleUUID = new BleUUID(App.getInstance().getClientID());

    private static BleManager instance = null;

    /**
     * Descriptor of the answer characteristic, written with the notification-enable value in
     * doWriteDescriptor; onDescriptorWrite matches its UUID before setup continues.
     */
    private final static UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Ascending thresholds in dBm that mRssi is graded against in onReadRemoteRssi, giving a level
     * from 0 to 4.
     */
    private final static int RSSILEVELS[] = {-100, -90, -80, -60};
    private final static int TIMEOUT_VALUE = 10000;
    /**
     * Wait in milliseconds (20 s) for a request's acknowledgement and then for its answer; only
     * the hotspot commands get a longer answer wait.
     */
    private final static int TIMEOUT_VALUE_REQUEST = 20000;
    
    /**
     * Application context passed to every connectGatt call.
     */
    private Context mContext = App.getInstance();

    /**
     * Object being served: its requester receives every event and its FrameManager parses the
     * answers.
     */
    private ConnectedObject mConnectedObject = null;
    /**
     * The parent's device when the object has one, else the object's own device; every reconnect
     * reuses it.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Stays null when the app reports no BLE feature, because the constructor builds it only in
     * that case.
     */
    private BluetoothGattCallback mGattCallback;
    /**
     * One of DISCONNECTED, CONNECTING or CONNECTED; the setup callbacks (services, descriptor,
     * RSSI) act only while CONNECTING, so setting another state makes late setup callbacks do
     * nothing.
     */
    private String state = "DISCONNECTED";
    /**
     * Created without a looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and all timeout runnables run there.
     */
    private Handler mTimeoutHandler = new Handler();
    /**
     * Bound to the main looper; connectGatt, close, discoverServices and characteristic reads go
     * through it and run in post order, so a close posted before a connectGatt runs first.
     */
    private Handler mRunningHandler;
    /**
     * Posted for 30 s by connect; removed when the first RSSI read succeeds or by endConnection.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
            public void run() {
                connectTimeoutOccurred();
            }
    };
    /**
     * Posted at once by connect on unusable input, or for 30 s by startSecondTimeout.
     */
    private Runnable mConnectSecondTimeoutRunnable = new Runnable() {
            public void run() {
                connectSecondTimeoutOccurred();
            }
    };
    /**
     * Armed by doWriteCharacteristic and re-armed on each acknowledgement; removeCallbacks drops
     * every pending post of it, so removing before re-arming leaves one pending.
     */
    private Runnable mRequestTimeoutRunnable = new Runnable() {
            public void run() {
                requestTimeoutOccurred();
            }
    };

    /**
     * Replaced by each connectGatt; endConnection posts a close but keeps the reference, and
     * execRequests only checks it for null.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Characteristic matched by uuidWrite: answers arrive on it as notifications, and
     * notifications are enabled through its descriptor.
     */
    private BluetoothGattCharacteristic mBgcWrite = null;
    /**
     * Characteristic matched by uuidRead: requests are written to it.
     */
    private BluetoothGattCharacteristic mBgcRead = null;
    private UUID uuidRead = null;
    private UUID uuidWrite = null;
    /**
     * Level from 0 to 4 computed against RSSILEVELS and sent under the RSSI key in the connected
     * events.
     */
    private int mRssi = 0;
    /**
     * Reset by connect and set after the first BLE_MANAGER_CONNECTED, so a later completed setup
     * reports BLE_MANAGER_CONNECTED_AGAIN instead.
     */
    private boolean mDidSendBleManagerConnected = false;
    /**
     * Pending requests; index 0 is the frame being written. Each acknowledgement removes the head,
     * so by the time its answer arrives index 0 already holds the next request.
     */
    private ArrayList<byte[]> mRequestArray = new ArrayList<>();
    /**
     * Every answer frame of the commands finished in the current batch, handed to getResultBundle;
     * created by execRequests, which has to run before answers are processed.
     */
    private ArrayList<byte[]> mAnswerArray;
    /**
     * Frames of the command still being answered; moved into mAnswerArray once FrameManager marks
     * the last one.
     */
    private ArrayList<byte[]> mTempAnswerArray;

//===== Singleton management =====
    private BleManager() {
        mRunningHandler = new Handler(mContext.getMainLooper());

        if (App.getInstance().hasBleFeature()) {

            mGattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // A non-success status on any state change is handled in the else branch, as a
                    // failed setup attempt.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Only a link started by connect proceeds; the device removal
                            // scheduled by an earlier endConnection is cancelled because the
                            // device is in use again.
                            if (state.equals("CONNECTING")) {
                                DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(mConnectedObject);
                                try {
                                    // Discovery starts 600 ms after the link comes up, on the main
                                    // looper; onServicesDiscovered continues the setup.
                                    mRunningHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                mBluetoothGatt.discoverServices();
                                            }
                                    }, 600);
                                } catch (NullPointerException e) {}
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // A drop during setup is retried by closing the old GATT and
                            // connecting anew, both through mRunningHandler so the close runs
                            // first; this repeats until setup completes or endConnection leaves
                            // CONNECTING.
                            if (state.equals("CONNECTING")) {
                                try {
                                    mRunningHandler.post(new Runnable() {
                                            public void run() {
                                                mBluetoothGatt.close();
                                            }
                                    });
                                } catch (NullPointerException e) {}
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                        }
                                });
                            } else {
                                // A drop seen outside setup, including while already DISCONNECTED,
                                // is reported to the requester.
                                state = "DISCONNECTED";
                                ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_DISCONNECTED));
                            }
                        }
                    } else {
                        // A failed status is retried only during setup; in any other state it is
                        // ignored.
                        if (state.equals("CONNECTING")) {
                            try {
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt.close();
                                        }
                                });
                            } catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                    public void run() {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                    }
                            });
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (state.equals("CONNECTING")) {
                        // Both are cleared first so a match from an earlier GATT cannot satisfy
                        // the check below.
                        mBgcRead = null;
                        mBgcWrite = null;
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Every characteristic of every service is compared; when several
                            // match the same UUID, the last one found is kept.
                            for(BluetoothGattService service : gatt.getServices()) {
                                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                    UUID uuid = characteristic.getUuid();
                                    if (uuid.equals(uuidRead)) {
                                        mBgcRead = characteristic;
                                    } else if (uuid.equals(uuidWrite)) {
                                        mBgcWrite = characteristic;
                                    }
                                }
                            }
                            // Both are needed, one to carry requests and the other to carry
                            // answers; if either is absent the GATT is closed and the device
                            // reconnected.
                            if (mBgcWrite != null && mBgcRead != null) {
                                doWriteDescriptor();
                            } else {
                                try {
                                    mRunningHandler.post(new Runnable() {
                                            public void run() {
                                                mBluetoothGatt.close();
                                            }
                                    });
                                } catch (NullPointerException e) {}
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                        }
                                });
                            }
                        } else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt.close();
                                        }
                                });
                            } catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                    public void run() {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                    }
                            });
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (state.equals("CONNECTING")) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Only the notification descriptor of the answer characteristic moves
                            // setup on; any other descriptor write leads to a reconnect.
                            if (descriptor.getUuid().compareTo(mBgcWrite.getDescriptor(UUID_CCC).getUuid()) == 0) {
                                try {
                                    mRunningHandler.post(new Runnable() {
                                            public void run() {
                                                // Enabling notifications on the Android side as well
                                                // as on the peripheral lets them reach
                                                // onCharacteristicChanged; success moves on to the
                                                // RSSI read that finishes setup, failure to a
                                                // reconnect.
                                                if (mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true)) {
                                                    mBluetoothGatt.readRemoteRssi();
                                                } else {
                                                    try {
                                                        mRunningHandler.post(new Runnable() {
                                                                public void run() {
                                                                    mBluetoothGatt.close();}
                                                        });
                                                    } catch (NullPointerException e) {}
                                                    mRunningHandler.post(new Runnable() {
                                                            public void run() {
                                                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                                            }
                                                    });
                                                }
                                            }
                                    });
                                } catch (NullPointerException e) {}
                            } else {
                                try {
                                    mRunningHandler.post(new Runnable() {
                                            public void run() {
                                                mBluetoothGatt.close();
                                            }
                                    });
                                } catch (NullPointerException e) {}
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                        }
                                });
                            }
                        } else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt.close();
                                        }
                                });
                            } catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                    public void run() {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                    }
                            });
                        }
                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    if (state.equals("CONNECTING")) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Counts how many thresholds rssi reaches: -85 passes -100 and -90 but
                            // not -80, giving 2; -50 gives 4 and -105 gives 0.
                            mRssi = 0;
                            while (mRssi < RSSILEVELS.length && rssi >= RSSILEVELS[mRssi]) mRssi++;
                            // A repeat setup resumes the queue head if requests remain; the
                            // connect timeout is not touched on this path.
                            if (mDidSendBleManagerConnected) {
                                if (mRequestArray.size() > 0) {
                                    doWriteCharacteristic();
                                }
                                state = "CONNECTED";
                                Bundle bundle = new Bundle(1);
                                bundle.putInt(RSSI, mRssi);
                                ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECTED_AGAIN, bundle));
                            } else {
                                // The first successful setup cancels the 30 s connect timeout
                                // before reporting, so BLE_MANAGER_CONNECT_TIMEOUT cannot follow
                                // it.
                                mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
                                state = "CONNECTED";
                                Bundle bundle = new Bundle(1);
                                bundle.putInt(RSSI, mRssi);
                                ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECTED, bundle));
                                mDidSendBleManagerConnected = true;
                            }
                        } else {
                            try {
                                mRunningHandler.post(new Runnable() {
                                        public void run() {
                                            mBluetoothGatt.close();
                                        }
                                });
                            } catch (NullPointerException e) {}
                            mRunningHandler.post(new Runnable() {
                                    public void run() {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                    }
                            });
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    // The acknowledgement is taken as belonging to the head, the only frame
                    // doWriteCharacteristic writes; removing it makes the next request the head.
                    byte[] request = mRequestArray.get(0);
                    Log.e("BLE", "BleManager out : "+Utilitaires.toHexa(request));
                    mRequestArray.remove(0);
                    // Swaps the write wait for the answer wait.
                    mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
                    // Commands 0x89 and 0x83 get a 60 second timeout
                    if((request[0] == FrameManager.CMD_HOTSPOTS_SCAN) || (request[0] == FrameManager.CMD_HOTSPOTS))
                    {
                    	mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, 60000);
                    }
                    else
                    {
                    	mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
                    }
                    // Frames that expect no answer chain straight to the next write; frames that
                    // do expect one wait for onCharacteristicChanged to send the next.
                    if(!FrameManager.isResponseExpected(request))
                    {
                    	doWriteCharacteristic();
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Only notifications from uuidWrite are treated as answers; any other
                    // characteristic is ignored.
                    if (characteristic.getUuid().compareTo(uuidWrite) == 0) {
                        // Read back only after the last request, so the read never holds the
                        // stack while the next request is written.
                        if (mRequestArray.isEmpty()) {
                            mRunningHandler.post(new Runnable() {
                                public void run() {
                                    mBluetoothGatt.readCharacteristic(characteristic);
                                }
                            });
                        }
                        byte[] answer = characteristic.getValue();
                        mTempAnswerArray.add(answer);
                        Log.e("BLE", "BleManager in  : "+Utilitaires.toHexa(answer));
                        FrameManager fm = mConnectedObject.getFrameManager();
                        // A command's answer may span several notifications; until FrameManager
                        // marks the last frame they only accumulate and the request timeout keeps
                        // running.
                        if(fm.isLastAnswerForCommand(answer)) {
                            mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
                            mAnswerArray.addAll(mTempAnswerArray);
                            // The alert check looks only at this command's frames, while the
                            // result bundle is built from every answer of the batch so far.
                            int event = mConnectedObject.getFrameManager().checkAlert(mTempAnswerArray);
                            mTempAnswerArray.clear();
                            // An alert ends the batch: it is reported with the answers so far, and
                            // any remaining requests stay queued and unsent.
                            if (event != FrameManager.FRAME_MANAGER_NO_ALERT) {
                                Bundle resultBundle = mConnectedObject.getFrameManager().getResultBundle(mAnswerArray);
                                ((BluetoothRequester) mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, event, resultBundle));
                            } else if (mRequestArray.size() > 0) {
                                // With queue [A, B], A's acknowledgement leaves [B]; A's last
                                // answer lands here and writes B, whose acknowledgement empties
                                // the queue, so B's last answer reaches the success branch.
                                doWriteCharacteristic();
                            } else {
                                // Queue drained with no alert: success is reported with every
                                // answer of the batch.
                                Bundle resultBundle = mConnectedObject.getFrameManager().getResultBundle(mAnswerArray);
                                ((BluetoothRequester) mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_SUCCESS, resultBundle));
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the first caller's thread
     * also fixes the looper of mTimeoutHandler.
     */
    public static synchronized BleManager getInstance() {
        
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

//===== Calls from Requester =====
    public void connect(ConnectedObject connectedObject) {
        boolean success = true;

        // Ends any live or pending link first; endConnection schedules the device's removal, which
        // a new connection cancels.
        if ((isConnected() || state.equals("CONNECTING")) && mBluetoothGatt != null) {
            endConnection();
        }
        // A null object fails at once through the second-timeout runnable, which reports on
        // whatever mConnectedObject currently holds.
        if (connectedObject == null) {
            mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
            success = false;
        } else {
            mConnectedObject = connectedObject;
            initUUIDS(mConnectedObject);
            // A child object is reached through its parent's device.
            if (mConnectedObject.getCommunicationData().getParentBluetoothDevice() != null) {
                mBluetoothDevice = mConnectedObject.getCommunicationData().getParentBluetoothDevice();
            } else {
                mBluetoothDevice = mConnectedObject.getCommunicationData().getBluetoothDevice();
            }
            // A null UUID or device also fails at once, with BLE_MANAGER_CONNECT_TIMEOUT_2, and no
            // connection is attempted.
            if (uuidRead == null || uuidWrite == null || mBluetoothDevice == null) {
                mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
                success = false;
            }
        }

        if (success) {
            // Arms the 30 s connect timeout, then enters CONNECTING so the callback chain runs;
            // autoConnect is false, so Android makes a direct connection attempt.
            mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, 30000);
            state = "CONNECTING";
            mDidSendBleManagerConnected = false;
            mRunningHandler.post(new Runnable() {
                    public void run() {
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                    }
            });
        }
    }
    /**
     * Works out the device type that selects the characteristic UUIDs, then asks mBleUUID for the
     * read and write UUIDs of that type; both are nulled first so a failure here leaves them null
     * for connect's check.
     */
    private void initUUIDS(ConnectedObject connectedObject) {
        uuidRead = null;
        uuidWrite = null;
        int type;
       	if(connectedObject.getCommunicationData().getParentBluetoothDevice() == null)
       	{	// c'est une cible directe. Elle a ses propres informations
       		type = connectedObject.getManufacturerData().getType();
       	}
       	else
       	{	// c'est un appareil enfant. Ses informations sont fausses. les bonnes sont celles du parent
       		String serialNumber = connectedObject.getGeneralData().getParentSN();
       		type = WFBLUtils.getTypeFromSerialNumber(serialNumber);

       	}

        uuidRead = mBleUUID.getReadCharacteristicUUID(type);
        uuidWrite = mBleUUID.getWriteCharacteristicUUID(type);
    }
    /**
     * Runs a batch only when a GATT object exists; otherwise nothing is sent and no event follows.
     * The list is cloned shallowly, so the caller can change its list afterwards, but the byte
     * arrays are shared. Resetting the answer lists means a batch started during another replaces
     * it.
     */
    public void execRequests(ArrayList<byte[]> requestArray) {
        if (mBluetoothGatt != null) {
            mRequestArray = (ArrayList<byte[]>) requestArray.clone();
            mAnswerArray = new ArrayList<>();
            mTempAnswerArray = new ArrayList<>();
            if (mRequestArray.size() > 0) {
                doWriteCharacteristic();
            } else {
                // An empty batch reports success at once, with a bundle built from an empty answer
                // list.
                Bundle resultBundle = mConnectedObject.getFrameManager().getResultBundle(mAnswerArray);
                ((BluetoothRequester) mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_SUCCESS, resultBundle));
            }
        }
    }
    /**
     * Cancels all three timeouts, sets DISCONNECTED so the setup callbacks stop, posts a close on
     * the main looper, and asks DataManager to schedule the device's removal, which a later
     * successful connection to it cancels.
     */
    public void endConnection() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
        }
        state = "DISCONNECTED";
        if (mBluetoothGatt != null) {
            mRunningHandler.post(new Runnable() {
                    public void run() {
                        mBluetoothGatt.close();
                    }
            });
        }
        if (mConnectedObject != null) {
            DataManager.getInstance().startBluetoothDeviceRemovalHandler(mConnectedObject);
        }
    }

//===== Timeouts =====
    private void connectTimeoutOccurred() {
        ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECT_TIMEOUT));
    }
    /**
     * Reached at once from connect on unusable input, or 30 s after startSecondTimeout.
     */
    private void connectSecondTimeoutOccurred() {
        ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_CONNECT_TIMEOUT_2));
    }
    /**
     * The link is torn down before reporting, so the requester receives the event with the state
     * already DISCONNECTED and every timeout cancelled.
     */
    private void requestTimeoutOccurred() {
        endConnection();
        ((BluetoothRequester)mConnectedObject.getRequester()).onBluetoothEvent(new BluetoothEvent(mConnectedObject, BLE_MANAGER_REQUEST_TIMEOUT));
    }

    /**
     * Writes the notification-enable value to the answer characteristic's descriptor, and the
     * result arrives in onDescriptorWrite; a missing descriptor leads to a reconnect, as the other
     * setup failures do.
     */
    private void doWriteDescriptor() {
        BluetoothGattDescriptor bgd = mBgcWrite.getDescriptor(UUID_CCC);
        if (bgd != null) {
            bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(bgd);
        } else {
            try {
                mRunningHandler.post(new Runnable() {
                        public void run() {
                            mBluetoothGatt.close();
                        }
                });
            } catch (NullPointerException e) {}
            mRunningHandler.post(new Runnable() {
                    public void run() {
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                    }
            });
        }
    }
    /**
     * Writes the queue head to the request characteristic. Requires a non-empty queue. Returns
     * false if a characteristic is missing or the stack refuses; callers do not retry, and the
     * request timeout armed here reports it. The acknowledgement re-arms it for the answer.
     */
    private boolean doWriteCharacteristic() {
        mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
        return mBgcRead != null && mBgcRead.setValue(mRequestArray.get(0)) && mBluetoothGatt.writeCharacteristic(mBgcRead);
    }

    /**
     * True only between a completed setup and the next endConnection or reported drop.
     */
    public boolean isConnected() {
        return state.equals("CONNECTED");
    }

    private static boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            if (gatt != null) {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Arms the 30 s timeout that reports BLE_MANAGER_CONNECT_TIMEOUT_2; repeated calls stack
     * posts, and endConnection removes them all.
     */
    public void startSecondTimeout() {
        mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, 30000);
    }
    


}

package fr.quamedex.patv_mobile.com.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.Models.CommunicationData;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.GeneralData;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.Models.WFBLUtils;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide BLE scanner. Scans run for SCAN_DURATION, stop, and restart after SCAN_PAUSE: 10
 * 000 ms + 1 000 ms, so a cycle of about 11 s. All start and stop work runs on one dedicated
 * handler thread, and matching devices are merged into DataManager.
 */
public class BLE_Scanner {
    // les 2 variables suivantes permettent de programmer la gestion du SCAN BLE
    // SCAN_DURATION, en .ms, est la duree d'un "scan 'en continu"
    // SCAN_PAUSE, en .ms, est la duree de la pause entre 2 "scan"
    private int SCAN_DURATION = 10000;
    private int SCAN_PAUSE = 1000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private volatile Boolean isScanning;
    private Handler handler;
    private Runnable mRunnableRestart;

    private BluetoothAdapter.LeScanCallback BLEScanCallback;
    private ScanCallback lollipopBLEScanCallback;
    private static BLE_Scanner instance;


    /**
     * Each construction registers a Bluetooth state receiver on the application, so callers go
     * through this single instance.
     */
    public static BLE_Scanner getInstance(){
      if (instance == null){
          instance = new BLE_Scanner();
      }
      return instance;
    }

    private BLE_Scanner() {
        // Scan starts, stops and the restart cycle are serialised on this thread's queue, which
        // stopBLEScan clears as a whole.
        HandlerThread handlerThread = new HandlerThread("BluetoothScan");
        handlerThread.start();
        Looper looperBLEthread = handlerThread.getLooper();
        handler = new Handler(looperBLEthread);

        mBluetoothAdapter = null;
        isScanning = false;

        // Get application services
        mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);

        // Configure the scanner
        if (mBluetoothManager != null) {
            // Below SDK 18 the adapter stays null, which makes startBLEScanDevices do nothing.
            if (Build.VERSION.SDK_INT >= 18) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                BLEScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        // Results arriving after a stop are ignored through this flag.
                        if (isScanning) {
                            traiteAdvertisement(device, rssi, scanRecord);
                        }
                    }
                };
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            lollipopBLEScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int pCallbackType, final ScanResult result) {
                    super.onScanResult(pCallbackType, result);
                    if (isScanning) {
                        traiteScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(final int pErreurCode) {
                    // isScanning is cleared first, so the stop step of the restart skips stopScan,
                    // unless the scan failed because it is already running: that one is stopped.
                    // The queue is then emptied and a restart posted, which starts a new scan
                    // after SCAN_PAUSE.
                    super.onScanFailed(pErreurCode);
                    // redémarrer le scan
                    if (pErreurCode != SCAN_FAILED_ALREADY_STARTED) {
                        isScanning = false;
                    }

                    // Annule un eventuel runnable en attente
                    handler.removeCallbacksAndMessages(null);
                    handler.post(mRunnableRestart);
                }
            };
        }

        // Stops first and only then queues the delayed start. The order matters because
        // stopBLEScan empties the queue, which would remove a start posted earlier. onScanFailed
        // reads this field when it runs, so assigning it after that callback is built still works.
        mRunnableRestart = new Runnable() {
            @Override
            public void run() {
                stopBLEScan();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startBLEScanDevices();
                    }
                }, SCAN_PAUSE);
            }
        };


        // Registre du Broadcast d'etat du BT
        mBtaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // Scanning restarts only while the app is in the foreground, but event
                            // 2 is posted either way.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if(App.getInstance().isInForeground) {
                                        startBLEScanDevices();
                                    }
                                    EventBus.getDefault().post(new BluetoothEvent(null, 2, null));
                                }
                            });
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isScanning) {
                                        stopBLEScan();
                                    }

                                    // Every device is flagged as not reachable by Bluetooth while
                                    // the list is locked. The nearby list is then emptied before
                                    // event 3 is posted.
                                    synchronized (DataManager.getInstance().getDevicesList()) {
                                        for (ConnectedObject connectedObject : DataManager.getInstance().getDevicesList()) {
                                            connectedObject.getCommunicationData().setByBluetooth(false);
                                        }
                                    }
                                    DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
                                    EventBus.getDefault().post(new BluetoothEvent(null, 3, null));
                                }
                            });
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, which lives as long as this singleton.
        App.getInstance().registerReceiver(mBtaReceiver, filter);
    }


    private final BroadcastReceiver mBtaReceiver;


    /**
     * Lance une scrutation BLE, uniquement pour "recuperer" les devices attends ; detecte localement les DFU
     */
    public boolean startBLEScanDevices() {

        // Nothing happens unless BLE is on and the constructor found an adapter. Once past this
        // check, the restart is scheduled even if the start below is skipped, so a refused start
        // is retried every cycle.
        if (BLEUtilitaires.isBluetoothLEStarted(App.getInstance()) && (mBluetoothAdapter != null)) {

            // Programme le redemarrage du scan apres SCAN_DURATION
            handler.postDelayed(mRunnableRestart, SCAN_DURATION);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ArrayList<ScanFilter> lScanFilters = new ArrayList<ScanFilter>();

                        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        ScanSettings lSettings = settingsBuilder.build();

                        // From SDK 21 the scanner comes from the default adapter, not from
                        // mBluetoothAdapter.
                        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        // From Android 12 (S), scanning needs BLUETOOTH_SCAN. Without it the start
                        // is skipped and isScanning stays false. The filter list is empty, so
                        // every advertiser is reported and filtering happens in
                        // productTypeFromAdvertise.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            bluetoothLeScanner.startScan(lScanFilters, lSettings, lollipopBLEScanCallback);
                            isScanning = true;
                        }
                    } else if (Build.VERSION.SDK_INT >= 18) {
                        if (mBluetoothAdapter.startLeScan(BLEScanCallback)) {
                            isScanning = true;
                        } else {
                            isScanning = false;
                        }
                    } else {
                        isScanning = false;
                    }
                }
            });
        }
        // The start above runs later on the handler thread, so this value reflects the state from
        // before the call.
        return isScanning;
    }

    /**
     * Arrete la scrutation BLE
     */
    private void stopBLEScan() {
        // Annule un eventuel runnable en attente
        handler.removeCallbacksAndMessages(null);
        // The queue was just cleared, dropping any pending restart or queued start. A stop
        // therefore holds until startBLEScanDevices is called again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        if (bluetoothLeScanner != null) {
                            // Pending batched results are flushed before the scan is stopped.
                            bluetoothLeScanner.flushPendingScanResults(lollipopBLEScanCallback);
                            bluetoothLeScanner.stopScan(lollipopBLEScanCallback);
                        }
                    } else if (Build.VERSION.SDK_INT >= 18) {
                        mBluetoothAdapter.stopLeScan(BLEScanCallback);
                    }
                    isScanning = false;
                }
            }
        });
    }

    public void stopBLEScanDevices() {
        stopBLEScan();
    }

    /**
     * Renvoie le type de produit à partir de la trame "advertisement"
     * Renvoie 0 si problème (impossible de décoder, pas le bon clientID...)
     *
     * @param pAdvertUuids  UUIDs lus dans le "advertisement" ou la"scanResponse" d'un device
     * @param pAdvertnExtractName nom lu dans le "advertisement"
     * @return le code du type de produit, ou 0 si problème
     */
    private int productTypeFromAdvertise(ArrayList<UUID> pAdvertUuids, String pAdvertnExtractName) {
        // The first type, in getAvailableConnectedObjectTypes order, whose service UUIDs are all
        // advertised wins, so that order matters. extractUuids yields at most one UUID, so a type
        // can only match when its list is empty or is exactly that UUID.
        int ltypeResult = 0;
        // Récupère le clientId
        BleUUID lBleUUID = new BleUUID(App.getInstance().getClientID());
        ArrayList<Integer> lAvailablesSCO = WFBLUtils.getAvailableConnectedObjectTypes();
        for (Integer availableType : lAvailablesSCO) {
            ArrayList<UUID> uuidsPourUnProduit = lBleUUID.getServiceUUIDs(availableType);
            if (pAdvertUuids.containsAll(uuidsPourUnProduit)) {
                ltypeResult = availableType;
                break;
            }
        }

        // The name-based lookup is tried only when no product matched and a DFU service UUID is
        // present.
        if (ltypeResult == 0) {
            // Verifie si pas un DFU
            if (pAdvertUuids.contains(BleUUID.UUID_SOLEM_DFU) || pAdvertUuids.contains(BleUUID.UUID_SECURED_DFU)) {
                ltypeResult = typeFromDFUName(pAdvertnExtractName);
            }
        }

        return ltypeResult;
    }

    /**
     * Traite l'advertisement lu par le scanner et extrait les infos utiles dans un BLEDiscoveredDevices,
     * transmis ensuite a notifyScannedDevice
     */
    private void traiteAdvertisement(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        String NomExtractAdvert = BLEUtilitaires.getWholeName(scanRecord);
        ArrayList<UUID> UUIDs = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> DataBytes = BLEUtilitaires.extractDataBytes(scanRecord);

        // Verification des "accidents"
        if (NomExtractAdvert.isEmpty()) {
            return;
        }

        // Type 0 means no product matched, and the advertisement is dropped.
        int lIdType = productTypeFromAdvertise(UUIDs, NomExtractAdvert);
        if (lIdType == 0) {
            return;
        }

       //
        // Decode l'advertising
        //
        String NomCourt = "";
        boolean markerInstall = false;
        boolean markerDFU = false;
        // The emptiness check ran before trimming, so a whitespace-only name gets past it and
        // becomes "" here.
        NomExtractAdvert = NomExtractAdvert.trim();


        // Lecture et Interpretation de l'advertisement :
        //  - si advertisement contient un UUID DFU then
        //  -- devicesAttente.setBIsDfu()
        //  --  et devicesAttente.setNom(NomExtractAdvert )
        //  - si <dernier char’ de NomExtractAdvertisement est ‘I’ then
        //  -- devicesAttente.setBIsInstall()
        //  -- et devicesAttente.setNomCourt(<dernier char’ de NomExtractAdvert enleve (’I’) >)
        //  - sinon
        //  -- devicesAttente.setNomCourt(NomExtractAdvert)

        // Répère si on est en mode DFU
        if (UUIDs.contains(BleUUID.UUID_SOLEM_DFU) || UUIDs.contains(BleUUID.UUID_SECURED_DFU)) {
            markerDFU = true; // Alors le nom DFU est connu mais n'a rien de commun avec le nom usuel
            NomCourt = NomExtractAdvert;
        } else {
            markerDFU = false;
            // Type 1 names are kept whole; the install suffix applies only to other types.
            if (lIdType == 1) {
                markerInstall = false;
                NomCourt = NomExtractAdvert;
            }
            else {
                // Determine si on est en modeInstall (le nom indiqué dans l'advert se termine par 'I')
                if (NomExtractAdvert.length() < 1) {
                    NomCourt = NomExtractAdvert;
                } else {
                    // The last character is dropped whether or not it is the marker. Example:
                    // "ABC12I" gives "ABC12" with install on, and "ABC12X" gives "ABC12" with
                    // install off.
                    NomCourt = NomExtractAdvert.substring(0, NomExtractAdvert.length() - 1);
                    String lMarker = NomExtractAdvert.substring(NomExtractAdvert.length() - 1);
                    if (lMarker.equalsIgnoreCase("I")) {
                        markerInstall = true;
                    } else {
                        markerInstall = false;
                    }
                }
            }
        }

        // c'est OK, génère le resultat...
        BLEDiscoveredDevices devicesAttente = new BLEDiscoveredDevices();
        devicesAttente.mAdresse = device.getAddress();
        devicesAttente.mRssi = rssi;
        devicesAttente.mBLEDevice = device;
        devicesAttente.mbIsInDFU = markerDFU;
        devicesAttente.mbIsInInstall = markerInstall;
        devicesAttente.mName = NomCourt;
        devicesAttente.mType = lIdType;
        // Les donnees "Service Data" ne sont transmises que pour les beacons hors DFU
        if (!markerDFU && lIdType == 1) {
            devicesAttente.dataBytes = DataBytes;
        }

        notifyScannedDevice(devicesAttente);

    }


    /**
     * Traite un resultat de scan recu par le BluetoothLeScanner (SDK >= 21)
     */
    private void traiteScanResult(ScanResult scanResult) {

        // Same decoding as traiteAdvertisement, fed from a ScanResult. The type 1 and other-type
        // branches are written in the reverse order.
        byte[] scanRecord = scanResult.getScanRecord().getBytes();
        BluetoothDevice device = scanResult.getDevice();
        int rssi = scanResult.getRssi();
        String Advert = BLEUtilitaires.getWholeName(scanRecord);
        ArrayList<UUID> UUIDs = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> DataBytes = BLEUtilitaires.extractDataBytes(scanRecord);

        // Verification des "accidents"
        if (Advert.isEmpty()) {
            return;
        }

        int lIdType = productTypeFromAdvertise(UUIDs, Advert);
        if (lIdType == 0) {
            return;
        }

        //
        // Decode l'advertising
        //
        String NomCourt = "";
        boolean markerInstall = false;
        boolean markerDFU = false;
        Advert = Advert.trim();


        // Lecture et Interpretation de l'advertisement :
        //  - si advertisement contient un UUID DFU then
        //  -- devicesAttente.setBIsDfu()
        //  --  et devicesAttente.setNom(NomExtractAdvertisement )
        //  - si <dernier char’ de NomExtractAdvertisement est ‘I’ then
        //  -- devicesAttente.setBIsInstall()
        //  -- et devicesAttente.setNomCourt(<dernier char’ de NomExtractAdvertisement enleve (’I’) >)
        //  - sinon
        //  -- devicesAttente.setNomCourt(NomExtractAdvertisement)

        // Répère si on est en mode DFU
        if (UUIDs.contains(BleUUID.UUID_SOLEM_DFU) || UUIDs.contains(BleUUID.UUID_SECURED_DFU)) {
            markerDFU = true; // Alors le nom DFU est connu mais n'a rien de commun avec le nom usuel
            NomCourt = Advert;

        } else {
            markerDFU = false;
            // Same install suffix rule as in traiteAdvertisement: types other than 1 lose their
            // last character.
            if (lIdType != 1) {

                // Determine si on est en modeInstall (le nom indiqué dans l'advert se termine par 'I')
                if (Advert.length() < 1) {
                    NomCourt = Advert;
                } else {
                    NomCourt = Advert.substring(0, Advert.length() - 1);
                    String lMarker = Advert.substring(Advert.length() - 1);
                    if (lMarker.equalsIgnoreCase("I")) {
                        markerInstall = true;
                    } else {
                        markerInstall = false;
                    }
                }
            } else {
                markerInstall = false;
                NomCourt = Advert;
            }
        }

        // c'est OK, génère le resultat...

        BLEDiscoveredDevices devicesAttente = new BLEDiscoveredDevices();

        devicesAttente.mAdresse = device.getAddress();
        devicesAttente.mRssi = rssi;
        devicesAttente.mBLEDevice = device;
        devicesAttente.mbIsInDFU = markerDFU;
        devicesAttente.mbIsInInstall = markerInstall;
        devicesAttente.mName = NomCourt;
        devicesAttente.mType = lIdType;
        // Les donnees "Service Data" ne sont transmises que pour les beacons hors DFU
        if (!markerDFU && lIdType == 1) {
            devicesAttente.dataBytes = DataBytes;
        }

        notifyScannedDevice(devicesAttente);
    }

    /**
     * Merges one decoded advertisement into the DataManager object with the same MAC address,
     * creating that object if none exists. Event 1 is posted only on creation or when the mode or
     * RSSI level changes.
     */
    private void notifyScannedDevice(BLEDiscoveredDevices devicesAttente){
        boolean isStateChanged = false;

        // Récupère le device à partir de l'adresse MAC
        ConnectedObject connectedObject = DataManager.getInstance().getDeviceWithAddress(devicesAttente.mAdresse);
        // si pas de device alors
        if (connectedObject == null) {
            // l'ajouter au parc actif
            connectedObject = DataManager.getInstance().createConnectedObjectWithManufacturerType(devicesAttente.mType);
            // The name is set only on creation; later advertisements never overwrite it.
            connectedObject.getManufacturerData().setBleAddress(devicesAttente.mAdresse);
            connectedObject.getGeneralData().setName(devicesAttente.mName);
            isStateChanged = true;
        }

        if (connectedObject instanceof Beacon){
            if(!devicesAttente.dataBytes.isEmpty()){
                for(byte[] dataBytes : devicesAttente.dataBytes){
                    if(dataBytes.length > 2){
                        // Service Data begins with its 16-bit service UUID in little-endian order,
                        // so AA FE reads as 0xFEAA. Byte 2 must then be 0.
                        if(dataBytes[0] == (byte) 0xAA && dataBytes[1] == (byte) 0xFE ){
                            // A length above 19 guarantees bytes 4 to 19 exist. Those 16 bytes
                            // become 32 hex chars once any spaces are removed.
                            if(dataBytes.length > 19 && dataBytes[2] == 0){
                                byte[] uuidBytes = Arrays.copyOfRange(dataBytes, 4, 20);
                                ((Beacon)connectedObject).getBeaconData().setUuid(Utilitaires.toHexa(uuidBytes).replace(" ",""));
                            }
                        }
                    }
                }
            }
        }

        // DFU takes precedence over install; when neither is set the mode becomes N.
        if (devicesAttente.mbIsInDFU) {
            // MAJ du device DFU
            if (!connectedObject.getCommunicationData().bluetoothMode.equals(CommunicationData.BluetoothMode.DFU)) {
                connectedObject.getCommunicationData().bluetoothMode = CommunicationData.BluetoothMode.DFU;
                isStateChanged = true;
            }

        } else if (devicesAttente.mbIsInInstall) {
            // MAJ du device
            if (!connectedObject.getCommunicationData().bluetoothMode.equals(CommunicationData.BluetoothMode.I)) {
                connectedObject.getCommunicationData().bluetoothMode = CommunicationData.BluetoothMode.I;
                isStateChanged = true;
            }
        } else {
            if (!connectedObject.getCommunicationData().bluetoothMode.equals(CommunicationData.BluetoothMode.N)) {
                connectedObject.getCommunicationData().bluetoothMode = CommunicationData.BluetoothMode.N;
                isStateChanged = true;
            }
        }

        // RSSI is compared on the level scale, so raw changes within one level raise no event.
        if (connectedObject.getGeneralData().getRssi() != GeneralData.RssiRawToLevel(devicesAttente.mRssi)) {
            connectedObject.getGeneralData().setRssi(GeneralData.RssiRawToLevel(devicesAttente.mRssi));
            isStateChanged = true;
        }

        // If the object has no device yet or is not flagged by Bluetooth, the device is stored,
        // which also flags it reachable by Bluetooth; otherwise the flag is set again.
        if (connectedObject.getCommunicationData().getBluetoothDevice() == null || !connectedObject.getCommunicationData().isByBluetooth()) {
            connectedObject.getCommunicationData().setBluetoothDevice(devicesAttente.mBLEDevice);
        } else {
            connectedObject.getCommunicationData().setByBluetooth(true);
        }

        // Ajoute le device à la liste des devices bluetooth people nearby
        if (connectedObject.getCommunicationData().bluetoothMode == CommunicationData.BluetoothMode.DFU) {

            // DFU objects are added once. Other modes call the add on every advertisement with no
            // contains check.
            if (!DataManager.getInstance().getNearbyBluetoothDevicesList().contains(connectedObject)) {
                DataManager.getInstance().addConnectedObjectToBluetoothNearbyDevicesList(connectedObject);
            }
        } else {
            DataManager.getInstance().addConnectedObjectToBluetoothNearbyDevicesList(connectedObject);
        }

        if (isStateChanged) {
            EventBus.getDefault().post(new BluetoothEvent(connectedObject, 1, null));
        }
    }

    private int typeFromDFUName(String pNomDeBase) {
        return 0;
    }

    private String nomDFU(int pIdType) {
        return "";
    }
}

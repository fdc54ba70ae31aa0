/*
 * Drives a firmware update of one BLE product with the Nordic DFU library and reports each stage
 * to a client Handler. Work is split between two threads. The Handler built with the object runs
 * the launch, scan, timeout and identification runnables and turns scan results into Step events.
 * This thread takes Step and Stop events from a blocking queue; for each Step it runs the
 * end-of-step method chosen by mEtape, which sets the next step and posts the next runnable. The
 * DFU progress listener feeds the same queue on completion and reposts the launch on error, and
 * every report to the client is a Message whose what is an operation code.
 */
package fr.quamedex.patv_mobile.com.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.CommunicationData;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.CtesWFBL;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.WFBLUtils;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BLDFU extends Thread {

    // DFU

    private enum Event {Step, Stop};
    /**
     * Number of relaunches allowed after DFU errors. onError relaunches while the error count
     * stays at or below this value, so at most six launches happen in a row before the update
     * stops.
     */
    private static final int DFU_MAX_REPRISES=5;


    // Générales
    private String TAG = "BLDFU";
    private Context mContext;
    /**
     * Receives every progress Message built by EnvoiNotificationClient.
     */
    private Handler mClientHandler;
    /**
     * Product being updated. Its BLE address is the DFU target, the listener filter and the
     * address sent in every notification, and its type selects the firmware file.
     */
    private ConnectedObject mConnectedObject;
    /**
     * Step and Stop events consumed by run. The queue is created at the start of run, and finish
     * offers Stop to it only once it exists.
     */
    private BlockingQueue<Event> mWaitHandle;
    /**
     * DFU error count compared with DFU_MAX_REPRISES. It is reset to zero whenever a step starts a
     * fresh launch, but not when onError relaunches.
     */
    private int mCptLanceDFU=0;

    private String mCustomPath;
    private Uri mCustomUri;




    // Gestionnaire DFU
    private DfuServiceController DFUController;

    // Scan en cours
    private boolean isScanning = false;
    // Timer scan DFU
    private static final int SCAN_PERIOD = 40000;

    // Etapes
    private final int ETAPE_CHECK_ETAT            = 1;
    /**
     * Step codes read by run to pick the end-of-step method. There is no code 3, and a value
     * without a case ends in the default report.
     */
    private final int ETAPE_FIN_INSTALLATION      = 2;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER= 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
    private final int ETAPE_DFU                   = 6;
    private final int ETAPE_VERIFIE_ADVERTISE     = 7;
    private final int ETAPE_IDENTIFICATION        = 8;
    private final int ETAPE_FIN_DFU               = 9;
    /**
     * Current step. It is written before the matching runnable or Step is queued, so run sees the
     * new value when the event arrives.
     */
    private int mEtape;

    // Tempo
    private final int TEMPO_DFU = 10000;

    // Questions
    private ArrayList<byte[]> mQuestions;


    // Résultat de la dernière sous-action
    private int mResultatLastSsAction;
    /**
     * Result and parameter of the last NOTIFIE_FIN_SSACTION message, stored by the handler before
     * it queues a Step. The end-of-step methods read them to choose the next step.
     */
    private int mParametreLastSsAction;


    /**
     * Ends the current BLE connection, subscribes to EventBus, starts the step thread, then goes
     * straight to the DFU step. It registers the progress listener for the device address and
     * posts the first launch, and exceptions here are swallowed.
     */
    public BLDFU(App app, Context context, ConnectedObject connectedObject, Handler clientHandler,String CustomPath,Uri CustomUri) {

        mEtape=ETAPE_CHECK_ETAT;
        mCptLanceDFU=0;
        isScanning=false;

        this.mCustomPath=CustomPath;
        this.mCustomUri=CustomUri;
        this.mConnectedObject = connectedObject;
        this.mQuestions = new ArrayList<>();


        this.mContext = context;
        this.mClientHandler = clientHandler;

        BleManager.getInstance().endConnection();


        // EventBus
        EventBus.getDefault().register(this);


        // LANCE TACHE BACKGROUND
        try {
            this.start();

            // Listener DFU
            DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver,this.mConnectedObject.getManufacturerData().getBleAddress());

            mCptLanceDFU=0;
            // The initial ETAPE_CHECK_ETAT is replaced here, so this object launches the update
            // without first scanning to check the device's mode.
            mEtape = ETAPE_DFU;
            mBLDFUHandler.post(mRunnableLanceDFU);

        }catch (Exception ex){

        }
    }

    /**
     * Pending handler work is dropped first so no queued launch or scan runs after the abort. Then
     * the progress listener is removed, the DFU service is stopped, EventBus is unregistered and
     * the thread is stopped.
     */
    public void finish() {
        if (mBLDFUHandler != null) {
            mBLDFUHandler.removeCallbacksAndMessages(null);
            mBLDFUHandler = null;
        }

        DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);

        if (DFUController!=null) {
            DFUController.abort();
            DFUController=null;
        }

        BleManager.getInstance().endConnection();

        App.getInstance().stopService(new Intent(mContext, DfuService.class));

        EventBus.getDefault().unregister(this);

        // Stop is queued behind any pending Steps, so those are still handled before run leaves
        // its loop. offer does not block on this unbounded queue.
        if (mWaitHandle != null) {
            mWaitHandle.offer(Event.Stop);
        }
    }

    /**
     * Handles one event at a time, so end-of-step methods never overlap on this thread. A Step is
     * dispatched on the value of mEtape when it is taken. Any exception, including an interrupt
     * while waiting, ends the loop silently.
     */
    @Override
    public void run() {
        try {
            mWaitHandle = new LinkedBlockingQueue<>();

            boolean stop = false;
            while (!stop) {
                switch (mWaitHandle.take()) {
                    case Step :
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;

                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;

                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;

                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;

                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;

                            case ETAPE_FIN_DFU:
                                // The final step only reports success as code 11 with result 1.
                                // The loop then keeps waiting until a Stop arrives, for example
                                // from finish.
                                EnvoiNotificationClient(11,1,0,mConnectedObject.getManufacturerData().getBleAddress());
                                break;

                            default:
                                // Any mEtape value without a case reports code 11 with result 13.
                                EnvoiNotificationClient(11, 13, 0, mConnectedObject.getManufacturerData().getBleAddress());
                                break;
                        }
                        break;
                    case Stop:
                        stop = true;
                        break;
                }
            }
        }catch(Exception ex){

        }
    }


    // Etapes DFU Déroulement

    private void finEtapeCheckEtat(){
        // Maps the mode found by the scan to the next step. DFU mode registers the progress
        // listener and launches at once with a zero error count. Install mode moves to
        // ETAPE_FIN_INSTALLATION, and normal mode moves to ETAPE_PASSAGE_MODEBOOTLOADER. Any other
        // result, such as the timeout's 14 if it differs from these, queues Stop and reports code
        // 1 with result 13.
        this.isScanning = false;

        try {
            if(mResultatLastSsAction==CtesWFBL.IRLT_SUCCES_IN_DFU) {
                // The parameter is the step being left, ETAPE_CHECK_ETAT.
                EnvoiNotificationClient(1, 1, mEtape, mConnectedObject.getManufacturerData().getBleAddress());

                // Listener DFU
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver,
                        mConnectedObject.getManufacturerData().getBleAddress());

                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            }else{
                if(mResultatLastSsAction==CtesWFBL.IRLT_SUCCES_IN_I) {
                    mEtape = ETAPE_FIN_INSTALLATION;
                    mBLDFUHandler.post(mRunnableFinModeInstall);
                }else{
                    if(mResultatLastSsAction==CtesWFBL.IRLT_SUCCES_IN_N) {
                        mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
                        mBLDFUHandler.post(mRunnablePasseEnModeDFU);
                    }else{
                        // Stop is queued before the report, so the loop exits as soon as this
                        // method returns.
                        mWaitHandle.put(Event.Stop);
                        EnvoiNotificationClient(1, 13, 0,mConnectedObject.getManufacturerData().getBleAddress());
                    }
                }
            }
        }catch(Exception ex){

        }
    }

    private void finEtapePassageModeBootloader(){
        try {
            // After the bootloader switch, reports code 2 success and scans again, this time under
            // ETAPE_VERIFIE_ADVERTISE_DFU so the result is checked for DFU mode.
            EnvoiNotificationClient(2, 1, 0,mConnectedObject.getManufacturerData().getBleAddress());

            mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        }catch(Exception ex){

        }
    }

    private void finEtapeLecture(){
        try {

        mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
        mBLDFUHandler.post(mRunnablePasseEnModeDFU);

        }catch(Exception ex){

        }
    }

    /**
     * Only DFU mode continues, and the launch is delayed by 2000 ms, unlike the immediate launch
     * from the check-state step. Any other result, including a scan timeout, is forwarded to the
     * client as code 3 with its result and parameter, and the loop stops.
     */
    private void finEtapeVerifieAdvertiseDFU(){
        try {
            if(mResultatLastSsAction==CtesWFBL.IRLT_SUCCES_IN_DFU) {
                EnvoiNotificationClient(3, 1, 0,mConnectedObject.getManufacturerData().getBleAddress());

                // Listener DFU
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver,
                        mConnectedObject.getManufacturerData().getBleAddress());

                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.postDelayed(mRunnableLanceDFU, 2000);
            }else{
                EnvoiNotificationClient(3, mResultatLastSsAction,mParametreLastSsAction,mConnectedObject.getManufacturerData().getBleAddress());
                mWaitHandle.put(Event.Stop);
            }
        }catch(Exception ex){

        }
    }

    /**
     * Reached through the Step queued by onDfuCompleted. It removes the progress listener, then
     * queues a second Step so the final ETAPE_FIN_DFU report goes through the same loop.
     */
    private void finEtapeDFU(){
        try {
            DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);

            mEtape = ETAPE_FIN_DFU;

            mWaitHandle.put(Event.Step);

        }catch(Exception ex){

        }
    }

    /**
     * Reports code 10 and starts identifying the device. The outcome is handled under
     * ETAPE_IDENTIFICATION.
     */
    private void finEtapeVerificationAdvertise(){
        try {

        EnvoiNotificationClient(10, 1, 0,mConnectedObject.getManufacturerData().getBleAddress());

        mEtape = ETAPE_IDENTIFICATION;
        mBLDFUHandler.post(mRunnableIdentification);

        }catch(Exception ex){

        }
    }

    /**
     * Closes identification. A normal or install-mode result finishes with the ETAPE_FIN_DFU
     * report; anything else stops the loop and reports code 11 with result 13.
     */
    private void finEtapeVerificationAdvertiseRetour(){
        try {

            if(mResultatLastSsAction!=CtesWFBL.IRLT_SUCCES_IN_N && mResultatLastSsAction!=CtesWFBL.IRLT_SUCCES_IN_I) {
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(11,13,0, mConnectedObject.getManufacturerData().getBleAddress());
            }else{
                mEtape = ETAPE_FIN_DFU;
                mWaitHandle.put(Event.Step);
            }

        }catch(Exception ex){

        }
    }

    /**
     * Leaving install mode continues the same way as for a normal-mode device, through
     * ETAPE_PASSAGE_MODEBOOTLOADER.
     */
    private void finEtapeModeInstallation(){
        try {

            mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);

        }catch(Exception ex){

        }
    }


    // Gestion listener DFU
    private final DfuProgressListener mDfuUpdateReceiver = new DfuProgressListener() {
        // Progress callbacks from the DFU service, registered for the device's BLE address. Only
        // process start, progress, completion and error reach the client or the step loop; the
        // other callbacks do nothing.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            EnvoiNotificationClient(5, 1, 0,mConnectedObject.getManufacturerData().getBleAddress());
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Uses the six-argument notification as code 9. For example, part 1 of 2 at 40 percent
            // sends parameters 40, 1 and 2.
            EnvoiNotificationClient(9, 1, percent,currentPart,partsTotal,mConnectedObject.getManufacturerData().getBleAddress());
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {

        }

        // Ends the BLE connection, reports code 8 success and queues a Step. With mEtape still
        // ETAPE_DFU, the loop runs finEtapeDFU.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            BleManager.getInstance().endConnection();

            EnvoiNotificationClient(8, 1, 0,mConnectedObject.getManufacturerData().getBleAddress());
            try {
                mWaitHandle.put(Event.Step);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
        }

        // Each error increments the count. Errors 1 to 5 repost the launch, which aborts the
        // previous controller first. The 6th error gives 6 > 5, so the loop stops, the listener is
        // removed and code 8 is reported with result 13.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            try {
                mCptLanceDFU++;

                if (mCptLanceDFU > DFU_MAX_REPRISES) {
                    mWaitHandle.put(Event.Stop);

                    // Coupe le listener DFU
                    DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);

                    EnvoiNotificationClient(8, 13, 0,mConnectedObject.getManufacturerData().getBleAddress());

                 } else mBLDFUHandler.post(mRunnableLanceDFU);
            }catch(InterruptedException ex){
            }
        }
    };

    // Init BroadCAst
    private static IntentFilter makeDfuUpdateIntentFilter() {
        // Collects the DFU library's progress and error broadcast actions into one filter.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        return intentFilter;
    }


    /**
     * Created during field initialization, before the constructor body, on the Looper of the
     * constructing thread. All posted runnables and handleMessage run on that thread, not on this
     * one.
     */
    private Handler mBLDFUHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {

                // A missing int key reads as 0, and a missing device as null.
                int urlaction = msg.getData().getInt("fr.solem.wfblbases.cteswfbl.urlaction");
                int resultat = msg.getData().getInt("fr.solem.wfblbases.cteswfbl.resultat");
                int parametre=msg.getData().getInt("fr.solem.wfblbases.cteswfbl.parametre");
                BluetoothDevice device = msg.getData().getParcelable("fr.solem.wfblbases.cteswfbl.bledevice");

                switch (msg.what) {
                    case CtesWFBL.NOTIFIE_FIN_SSACTION:
                        mResultatLastSsAction=resultat;
                        mParametreLastSsAction=parametre;

                        // Only the scan action stores the found device and advances the loop. Any
                        // other action updates only the last result and parameter.
                        switch (urlaction) {
                            case CtesWFBL.ACTION_BLE_DFUSCAN:
                                mConnectedObject.getCommunicationData().setBluetoothDevice(device);
                                mWaitHandle.put(Event.Step);
                        }
                        break;
                }
            } catch (InterruptedException ex) {
            }
        }
    };

    /**
     * Posted on mBLDFUHandler, so it runs on that handler's thread. onError posts it again for
     * each retry.
     */
    private Runnable mRunnableLanceDFU = new Runnable() {
        @Override
        public void run() {
            runRunnableLanceDFU();
        }
    };

    private Runnable mRunnableLanceCheckEtat = new Runnable() {
        @Override
        public void run() {
            runRunnableLanceCheckEtat();
        }
    };

    private Runnable mRunnablePasseEnModeDFU = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable mRunnableFinModeInstall = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable mRunnableIdentification = new Runnable() {
        @Override
        public void run() {
            runRunnableIdentification();
        }
    };


    /**
     * Aborts any earlier controller and stops DfuService, so a retry starts with a fresh service.
     * It creates the library's notification channel on Android O and later. The initiator targets
     * the BLE address, asks for a packet receipt every 10 packets and hides the library's own
     * notification, because progress goes through the listener.
     */
    private void runRunnableLanceDFU(){


        if(DFUController!=null) {
            DFUController.abort();
            DFUController=null;
        }
        App.getInstance().stopService(new Intent(mContext, DfuService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(App.getInstance());
        }
        final DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(mConnectedObject.getManufacturerData().getBleAddress())
                .setDeviceName(mConnectedObject.getGeneralData().getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .setDisableNotification(true);

        // The firmware zip is the raw resource chosen by product type; the path argument is null.
        dfuServiceInitiator.setZip(donneInputUri(App.getInstance().getPackageName(),mConnectedObject.getManufacturerData().getType()), null);

        DFUController = dfuServiceInitiator.start(mContext, DfuService.class);

    }

    private static Uri donneInputUri(String packageName,int type){
        Uri uri;

        String strUri="android.resource://"+packageName;

        if (type == 82) {
            strUri = strUri + "/raw/blnr";
        } else if (type == 226) {
            strUri = strUri + "/raw/blip";
        } else if (type == 34) {
            strUri = strUri + "/raw/blis";
        } else if (type == 66) {
            strUri = strUri + "/raw/blol";
        } else if (type == 98) {
            strUri = strUri + "/raw/blag";
        } else if (type == 230) {
            strUri = strUri + "/raw/lrip";
        } else if (type == 238) {
            // Pas de fichier dédié : URI de base conservée
        } else if (type == 117) {
            strUri = strUri + "/raw/lrfl";
        } else if (type == 126) {
            strUri = strUri + "/raw/lrfl_us";
        } else if (type == 116) {
            strUri = strUri + "/raw/lrms";
        } else if (type == 124) {
            strUri = strUri + "/raw/lrms_us";
        } else if (type == 162) {
            // Pas de fichier dédié : URI de base conservée
        } else if (type == 178) {
            strUri = strUri + "/raw/joro";
        } else if (type == 214) {
            strUri = strUri + "/raw/lripfl";
        } else if (type == 222) {
            strUri = strUri + "/raw/lripfl_us";
        } else if (type == 38) {
            strUri = strUri + "/raw/lris";
        } else if (type == 46) {
            strUri = strUri + "/raw/lris_us";
        } else if (type == 26) {
            // Pas de fichier dédié : URI de base conservée
        } else if (type == 102) {
            strUri = strUri + "/raw/lrag";
        } else if (type == 110) {
            strUri = strUri + "/raw/lrag_us";
        } else if (type == 71) {
            strUri = strUri + "/raw/lrol";
        } else if (type == 79) {
            strUri = strUri + "/raw/lrol";
        } else if (type == 148) {
            strUri = strUri + "/raw/lrmas";
        } else if (type == 151) {
            strUri = strUri + "/raw/lrmpc";
        } else if (type == 21) {
            strUri = strUri + "/raw/lrpc";
        } else if (type == 6) {
            // Pas de fichier dédié : URI de base conservée
        } else if (type == 25) {
            strUri = strUri + "/raw/lrpg";
        } else if (type == 29) {
            strUri = strUri + "/raw/lrpr";
        } else if (type == 30) {
            // Pas de fichier dédié : URI de base conservée
        } else strUri="";



        // An unlisted type parses the empty string, giving an empty URI rather than null.
        uri = Uri.parse(strUri);

        return uri;
    }

    /**
     * Restarts the scan with an emptied nearby-device list and arms a 40000 ms timeout. Whichever
     * comes first, onBluetoothEvent matching this product or the timeout, clears all pending
     * handler work and sends one NOTIFIE_FIN_SSACTION to the handler.
     */
    private void runRunnableLanceCheckEtat(){
        // A VOIR POUR LES SCANS - ICI ON SCAN TOUS LES DEVICEs !
        BLE_Scanner.getInstance().stopBLEScanDevices();

        DataManager.getInstance().getNearbyBluetoothDevicesList().clear();

        // Tempo
        mBLDFUHandler.postDelayed(scanTimeoutRunnable, SCAN_PERIOD);

        this.isScanning = true;
        BLE_Scanner.getInstance().startBLEScanDevices();

    }

    /**
     * If BleManager is connected, sends the identification frames built by the frame manager;
     * otherwise it only starts a connection to the product.
     */
    private void runRunnableIdentification(){
        if (BleManager.getInstance() != null && BleManager.getInstance().isConnected()) {
            this.mQuestions = mConnectedObject.getFrameManager().identificationV6();
            BleManager.getInstance().execRequests(this.mQuestions);
        } else
            BleManager.getInstance().connect(mConnectedObject);
    }


    /**
     * The operation code becomes the Message's what, so the client tells stages apart by what and
     * reads result, parameter and address from the bundle. Send failures are swallowed.
     */
    private void EnvoiNotificationClient(int codeoperation,int resultat,int parametre,String sn) {

        try {
            // Renvoie notification
            Message msg = Message.obtain(mClientHandler);

            Bundle bundle = new Bundle(4);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            bundle.putString("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN",sn);


            msg.what = codeoperation;
            msg.setData(bundle);
            msg.sendToTarget();
        }catch(Exception ex){

        }
    }

    /**
     * Same as above with two extra int parameters; only the progress report, code 9, uses it.
     */
    private void EnvoiNotificationClient(int codeoperation,int resultat,int parametre,int parametre2,int parametre3,String sn) {

        try {
            // Renvoie notification
            Message msg = Message.obtain(mClientHandler);

            Bundle bundle = new Bundle(4);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2", parametre2);
            bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3", parametre3);
            bundle.putString("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN",sn);

            msg.what = codeoperation;
            msg.setData(bundle);
            msg.sendToTarget();
        }catch(Exception ex){

        }
    }


    // The device being checked is seen again by the scan
    @Subscribe
    public void onBluetoothEvent(BluetoothEvent event) {
        // The product is compared by reference, so only events carrying this exact ConnectedObject
        // count, and only while a scan started here is running.
        if (isScanning && event.type == 1 && event.product == mConnectedObject) notifyDevice();
    }

    /**
     * Clearing all pending callbacks also cancels scanTimeoutRunnable, so at most one result
     * reaches the handler. The result is IRLT_SUCCES_IN_DFU, IRLT_SUCCES_IN_I or, for any other
     * mode, IRLT_SUCCES_IN_N. It goes through the handler like the timeout result, so both follow
     * one path.
     */
    public void notifyDevice() {

        try {
            mBLDFUHandler.removeCallbacksAndMessages(null);
            this.isScanning = false;
            int resultat;

            if(mConnectedObject.getCommunicationData().bluetoothMode== CommunicationData.BluetoothMode.DFU) resultat=CtesWFBL.IRLT_SUCCES_IN_DFU;
            else if(mConnectedObject.getCommunicationData().bluetoothMode== CommunicationData.BluetoothMode.I) resultat=CtesWFBL.IRLT_SUCCES_IN_I;
            else resultat=CtesWFBL.IRLT_SUCCES_IN_N;

            Message msg = Message.obtain(mBLDFUHandler);
            Bundle bundle = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN, true, resultat, 0,
                    mConnectedObject.getCommunicationData().getBluetoothDevice());
            msg.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
            msg.setData(bundle);
            msg.sendToTarget();
        }catch(Exception ex){
        }
    }

    // Signale la fin du délai de scan
    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyScanTimeout();
        }
    };

    /**
     * Clears pending callbacks, then reports the scan action with result 14 and the device
     * currently stored on the product.
     */
    public void notifyScanTimeout() {

        try{
            mBLDFUHandler.removeCallbacksAndMessages(null);

        Message msg = Message.obtain(mBLDFUHandler);
        Bundle bundle = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN, true, 14, 0,
                mConnectedObject.getCommunicationData().getBluetoothDevice());
        msg.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
        msg.setData(bundle);
        msg.sendToTarget();
        }catch (Exception ex){

        }
    }

    /**
     * Returns a fixed version string per type. For example, 25 gives 6.2.12, and a type not listed
     * gives ??.??.??; the initial value is always overwritten.
     */
    public static String donneVersions(Context context, int type, String sn){
        String strVersion="6.2.26";

        if (type == 151) strVersion = "6.2.2";
        else if (type == 148) strVersion = "6.2.26";
        else if (type == 21) strVersion = "6.2.26";
        else if (type == 25) strVersion = "6.2.12";
        else if (type == 29) strVersion = "6.2.5";
        else strVersion = "??.??.??";


        return (strVersion);
    }
}

/*
 * Holds process-wide state for the app: onCreate stores the running instance for getInstance,
 * resets the flags, registers a process lifecycle observer and initialises Dexter and Fresco. A
 * Volley request queue and image loader are built lazily on first use, and getImageLoader always
 * builds the queue before the loader. An inner listener flips isInForeground as the whole process
 * starts or stops, starting or stopping the BLE scan and clearing the nearby device list. User
 * data and tokens are read from and written to a single private SharedPreferences file under fixed
 * keys.
 */
package fr.quamedex.patv_mobile.Models;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.karumi.dexter.Dexter;

import fr.quamedex.patv_mobile.Custom_Views.DeprecatedDialog;
import fr.quamedex.patv_mobile.Custom_Views.ExpiredVersionDialog;
import fr.quamedex.patv_mobile.Custom_Views.SessionExpiredDialog;
import fr.quamedex.patv_mobile.com.ble.BLE_Scanner;
import fr.quamedex.patv_mobile.http_requests.CustomHurlStack;
import fr.quamedex.patv_mobile.http_requests.LruBitmapCache;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends MultiDexApplication{

    /**
     * Set in onCreate so static callers reach the running application object; getInstance
     * constructs one itself only while this is still null.
     */
    private static App app;

    /**
     * These three stay null until getRequestQueue or getImageLoader first runs, and
     * cancelPendingRequests treats a null queue as nothing to cancel.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    public LruBitmapCache mLruBitmapCache;
    private DeprecatedDialog deprecatedDialog;
    private SessionExpiredDialog sessionExpiredDialog;
    private ExpiredVersionDialog expiredVersionDialog;
    /**
     * Public and reassignable; getInfoManager rebuilds it when null, but showSessionExpiredPopup
     * reads the field directly.
     */
    public InfoManager mInfoManager;
    private LifecycleObserver lifecycleListener;

    public LocationManager locationManager;

    public boolean noPermissionForBluetoothScan;
    /**
     * Both ask flags are reset to false each time the process returns to the foreground.
     */
    public boolean mJustAskedBTActivation;
    public boolean mJustAskedGPSActivation;
    public boolean isInForeground = true;

    public boolean ongoingDFU;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before Dexter.initialize, which is handed this static field.
        app = this;

        mInfoManager = new InfoManager();
        mRequestQueue = null;
        mImageLoader = null;
        mLruBitmapCache = null;
        noPermissionForBluetoothScan = false;
        mJustAskedBTActivation = false;
        mJustAskedGPSActivation = false;
        isInForeground = true;
        ongoingDFU = false;

        lifecycleListener= new AppLifecycleListener();
        // With ProcessLifecycleOwner, ON_START fires when the first activity starts and ON_STOP
        // fires after the last one stops, so the listener sees the app as a whole rather than
        // single screens.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Dexter.initialize(app);

        // Progressive JPEG decoding, resizing and rotating of network images, and downsampling are
        // all enabled. Fresco must be initialised before any of its views are inflated, which is
        // why this runs in onCreate.
        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(this)
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build();

        Fresco.initialize(this, imagePipelineConfig);
    }

    public int getClientID() {
        return 1;
    }

    /**
     * Synchronized so that concurrent first calls share one instance rather than each building
     * their own.
     */
    public static synchronized App getInstance() {
        if(app == null){
            app = new App();
        }
        return app;
    }

    public InfoManager getInfoManager() {

        if(mInfoManager == null){
            mInfoManager = new InfoManager();
        }

        return mInfoManager;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context so the queue outlives any activity, and every
            // request goes through CustomHurlStack with its UrlRewriter.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect: the ImageLoader below reads mRequestQueue directly, so the
        // queue must already exist.
        getRequestQueue();
        if (mImageLoader == null) {
            // The cache is only created together with the loader, so mLruBitmapCache stays null
            // until the first image load.
            mLruBitmapCache = new LruBitmapCache(this);
            mImageLoader = new ImageLoader(this.mRequestQueue, mLruBitmapCache);
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Skips the cancel when no queue exists, so a queue is never built just to cancel nothing.
        // Volley removes only the requests carrying this tag.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Returns false when the service is unavailable or the SIM is in any state other than
        // ready.
        return (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    public DeprecatedDialog getDeprecatedDialog() {
        if (deprecatedDialog == null) {
            deprecatedDialog = DeprecatedDialog.getInstance();
        }
        return deprecatedDialog;
    }

    public SessionExpiredDialog getSessionExpiredDialog() {
        if (sessionExpiredDialog == null) {
            sessionExpiredDialog = SessionExpiredDialog.getInstance();
        }
        return sessionExpiredDialog;
    }


    public ExpiredVersionDialog getExpiredVersionDialog() {
        if (expiredVersionDialog == null) {
            expiredVersionDialog = ExpiredVersionDialog.getInstance();
        }
        return expiredVersionDialog;
    }

    public void showDeprecatedPopup(Activity activity) {
        getDeprecatedDialog().show(activity);
    }

    public void showSessionExpiredPopup(Activity activity) {
        // The info manager is hidden before the session-expired dialog is shown.
        mInfoManager.hide();
        getSessionExpiredDialog().show(activity);
    }

    public void showExpiredVersionPopup(Activity activity) {
        getExpiredVersionDialog().show(activity);
    }

    class AppLifecycleListener implements LifecycleObserver
    {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground()
        {
            isInForeground=true;
            // Clearing the ask flags lets the app ask again for Bluetooth or GPS activation after
            // each return to the foreground.
            mJustAskedBTActivation = false;
            mJustAskedGPSActivation = false;

            BLE_Scanner.getInstance().startBLEScanDevices();

            //Cancel all notifications
            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground()
        {
            isInForeground=false;

            BLE_Scanner.getInstance().stopBLEScanDevices();
            // Devices found before going to the background are dropped, so the list refills from
            // the scan that restarts on the next ON_START.
            DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
        }
    }

    public JSONObject getUserJSON(){

        // Return logged in user data
        JSONObject user;
        SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String userJSON = prefs.getString("fr.quamedex.patv_mobile.user", "");
        try {
            // When nothing is stored, the empty default fails to parse, as does any invalid text.
            // The catch then returns an empty object, so callers never receive null.
            user = new JSONObject(userJSON);
        } catch (JSONException e) {
            user = new JSONObject();
        }
        return user;
    }

    /**
     * Calls user.toString(), so user must not be null. commit writes synchronously on the calling
     * thread, and its result is ignored.
     */
    public void setUserJSON(JSONObject user){
        // Store logged in user data
        App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                .edit().putString("fr.quamedex.patv_mobile.user", user.toString()).commit();
    }

    public String getUserToken(){
        // Return logged in user token
        SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        // Returns an empty string when no token has been stored.
        return prefs.getString("fr.quamedex.patv_mobile.token", "");
    }

    public void setUserToken(String token){
        // Store logged in user token
        App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                .edit().putString("fr.quamedex.patv_mobile.token", token).commit();
    }

    public String getAppToken(){
        // Return application token
        SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        return prefs.getString("appToken", "");
    }

    public void setAppToken(String token){
        // Store application token
        App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                .edit().putString("appToken", token).commit();
    }

    public String getFcmToken(){
        // Return Firebase Cloud Messaging token
        SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        return prefs.getString("regId", "");
    }

    public void setFcmToken(String token){
        // Store Firebase Cloud Messaging token
        App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                .edit().putString("regId", token).commit();
    }

    public boolean hasBleFeature() {

        // Below API 18 the answer is always false, without asking the PackageManager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        else
            return false;
    }


    /**
     * The result is true only when the device has the BLE feature, a BluetoothManager and an
     * adapter, and that adapter is enabled. Any missing piece gives false, and unlike
     * hasBleFeature there is no API-level check.
     */
    public boolean isBluetoothLEStarted() {

        boolean result = false;

        if(App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){

            BluetoothManager bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager != null){

                // Checks if Bluetooth is supported on the device.
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                if(bluetoothAdapter != null){
                    result = bluetoothAdapter.isEnabled();
                }
            }
        }

        return result;
    }
}

/*
 * Provides the shared base for the app's screens. It tracks whether the screen is in the
 * foreground and registers with the default EventBus between onStart and onStop. On pause it hides
 * the shared progress display, ends any beacon connection, cancels queued requests tagged
 * "default" and closes the timeout dialog. Subclasses override updateUI to redraw, and the
 * Bluetooth timeout dialog leads back to that hook through bleTimeoutStop. ensureBleIsAvailable
 * checks permissions, location and Bluetooth in turn and returns after the first prompt it raises,
 * so later checks run only on a later call. Bus events about expired sessions, outdated versions
 * and devices in DFU mode are acted on only while the screen is resumed.
 */
package fr.quamedex.patv_mobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.CommunicationData;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BleBeaconManager;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;
import fr.quamedex.patv_mobile.com.events.ProductEvent;
import fr.quamedex.patv_mobile.com.events.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate so anonymous listeners and subclasses can use the activity as a
     * Context; it is null until onCreate runs.
     */
    public BaseActivity mThisActivity;
    /**
     * Starts as an empty, never-shown dialog so onPause can always dismiss it; each
     * showBleTimeoutMessage call replaces it with the dialog actually shown.
     */
    protected AlertDialog mBleTimeoutDialog;

    /**
     * True only between onResume and onPause; the bus handlers check it so popups and DFU launches
     * happen only on the visible screen.
     */
    public boolean isResumed = false;
    /**
     * Request codes for the system Bluetooth-enable prompt and the location settings screen, so
     * onActivityResult can tell the two results apart.
     */
    public static final int BL_REQ = 4141;
    public static final int GPS_REQ = 5555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThisActivity = this;
        mBleTimeoutDialog = new AlertDialog.Builder(this).create();
    }

    /**
     * Treats the toolbar home/up item as a back press; it returns true for every item, so the
     * framework treats any item as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation of the screen that the back press just finished with
        // the reverse slide.
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lets the @Subscribe methods receive events; onStop unregisters, so a
        // stopped screen gets no events and the bus drops its reference to the activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause(){
        // Cleared first, so events delivered while pausing are ignored.
        isResumed = false;
        // Screen-bound work is torn down here so that none of it outlives the visible screen: the
        // progress display, any open beacon connection, requests tagged "default" and the timeout
        // dialog.
        App.getInstance().getInfoManager().hide();
        BleBeaconManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("default");
        mBleTimeoutDialog.dismiss();
        super.onPause();
    }

    protected void showBleTimeoutMessage()
    {
        if (App.getInstance().getInfoManager() != null) App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.horsdeportee);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleTimeoutStop();
            }
        });
        // Not cancelable, so the dialog closes only through OK, and that button always runs
        // bleTimeoutStop.
        builder.setCancelable(false);

        // Kept in the field so onPause can dismiss it; the button colour is set after show because
        // getButton returns a button only once the dialog is shown.
        mBleTimeoutDialog = builder.show();
        mBleTimeoutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Clears the progress display, closes the beacon connection and then calls updateUI, so the
     * subclass can redraw for the disconnected state.
     */
    public void bleTimeoutStop()
    {
        showBusy(false);
        BleBeaconManager.getInstance().endConnection();
        showBusy(false);
        updateUI();
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    protected void updateUI() { }

    protected App getApp() {
        return App.getInstance();
    }

    /**
     * Restarts the screen rather than using the framework recreate: it starts a fresh instance of
     * the same concrete class from a plain Intent, with no extras, using a fade, then finishes the
     * current one.
     */
    public void recreate() {
        startActivity(new Intent(mThisActivity, mThisActivity.getClass()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Converts the screen width to dp and fits 180 dp per column, truncating. Example: 1080 px at
     * density 3.0 gives 360 dp, which is 2 columns; a width under 180 dp gives 0.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (dpWidth / 180);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        // Acts only while resumed; the type string chooses between the session-expired and
        // outdated-application popups, and any other type is ignored.
        if (isResumed) {
            if (event.type.equals("session_expired")){
                App.getInstance().showSessionExpiredPopup(this);
            } else if (event.type.equals("deprecated_application")){
                App.getInstance().showDeprecatedPopup(this);
            }
        }
    }

    //ACCESS location+bluetooth
    public void ensureBleIsAvailable() {
        // Below API 31 scanning depends first on fine location permission, then on GPS being on,
        // then on Bluetooth being enabled; each branch raises at most one prompt and returns.
        if (Build.VERSION.SDK_INT < 31) {
            if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If the user declined before, an explanation comes first and the request is made
                // from its OK button; code 123 marks the location request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(mThisActivity)
                            .setMessage(R.string.locationPermissionInfo)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                                }
                            })
                            .create()
                            .show();
                    return;
                } else {
                    // When App's noPermissionForBluetoothScan flag is set, the method ends without
                    // asking again.
                    if (!App.getInstance().noPermissionForBluetoothScan) {
                        ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                        return;
                    }
                }
            } else {
                // Reached once permission is granted; GPS off with a non-null LocationManager
                // leads to the settings prompt, otherwise Bluetooth activation is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS is off, offer to open the location settings screen
                    if (!App.getInstance().mJustAskedGPSActivation) {
                        // The flag is set before the dialog shows, so the prompt appears only once
                        // while the flag stays true; it lives on App, so it holds across screens.
                        App.getInstance().mJustAskedGPSActivation = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                        builder.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                        // Declining only closes the dialog.
                        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The result returns to onActivityResult under GPS_REQ.
                                mThisActivity.startActivityForResult(intent, GPS_REQ);
                            }
                        });
                        AlertDialog dialog = builder.show();
                        dialog.setCancelable(false);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        return;
                    }
                } else {
                    // The user is asked at most once while mJustAskedBTActivation stays true;
                    // askBTActivation sets that flag.
                    if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                        askBTActivation();
                        return;
                    }
                }
            }
        } else {
            // Android 12
            if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // From API 31 the scan and connect permissions are requested one at a time under
                // code 125, scan first; a later call moves on to connect, then to Bluetooth
                // activation.
                if (!App.getInstance().noPermissionForBluetoothScan) {
                    ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 125);
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (!App.getInstance().noPermissionForBluetoothScan) {
                        ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 125);
                        return;
                    }
                } else {
                    if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                        askBTActivation();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets the flag before launching the system enable-Bluetooth prompt, whose answer returns
     * under BL_REQ.
     */
    public void askBTActivation() {
        App.getInstance().mJustAskedBTActivation = true;
        Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BL_REQ);
    }

    protected void showBusy(boolean isShow) {
        if (isShow) {
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }
    }

    /**
     * Empty by default; subclasses override it to react to product events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) { }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // Ignored while hidden or while a firmware update is running. A type 1 event opens the DFU
        // screen only when its device is known to DataManager, is in the nearby list, and reports
        // DFU mode.
        if (isResumed && !App.getInstance().ongoingDFU) {
            if (event.type == 1){
                ConnectedObject connectedObject = DataManager.getInstance().getDevice(event.product);
                if (connectedObject != null && DataManager.getInstance().getNearbyBluetoothDevicesList().contains(connectedObject)) {
                    if (connectedObject.getCommunicationData().bluetoothMode == CommunicationData.BluetoothMode.DFU)
                        launchBleDfuActivity(connectedObject);
                }
            }
        }
    }

    /**
     * Address of the device last sent to the DFU screen, set by launchBleDfuActivity.
     */
    public String dfuDeviceAddress;

    public void launchBleDfuActivity(ConnectedObject connectedObject) {
        dfuDeviceAddress = connectedObject.getManufacturerData().getBleAddress();
        Intent intent = new Intent(BaseActivity.this, BleDfuActivity.class);
        // The "dfu" extra is added only when the device has a known BLE address.
        if (dfuDeviceAddress != null) intent.putExtra("dfu", dfuDeviceAddress);
        startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}

/*
 * Drives a Bluetooth LE firmware update for one connected product and reports the outcome to the
 * calling activity. onCreate looks up the product by the address in the "dfu" extra. startDfu then
 * shows a progress dialog, normalizes the product's BLE address and hands mDfuHandler to a new
 * BLDFU, which posts numbered step messages back. mDfuHandler turns each step into a dialog
 * update, records a final result in mResultCode and schedules endDfu on mEndDfuHandler. A 120 s
 * timeout, re-armed after every successful step, ends a stalled update, and endDfu releases BLDFU
 * and the BLE connection, returns mResultCode through setResult and closes the activity.
 */
package fr.quamedex.patv_mobile.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BLDFU;
import fr.quamedex.patv_mobile.com.ble.BleManager;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;

import java.text.NumberFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleDfuActivity extends BaseActivity {
    public static final int BLE_DFU_ACTIVITY = 4641;
    /**
     * Distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell a reported BLE failure
     * apart from a timeout, which returns 0.
     */
    public static final int RESULT_DFU_BLE_ERROR = RESULT_FIRST_USER;
    private static final int GPS_REQ = 5555;

    private ProgressDialog mProgressDialog;
    private ConnectedObject mProduct;
    protected Handler mDfuHandler;
    private int mProgress;
    private int mTotalParts;
    private int mCurrentPart;
    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;
    private String customPath;
    private Uri customUri;
    private BLDFU mBlDfu;
    /**
     * Stays 0 while the update runs. RESULT_OK and RESULT_DFU_BLE_ERROR are final and make
     * mDfuHandler ignore any later message; endDfu passes the value unchanged to setResult.
     */
    private int mResultCode;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised for the life of this activity and cleared again in onDestroy.
        App.getInstance().ongoingDFU = true;
        // Created with no looper argument, so it handles messages on the thread that runs
        // onCreate; BLDFU posts its step notifications here.
        mDfuHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Notifications are handled while the screen is off too, and dropped once a final
                // result is set. This stops late steps from re-arming the timeout or rescheduling
                // endDfu.
                if (
                        mThisActivity != null &&
                                mResultCode != RESULT_DFU_BLE_ERROR &&
                                mResultCode != Activity.RESULT_OK
                        ) {
                    // A missing flag reads as 0, so a message without data, such as the empty
                    // message sent when startDfu throws, takes the failure branch.
                    boolean result = message.getData().getInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT") == 1;
                    // Every accepted message cancels the pending timeout, and the success path
                    // re-arms it below, so 120 s is the longest allowed gap between two steps.
                    mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
                    if (result) {
                        switch (message.what) {
                            // DFU started
                            case 5:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgressOnDfuStart();
                                    }
                                });
                                break;
                            // progression, with current part and total parts
                            case 9:
                                mProgress = message.getData().getInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                                mCurrentPart = message.getData().getInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2");
                                mTotalParts = message.getData().getInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgressOnDfuProgression(mProgress, mCurrentPart, mTotalParts);
                                    }
                                });
                                break;
                            // end of progression
                            case 8:
                                mProgress = 100;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgressOnDfuProgression(mProgress);
                                    }
                                });
                                break;
                            // reconnecting
                            case 10:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgressOnDfuAdvI();
                                    }
                                });
                                break;
                            // DFU finished
                            case 11:
                                // Success requires that step 8 has already set mProgress to 100. A
                                // finish without it leaves the code at 0, so the dialog shows the
                                // failure text and the caller gets RESULT_CANCELED.
                                if (mProgress == 100) {
                                    mResultCode = Activity.RESULT_OK;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgressOnDfuEnd();
                                    }
                                });
                                // Leaves 2 s to read the final message before endDfu closes the
                                // activity.
                                mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                                break;

                        }
                        // The timeout is not re-armed once the update has succeeded. After an
                        // unsuccessful step 11 it is re-armed, but endDfu runs first and removes
                        // it.
                        if (mResultCode != Activity.RESULT_OK) {
                            mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
                        }
                    } else {
                        // Final error state: later messages are dropped and no new timeout is
                        // armed.
                        mResultCode = RESULT_DFU_BLE_ERROR;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressTitle(getString(R.string.updateFailed));
                            }
                        });
                        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                    }
                }

            }

        };

        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable() {
            @Override
            public void run() {
                endDfu();
            }
        };
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        };
        // The optional "custom" bundle carries a firmware path and Uri that are passed to BLDFU.
        // Without extras, or without a product matching the "dfu" address, the activity closes
        // before any BLE work starts.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle retourB = getIntent().getExtras().getBundle("custom");
            if (retourB != null) {
                customPath = retourB.getString("path");
                customUri = retourB.getParcelable("uri");
            }
            mProduct = DataManager.getInstance().getDeviceWithAddress(getIntent().getExtras().getString("dfu"));
            if (mProduct == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        ensureBleIsAvailable();
        startDfu();

    }

    @Override
    protected void onDestroy() {
        // Drops pending endDfu and timeout runnables so they cannot run after the activity is
        // gone.
        mEndDfuHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        App.getInstance().ongoingDFU = false;

        super.onDestroy();

    }

    /**
     * Shows the non-cancelable dialog in its indeterminate "connecting" state, titled with the
     * product name; the percent and count texts stay hidden until progress arrives.
     */
    private void setWidgets() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressTitle(mProduct.getGeneralData().getName());
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    private void updateProgressTitle(String title) {
        mProgressDialog.setTitle(title);
    }


    /**
     * Inserts the separator after every second character but never after the last one. For
     * example, "A1B2C3" becomes "A1:B2:C3" and "ABC" becomes "AB:C"; an empty string returns
     * empty.
     */
    private  String macAdrWithSeparator(String mac, char separator) {
        String retour = "";
        if (mac.length() != 0) {
            for (int i = 0; i < mac.length() - 1; i++) {
                retour += mac.charAt(i);
                if ((i + 1) % 2 == 0) {
                    retour += separator;
                }
            }
            retour += mac.charAt(mac.length() - 1);
        }
        return retour;
    }


    /**
     * Ends the update in a fixed order: release BLDFU, close the BLE connection, cancel the
     * timers, then report mResultCode and close. Every terminal path calls it after a 2 s delay.
     */
    private void endDfu() {
        if (getBlDfu() != null) {
            getBlDfu().finish();
            setBlDfu(null);
        }
        BleManager.getInstance().endConnection();
        mEndDfuHandler.removeCallbacksAndMessages(null);
        setResult(mResultCode);
        finish();
    }

    private void startDfu() {
        setWidgets();
        try {
            // Resets the state a previous attempt may have left behind: the progress, any BLDFU
            // instance and the result code.
            mProgress = 0;
            if (getBlDfu() != null) {
                getBlDfu().finish();
                setBlDfu(null);
            }
            mResultCode = 0;
            String macaddressGood;
            // An address without colons is rewritten into colon-separated form and stored back on
            // the product before BLDFU receives it.
            if (mProduct.getManufacturerData().getBleAddress().contains(":")) {
                macaddressGood = mProduct.getManufacturerData().getBleAddress();
            } else {
                macaddressGood = macAdrWithSeparator(mProduct.getManufacturerData().getBleAddress(), ':');
            }
            mProduct.getManufacturerData().setBleAddress(macaddressGood);
            setBlDfu(new BLDFU(App.getInstance(), this, mProduct, mDfuHandler, customPath, customUri));
        } catch (Exception e) {
            // A start that throws is reported as a failed step (no result flag).
            mDfuHandler.sendEmptyMessage(0);
        }
        // A start that never notifies still ends after 120 s.
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000);
    }

    /**
     * Shows the failure title but leaves mResultCode unchanged (0 after startDfu), so the caller
     * receives RESULT_CANCELED 2 s later.
     */
    private void timeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressTitle(getString(R.string.updateFailed));
            }
        });
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
    }

    /**
     * Step 5 switches the dialog from indeterminate to a percent bar.
     */
    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getString(R.string.updating));
    }

    private void updateProgressOnDfuProgression(int progress) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgress(progress);
    }

    /**
     * With several parts, each part fills an equal share of the bar: newProgress =
     * progress/totalParts + (currentPart-1)*100/totalParts in integer arithmetic. For example, 50
     * % of part 2 of 3 gives 16 + 33 = 49, shown with the text "2/3". With one part or none, the
     * raw percentage is used.
     */
    private void updateProgressOnDfuProgression(int progress, int currentPart, int totalParts) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        if (totalParts > 1) {
            int newProgress = progress / totalParts + (currentPart - 1) * 100 / totalParts;

            mProgressDialog.setProgressNumberFormat(String.valueOf(currentPart) + "/" + String.valueOf(totalParts));
            mProgressDialog.setProgress(newProgress);
        } else {
            mProgressDialog.setProgress(progress);
        }

    }

    /**
     * Step 10 returns the dialog to the indeterminate "connecting" state and hides both progress
     * texts.
     */
    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Picks the final message from mResultCode, which the step 11 handler sets before posting this
     * update.
     */
    private void updateProgressOnDfuEnd() {
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);
        if (mResultCode == Activity.RESULT_OK) {
            mProgressDialog.setMessage(getString(R.string.updateCompleted));
        } else {
            mProgressDialog.setMessage(getString(R.string.updateFailed));
        }
    }

    public void setBlDfu(BLDFU blDfu) {
        this.mBlDfu = blDfu;
    }

    public BLDFU getBlDfu() {
        return mBlDfu;
    }

    /**
     * Overrides the base subscription with an empty body, so Bluetooth events are ignored on this
     * screen.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
    }
}

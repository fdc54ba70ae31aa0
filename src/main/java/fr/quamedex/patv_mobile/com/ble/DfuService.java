package fr.quamedex.patv_mobile.com.ble;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service BLDFU starts. Its notification (the foreground one) opens the app.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            return Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return Activity.class;
        }
    }
}

package fr.quamedex.patv_mobile.com.requesters;

import android.os.Bundle;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.WFBLUtils;
import fr.quamedex.patv_mobile.com.ble.BleManager;
import fr.quamedex.patv_mobile.com.events.BluetoothEvent;
import fr.quamedex.patv_mobile.com.events.ProductEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Identification over BLE: BleManager connects, the identification frames are sent, and the
 * answer fills the object's data. BleManager reports to onBluetoothEvent.
 */
public class BluetoothRequester extends Requester {

    public BluetoothRequester(ConnectedObject connectedObject) {
        super(connectedObject);
    }

    @Override
    public void identification() {
        mPhase = PHASE_CONNECTION;
        BleManager.getInstance().connect(mConnectedObject);
    }

    /**
     * Only a beacon can be configured (BluetoothBeaconRequester).
     */
    @Override
    public void configure() {
        notifyError();
    }

    public void onBluetoothEvent(BluetoothEvent event) {
        switch (event.type) {
            case BleManager.BLE_MANAGER_CONNECTED:
                mPhase = PHASE_REQUESTS;
                BleManager.getInstance().execRequests(mConnectedObject.getFrameManager().identificationV6());
                break;
            case BleManager.BLE_MANAGER_CONNECTED_AGAIN:
                // BleManager sends the pending requests again by itself
                break;
            case BleManager.BLE_MANAGER_SUCCESS:
                BleManager.getInstance().endConnection();
                fillIdentification(event.extras != null ? event.extras.getBundle("informations") : null);
                EventBus.getDefault().post(new ProductEvent(mConnectedObject, 2, event.extras));
                break;
            default:
                // timeouts, disconnection, and the FrameManager alerts (5002, 5020, 5021)
                BleManager.getInstance().endConnection();
                notifyError();
                break;
        }
    }

    /**
     * "numeroserie" gives the SN and the type (its first byte), "software" ("6.2.26") the major
     * version, "nom" the name.
     */
    private void fillIdentification(Bundle informations) {
        if (informations == null) {
            return;
        }
        String serialNumber = informations.getString("numeroserie");
        if (serialNumber != null && serialNumber.length() >= 2) {
            mConnectedObject.getManufacturerData().setSN(serialNumber);
            mConnectedObject.getManufacturerData().setType(WFBLUtils.getTypeFromSerialNumber(serialNumber));
        }
        String software = informations.getString("software");
        if (software != null) {
            try {
                mConnectedObject.getManufacturerData().setMajorVSoft(Integer.parseInt(software.split("\\.")[0]));
            } catch (NumberFormatException e) {
            }
        }
        String name = informations.getString("nom");
        if (name != null) {
            mConnectedObject.getGeneralData().setName(name.trim());
        }
    }
}

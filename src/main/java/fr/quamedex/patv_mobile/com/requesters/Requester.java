package fr.quamedex.patv_mobile.com.requesters;

import android.os.Bundle;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.com.events.ProductEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs one exchange with a connected object over some channel. The phase tells how far it got,
 * and goes with an error.
 */
public abstract class Requester {

    public static final int PHASE_NONE = 0;
    public static final int PHASE_CONNECTION = 1;
    public static final int PHASE_REQUESTS = 2;

    protected ConnectedObject mConnectedObject;
    protected int mPhase = PHASE_NONE;

    public Requester(ConnectedObject connectedObject) {
        mConnectedObject = connectedObject;
    }

    public int getPhase() {
        return mPhase;
    }

    public abstract void identification();

    public abstract void configure();

    /**
     * Same as ConnectedObject's own error: the object goes offline, then ProductEvent 1 with the
     * phase.
     */
    protected void notifyError() {
        mConnectedObject.getCommunicationData().setOffLine();
        Bundle bundle = new Bundle();
        bundle.putInt("phase", mPhase);
        EventBus.getDefault().post(new ProductEvent(mConnectedObject, 1, bundle));
    }
}

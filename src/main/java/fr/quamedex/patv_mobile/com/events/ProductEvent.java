package fr.quamedex.patv_mobile.com.events;

import android.os.Bundle;

import fr.quamedex.patv_mobile.Models.ConnectedObject;

/**
 * type 1: error (bundle "phase" = the requester's phase); 2: identified (bundle = the
 * identification answer); 4: beacon configured.
 */
public class ProductEvent {

    public ConnectedObject product;
    public int type;
    public Bundle bundle;

    public ProductEvent(ConnectedObject product, int type, Bundle bundle) {
        this.product = product;
        this.type = type;
        this.bundle = bundle;
    }
}

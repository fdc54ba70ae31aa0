/*
 * Shows on a Google map either the location history of a localizable connected object or a place
 * chosen for a beacon, which can then be registered with the server. onCreate finds a beacon from
 * saved state or the intent; without one it takes the first localizable object from
 * CaredDashboardActivity.connectedObjects, and it finishes when it finds neither. In object mode a
 * handler runnable fetches two days of history, filterLocations picks points by the radio filter,
 * and updateUI redraws geofences, markers and an accuracy circle; "locate now" sends a request and
 * then polls every 10 seconds until the newest point changes. In beacon mode a long press, a
 * marker tap or the device position sets a point that background tasks geocode, and OK opens a
 * dialog that posts the beacon and configures it. Nothing is drawn until onMapReady has set mMap.
 */
package fr.quamedex.patv_mobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.DataManager;
import fr.quamedex.patv_mobile.Models.MapUtils;
import fr.quamedex.patv_mobile.Models.TimeFormatter;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.com.ble.BleBeaconManager;
import fr.quamedex.patv_mobile.com.events.ProductEvent;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all screen state in fields that the UI callbacks, the Volley listeners and the two
 * geocoding AsyncTasks share. A null beacon with a non-null connectedObject means object mode; a
 * non-null beacon means beacon mode, and connectedObject then stays null.
 */
public class MapActivity extends BaseActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener ,
        GoogleMap.OnMyLocationChangeListener ,
        GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Serves both as the permission request code and as the request code for the location settings
     * screen; onRequestPermissionsResult and onActivityResult match on it, and every path they
     * take ends in initMap.
     */
    public static final int GPS_REQ = 5555;


    private FusedLocationProviderClient mFusedLocationProviderClient;
    private GoogleMap mMap;


    private Beacon beacon;
    private ConnectedObject connectedObject;
    /**
     * selectedLocation is the point picked by a marker tap or long press, and lastLocation is the
     * newest filtered point or, in beacon mode, the device position. When both are set, the labels
     * and the beacon popup use selectedLocation. Setting selectedLocation to null lets updateUI
     * centre the camera on the newest point again.
     */
    private ConnectedObject.GpsLocation selectedLocation, lastLocation;
    /**
     * Reverse-geocoded addresses for the two points above. Each background task resets its address
     * to null before looking it up, so null means "none found yet" and the labels then show an
     * empty line.
     */
    private Address selectedLocationAddress, lastLocationAddress;
    /**
     * The accuracy circle currently drawn. It is kept so that a marker tap can remove it before
     * drawing the circle of the tapped point; mMap.clear in updateUI also takes it off the map.
     */
    private Circle circle;
    private Button okButton;
    private TextView locateNowButton, locationTitle, locationTime, locationInfo;
    /**
     * The newest history entry at the moment "locate now" was pressed. While this is non-null,
     * getLocationHistory keeps polling until the newest entry has a different remote identifier;
     * it is reset to null on success or on any request error.
     */
    private ConnectedObject.GpsLocation lastGpsLocationBeforeRequest;
    private RadioGroup filterButtons;
    private CardView filterButtonsWrapper;
    /**
     * The part of the object's history currently shown as markers, in history order.
     * filterLocations rebuilds it, and updateUI highlights its last element and uses that element
     * as the camera target.
     */
    private ArrayList<ConnectedObject.GpsLocation> filteredLocations;

    /**
     * Created in onCreate without a looper, so it runs on the main thread. The runnable only calls
     * getLocationHistory. It is posted in onResume, after a successful locate request and every 10
     * s while a new fix is awaited, and its callbacks are removed in onPause.
     */
    private Handler cyclicRefreshLocationsHandler;
    private Runnable refreshLocationsRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        getSupportActionBar();

        Places.initialize(getApplicationContext(), getString(R.string.google_maps_api_key));

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        locationTitle = findViewById(R.id.locationTitle);
        locationTime = findViewById(R.id.locationTime);
        locationInfo = findViewById(R.id.locationInfo);

        filteredLocations = new ArrayList<>();

        locationTitle.setText(getString(R.string.latestPosition));

        filterButtons = findViewById(R.id.radioGroup);
        filterButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing the filter drops any selected point so the redraw centres on the newest
                // filtered point. filterLocations also starts geocoding of that point in the
                // background, so the labels can change a second time when the task finishes.
                selectedLocation = null;
                filterLocations();
                updateUI();
            }
        });
        filterButtonsWrapper = findViewById(R.id.cardView);
        locateNowButton = findViewById(R.id.locateNowButton);
        locateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes a snapshot of the newest known point, the last list element, before asking
                // for a fix; getLocationHistory later compares responses against it. With an empty
                // history the field keeps its earlier value, and while that value is null
                // getLocationHistory re-enables the button as soon as any history comes back.
                if (connectedObject != null && connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()) {
                    lastGpsLocationBeforeRequest = connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1);
                }
                // The button stays disabled and shows the progress text until polling sees a new
                // point or one of the two requests fails.
                locateNowButton.setEnabled(false);
                locateNowButton.setText(getString(R.string.localizationInProgress));
                requestGpsLocation();
            }
        });

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okButton.setEnabled(false);
                okButton.setVisibility(View.GONE);
                // The button is hidden before the dialog opens. Cancelling the dialog calls
                // updateLocationInfoLabels, which shows the button again and enables it while a
                // point is known.
                if (selectedLocation != null || lastLocation != null) {
                    showBeaconLocationPopup(beacon);
                }
            }
        });


        cyclicRefreshLocationsHandler = new Handler();
        refreshLocationsRunnable = new Runnable() {
            @Override
            public void run() {
                getLocationHistory();
            }
        };

        // Reuses the map fragment that the layout or a restored state already holds, and adds a
        // new one to the R.id.map container only when none exists. getMapAsync calls onMapReady
        // later, so mMap stays null until then and updateUI skips all drawing in the meantime.
        SupportMapFragment mapFragment =
                (SupportMapFragment) mThisActivity.getSupportFragmentManager().findFragmentById(R.id.map);

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.map, mapFragment);

            ft.commit();
        }
        mapFragment.getMapAsync(this);

        // Saved state takes precedence over the intent, so a recreated activity finds the same
        // beacon through the BLE address that onSaveInstanceState stored. The cast expects
        // DataManager to return a Beacon for that address.
        if (savedInstanceState != null) {
            String beaconAddress = savedInstanceState.getString("beacon");
            if (beaconAddress != null) {
                beacon = (Beacon)DataManager.getInstance().getDeviceWithAddress(beaconAddress);
            }
        }
        else if (getIntent() != null) {
            String beaconAddress = getIntent().getStringExtra("beacon");
            if (beaconAddress != null) {
                beacon = (Beacon)DataManager.getInstance().getDeviceWithAddress(beaconAddress);
            }
        }

        // Only without a beacon is the first localizable object chosen. With a beacon,
        // connectedObject stays null, and onResume, updateUI and updateLocationInfoLabels use that
        // to keep the screen in beacon mode.
        if (beacon == null) {
            for (ConnectedObject obj : CaredDashboardActivity.connectedObjects) {
                if (obj.isLocalizable()) {
                    connectedObject = obj;
                    break;
                }
            }
        }

        // With neither a beacon nor a localizable object there is nothing to show, so the activity
        // closes itself.
        if (beacon == null && connectedObject == null) {
            finish();
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-empty BLE address is saved; onCreate reads it back under the same "beacon"
        // key.
        if (beacon != null && !beacon.getManufacturerData().getBleAddress().isEmpty()) {
            savedInstanceState.putString("beacon", beacon.getManufacturerData().getBleAddress());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume. The first history fetch is posted at once and only in object
        // mode, because getLocationHistory reads connectedObject.
        updateUI();

        if (beacon == null && connectedObject != null) {
            cyclicRefreshLocationsHandler.post(refreshLocationsRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending refresh so polling stops while the screen is in the background. A
        // history request that is already queued still delivers its response, and that response
        // can post the runnable again while a fix is awaited.
        cyclicRefreshLocationsHandler.removeCallbacks(refreshLocationsRunnable);
    }

    /**
     * Asks the server for the object's positions from yesterday 00:00 to tomorrow 00:00 and
     * replaces the object's GPS list with the parsed result. It then decides whether to keep
     * polling for a requested fix, refilters and redraws. connectedObject must be non-null when
     * this runs.
     */
    private void getLocationHistory() {

        WebRequest wr = WebConstants.createWebRequest(this, 22,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<ConnectedObject.GpsLocation> locations = new ArrayList<>();
                        // A response without a "locations" array clears the history in the else
                        // branch. An array that is empty, or whose entries all fail to parse,
                        // instead falls back to the object's own last location when it has one.
                        JSONArray jsonarray = response.optJSONArray("locations");
                        if (jsonarray != null) {
                            for (int i=0; i<jsonarray.length(); i++) {

                                JSONObject jsonobject = jsonarray.optJSONObject(i);
                                // Entries that are not JSON objects, and entries whose GpsLocation
                                // constructor throws, are skipped so that one bad entry does not
                                // drop the whole list.
                                if (jsonobject == null) continue;
                                try {
                                    locations.add(new ConnectedObject.GpsLocation(jsonobject));
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            // Example: an array of two malformed entries leaves locations empty,
                            // so the object's last location is added and the map still shows one
                            // point.
                            if (locations.isEmpty() && connectedObject.getLastLocation() != null) {
                                locations.add(connectedObject.getLastLocation());
                            }
                            connectedObject.setGpsLocations(locations);

                            // Polling loop for "locate now". If the snapshot's identifier is "A"
                            // and the newest returned entry's identifier is also "A", another
                            // fetch is posted 10000 ms later. When the newest is "B", the snapshot
                            // is cleared and the button is restored. An empty history also keeps
                            // the loop going.
                            if (lastGpsLocationBeforeRequest != null) {
                                if (connectedObject.getGpsLocations() == null || connectedObject.getGpsLocations().isEmpty()) {
                                    cyclicRefreshLocationsHandler.postDelayed(refreshLocationsRunnable, 10000);
                                }
                                else {
                                    ConnectedObject.GpsLocation newestLocation = connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1);
                                    // Entries are compared by remote identifier, not by reference,
                                    // because every response builds new GpsLocation objects.
                                    if (lastGpsLocationBeforeRequest.getRemoteIdentifier().equals(newestLocation.getRemoteIdentifier())) {
                                        cyclicRefreshLocationsHandler.postDelayed(refreshLocationsRunnable, 10000);
                                    }
                                    else {
                                        lastGpsLocationBeforeRequest = null;
                                        locateNowButton.setEnabled(true);
                                        locateNowButton.setText(getString(R.string.locateNow));
                                    }
                                }
                            }
                            else if (connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()) {
                                locateNowButton.setEnabled(true);
                                locateNowButton.setText(getString(R.string.locateNow));
                            }

                        }
                        else {
                            connectedObject.setGpsLocations(null);
                        }
                        // Runs for every successful response, including one without an array, so
                        // markers and labels always follow the latest history.
                        filterLocations();
                        updateUI();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        // No fix is awaited any more: "locate now" can be tried again.
                        lastGpsLocationBeforeRequest = null;
                        locateNowButton.setEnabled(true);
                        locateNowButton.setText(getString(R.string.locateNow));
                    }
                });

        // Filling header
        HashMap<String, String> headers = new HashMap<>();
        // The stored token, or an empty string when none is stored, is sent as it is in the
        // Authorization header; the same pattern appears in the other two requests.
        SharedPreferences preferences = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String token = preferences.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        wr.addHeaders(headers);

        // Filling body
        JSONObject body = new JSONObject();
        try {
            body.put("id", connectedObject.getRemoteIdentifier());

            Calendar calendarStart = Calendar.getInstance();
            // Moves the calendar to 00:00:00 of today and then back one day, so start_date is
            // yesterday at midnight.
            calendarStart.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            calendarStart.add(Calendar.DAY_OF_MONTH, -1);
            body.put("start_date", TimeFormatter.getTimeRepresentation(calendarStart.getTime()));

            // calendarEnd is the same Calendar object, not a copy. Adding 2 days therefore moves
            // it from yesterday 00:00 to tomorrow 00:00, and start_date, already formatted, does
            // not change. Example: on the 10th the window runs from the 9th 00:00 to the 11th
            // 00:00.
            Calendar calendarEnd = calendarStart;
            calendarEnd.add(Calendar.DAY_OF_MONTH, 2);
            body.put("end_date", TimeFormatter.getTimeRepresentation(calendarEnd.getTime()));

        } catch (JSONException e) {
        }
        wr.addParams(body);

        App.getInstance().addToRequestQueue(wr);
    }

    /**
     * Sends only the object's id. The success listener does not read the response; it starts an
     * immediate history fetch, which keeps polling because the click handler set
     * lastGpsLocationBeforeRequest.
     */
    private void requestGpsLocation() {

        WebRequest wr = WebConstants.createWebRequest(this, 23,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cyclicRefreshLocationsHandler.post(refreshLocationsRunnable);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        // No fix is awaited any more: "locate now" can be tried again.
                        lastGpsLocationBeforeRequest = null;
                        locateNowButton.setEnabled(true);
                        locateNowButton.setText(getString(R.string.locateNow));
                    }
                });

        // Filling header
        HashMap<String, String> headers = new HashMap<>();
        SharedPreferences preferences = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String token = preferences.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        wr.addHeaders(headers);

        // Filling body
        JSONObject body = new JSONObject();
        try {
            body.put("id", connectedObject.getRemoteIdentifier());
        } catch (JSONException e) {
        }
        wr.addParams(body);

        App.getInstance().addToRequestQueue(wr);

    }

    /**
     * Rebuilds filteredLocations from the checked radio button: all points, alarm points only,
     * non-alarm points only, or just the last entry, keeping history order. It then geocodes the
     * last kept point as lastLocation in the background. When nothing is kept, lastLocation keeps
     * its previous value.
     */
    private void filterLocations() {

        filteredLocations.clear();

        if (connectedObject != null && connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()) {

            // When no radio button is checked, the id is -1. The loop then runs but matches none
            // of the three ids, so the list stays empty.
            if (filterButtons.getCheckedRadioButtonId() != R.id.lastButton) {
                for (int i = 0; i < connectedObject.getGpsLocations().size(); i++) {
                    if (    filterButtons.getCheckedRadioButtonId() == R.id.allButton
                            || (filterButtons.getCheckedRadioButtonId() == R.id.alertsButton && connectedObject.getGpsLocations().get(i).isAlarm())
                            || (filterButtons.getCheckedRadioButtonId() == R.id.pointsButton && !connectedObject.getGpsLocations().get(i).isAlarm()) ) {
                        filteredLocations.add(connectedObject.getGpsLocations().get(i));
                    }
                }
            }
            else {
                // The last list element is taken as the newest point, the same convention used in
                // getLocationHistory.
                filteredLocations .add(connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1));
            }

        }

        if (!filteredLocations.isEmpty()) {
            // Example: with the alerts filter and a history of [point, alarm, point], the list
            // becomes [alarm], and that alarm becomes lastLocation once geocoding finishes.
            new GetLastLocation().execute(filteredLocations.get(filteredLocations.size() - 1));
        }
    }

    @Override
    protected void updateUI() {
        updateLocationInfoLabels();

        if (mMap != null) {
            mMap.clear();
            // Geofences are drawn only in object mode and only when the object has fencing data.
            if (connectedObject != null && connectedObject.getDataSet() != null && connectedObject.getDataSet().getFencing() != null) {

                for (ConnectedObject.Geofence g : connectedObject.getDataSet().getFencing().getGeofences()) {

                    switch (g.getShape()) {
                        case circle:
                            if (g.getCenter() != null && g.getRadius() != null) {
                                // The AND keeps the colour's RGB bits and limits its alpha to at
                                // most 0x66, so an opaque blue 0xFF0000FF fills as 0x660000FF. A
                                // circle is skipped when its centre or radius is missing.
                                mMap.addCircle(new CircleOptions()
                                        .strokeWidth(4)
                                        .strokeColor(g.getColor())
                                        .fillColor(g.getColor() & 0x66FFFFFF)
                                        .center(g.getCenter())
                                        .radius(g.getRadius()));
                            }
                            break;
                        case rectangle:
                            // A rectangle is drawn only with exactly four corners, added in list
                            // order. A polygon needs at least three path points. Shapes that fail
                            // these checks are left out without notice.
                            if (g.getBounds().size()==4) {
                                PolygonOptions options = (new PolygonOptions())
                                        .strokeWidth(4)
                                        .strokeColor(g.getColor())
                                        .fillColor(g.getColor() & 0x66FFFFFF);
                                for (LatLng l : g.getBounds()) {
                                    options.add(l);
                                }
                                mMap.addPolygon(options);
                            }
                            break;
                        case polygon:
                            if(g.getPath().size()>=3) {
                                PolygonOptions polygonOptions = (new PolygonOptions())
                                        .strokeWidth(4)
                                        .strokeColor(g.getColor())
                                        .fillColor(g.getColor() & 0x66FFFFFF);
                                for (LatLng l : g.getPath()) {
                                    polygonOptions.add(l);
                                }
                                mMap.addPolygon(polygonOptions);
                            }
                            break;
                    }
                }
            }

            // The last marker gets the custom pin drawable and the others a small point icon.
            // Alarm points are red and the rest are blue.
            for (int i=0; i<filteredLocations.size(); i++) {

                LatLng latLng = filteredLocations.get(i).getCoordinates();

                Marker marker = mMap.addMarker(
                        new
                                MarkerOptions()
                                .position(latLng)
                                .title(TimeFormatter.getRepresentation(filteredLocations.get(i).getDate()))
                                .icon(i == (filteredLocations.size() - 1) ?
                                        MapUtils.getMarkerIconFromDrawable( ContextCompat.getDrawable(mThisActivity, R.drawable.custom_map_marker),
                                                filteredLocations.get(i).isAlarm() ? Color.RED : Color.BLUE)
                                        : MapUtils.getMarkerPoint(filteredLocations.get(i).isAlarm() ? Color.RED : Color.BLUE))
                                .zIndex((float)i / filteredLocations.size())
                );
                // The tag lets the marker click listener get the GpsLocation back.
                marker.setTag(filteredLocations.get(i));

                // The camera moves to the newest point only when nothing is selected, so redraws
                // made while a point is selected do not pull the view away from it.
                if (i == filteredLocations.size() - 1 && selectedLocation == null) {
                    ConnectedObject.GpsLocation position = filteredLocations.get(i);
                    // With a non-zero accuracy, a circle of that radius is drawn and the camera
                    // fits it. Without one, the camera zooms to level 17 on the point.
                    if (position.getAccuracy() != null && !position.getAccuracy().equals(0)) {
                        int color = position.isAlarm() ? Color.RED : Color.BLUE;
                        circle = mMap.addCircle(new CircleOptions()
                                .center(position.getCoordinates())
                                .radius(position.getAccuracy())
                                .fillColor(0x30FFFFFF & color)
                                .strokeColor(color)
                                .strokeWidth(4));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBoundsFromCircle(circle), 0));
                    }
                    else {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    }
                }
            }
        }
    }

    /**
     * A selected point wins over the last point; with neither, "no position" is shown. A positive
     * accuracy adds a cellular-network note to the title. In beacon mode the OK button shows only
     * when a point exists and is re-enabled here, while the object-only controls are hidden.
     */
    private void updateLocationInfoLabels() {

        if (selectedLocation != null) {
            locationTitle.setText(getString(R.string.selectedPosition));
            if (selectedLocation.getAccuracy() != null && selectedLocation.getAccuracy() > 0) {
                locationTitle.setText(locationTitle.getText() + " - " + getString(R.string.dataRetrievedByCellularNetwork));
            }
            if (selectedLocationAddress != null) {
                locationInfo.setText(selectedLocationAddress.getAddressLine(0));
            }
            else {
                locationInfo.setText("");
            }
            // A date of 0 ms shows an empty time label. getDate must not return null here.
            long time = selectedLocation.getDate().getTime();
            if (time != 0) {
                locationTime.setText(TimeFormatter.getRepresentation(time));
            } else {
                locationTime.setText("");
            }
        } else if (lastLocation != null) {
            locationTitle.setText(getString(R.string.latestPosition));
            if (lastLocation.getAccuracy() != null && lastLocation.getAccuracy() > 0) {
                locationTitle.setText(locationTitle.getText() + " - " + getString(R.string.dataRetrievedByCellularNetwork));
            }

            if (lastLocationAddress != null) {
                locationInfo.setText(lastLocationAddress.getAddressLine(0));
            }
            else {
                locationInfo.setText("");
            }
            long time = lastLocation.getDate().getTime();
            if (time != 0) {
                locationTime.setText(TimeFormatter.getRepresentation(time));
            } else {
                locationTime.setText("");
            }
        } else {
            locationTitle.setText(getString(R.string.latestPosition));
            locationTime.setText("");
            locationInfo.setText(getString(R.string.noPositionAvailable));
        }
        if (beacon != null) {
            this.okButton.setVisibility(selectedLocation != null || lastLocation != null ? View.VISIBLE : View.GONE);
            this.okButton.setEnabled(true);
            locateNowButton.setVisibility(View.GONE);
            filterButtonsWrapper.setVisibility(View.GONE);
            locationTime.setVisibility(View.GONE);
        }
        else {
            this.okButton.setVisibility(View.GONE);
            locateNowButton.setVisibility(View.VISIBLE);
            filterButtonsWrapper.setVisibility(View.VISIBLE);
            locationTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a box around the circle's centre by taking offsets of radius × 1.5 × √2 at headings
     * 45° and 225°, the north-east and south-west corners. Example: a radius of 100 m gives
     * offsets of about 212 m, so the box reaches about 150 m from the centre on each axis. A null
     * circle gives null.
     */
    public static LatLngBounds getLatLngBoundsFromCircle(Circle circle)
    {
        final double inset = 1.5;
        if (circle != null)
            return new LatLngBounds.Builder()
                    .include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius() * inset * Math.sqrt(2.0), 45))
                    .include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius() * inset * Math.sqrt(2.0), 225))
                    .build();
        else
            return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setPadding(0, (int)Utilitaires.convertDpToPixel(36, mThisActivity), 0, 0);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                try {
                    // Markers without a tag, such as the long-press marker, give null, so no
                    // circle is drawn and no point is selected. Any exception in this block is
                    // caught so the info window still opens.
                    final ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation) marker.getTag();
                    if (circle != null) circle.remove();
                    (new Handler(getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (location != null && location.getAccuracy() != null && !location.getAccuracy().equals(0)) {
                                int color = location.isAlarm() ? Color.RED : Color.BLUE;
                                circle = mMap.addCircle(new CircleOptions()
                                        .center(location.getCoordinates())
                                        .radius(location.getAccuracy())
                                        .fillColor(0x30FFFFFF & color)
                                        .strokeColor(color)
                                        .strokeWidth(4));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBoundsFromCircle(circle), 0));
                            } else if (location != null) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(location.getCoordinates()));
                            }
                        }
                    }, 100);

                    // Makes the tapped point the selected one and geocodes its address in the
                    // background.
                    if (location != null) new GetSelectedLocation().execute(location);
                } catch (Exception e) {
                }

                marker.showInfoWindow();
                // Returning false keeps the map's default marker click behaviour as well.
                return false;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection, so the redraw centres on the newest
                // point again.
                selectedLocation = null;
                updateUI();
            }
        });

        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnMyLocationChangeListener(this);

        // What was loaded before the map got ready (the history's updateUI found no map) is drawn now.
        updateUI();

        // With permission, a disabled GPS provider brings up a dialog that cannot be cancelled.
        // "No" calls initMap directly, and "yes" opens the location settings, after which
        // onActivityResult calls initMap. Without permission it is requested, first after a
        // rationale dialog when the system asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (App.getInstance().locationManager != null
                    && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                builder.setMessage(getResources().getString(R.string.locationRequest));
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initMap();
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(intent, GPS_REQ);
                    }
                });
                AlertDialog alert = builder.show();
                alert.setCancelable(false);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
            }
            else {
                initMap();
            }
        }
        else {
            // shouldShowRequestPermissionRationale exists only from API 23, hence the version
            // check before calling it.
            if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog dlg = (new AlertDialog.Builder(mThisActivity))
                        .setMessage(R.string.geolocationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Besoin de demander la permission
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_REQ);
                            }
                        }).create();
                dlg.show();
            } else {
                // Besoin de demander la permission
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_REQ);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Whatever the user answered, initMap runs; when the permission was denied, it only sets
        // the map type and long-press listener. When it was granted, this repeats the GPS-provider
        // check from onMapReady.
        if (requestCode == GPS_REQ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (App.getInstance().locationManager != null
                    && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                    builder.setMessage(getResources().getString(R.string.locationRequest));
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            initMap();
                        }
                    });
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mThisActivity.startActivityForResult(intent, GPS_REQ);
                        }
                    });
                    AlertDialog alert = builder.show();
                    alert.setCancelable(false);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                }
                else {
                    initMap();
                }
            }
            else {
                initMap();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the settings screen leads to initMap, which checks the permission again.
        if (requestCode == GPS_REQ) {
            initMap();
        }

    }

    /**
     * Needs mMap to be set. The my-location layer and the device position are used only with
     * permission. The long-press listener is installed here, so picking a beacon point works only
     * after the permission flow has finished.
     */
    private void initMap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            getDeviceLocation();
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMapLongClickListener(this);
    }

    @Override
    public void onMyLocationChange(Location location) {

        // The camera jumps to the device at zoom 17 only while no point is known, so later fixes
        // do not pull the view away.
        if (lastLocation == null && selectedLocation == null && mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17));
        }

        // In beacon mode the device position, wrapped in a GpsLocation built from null and given
        // only coordinates, becomes lastLocation and is geocoded. getDeviceLocation also comes
        // through here.
        if (beacon != null) {
            ConnectedObject.GpsLocation l = new ConnectedObject.GpsLocation(null);
            l.setCoordinates(new LatLng(location.getLatitude(), location.getLongitude()));
            new GetLastLocation().execute(l);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        getDeviceLocation();
        if (beacon != null && lastLocation != null) {
            mMap.clear();
            selectedLocation = null;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getCoordinates().latitude, lastLocation.getCoordinates().longitude), 15), 1500, null);
            updateUI();
        }
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Works only in beacon mode: it leaves a single untagged marker at the pressed spot and
        // geocodes it as the selected point. The extra "" argument is not read, because
        // doInBackground uses only params[0].
        if (beacon != null) {
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(latLng));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), 1500, null);
            ConnectedObject.GpsLocation l = new ConnectedObject.GpsLocation(null);
            l.setCoordinates(latLng);
            new GetSelectedLocation().execute(l, "");
        }
    }

    /**
     * Asks for a description of where the beacon will go; "Add" is enabled only while the text is
     * non-empty. On "Add" it fills the BeaconData with the description, a random UUID, the
     * eddystone type and the chosen coordinates and address, posts it, and calls configure on
     * success. onProductEvent handles the events that follow for this beacon.
     */
    private void showBeaconLocationPopup(final Beacon device) {

        final View descriptionView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText descriptionEditText = descriptionView.findViewById(R.id.editText);

        descriptionEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        descriptionEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        descriptionEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.addABeacon);
        builder.setMessage(R.string.fillInADescriptionOfTheLocationWhereTheBeaconWillBeInstalled)
                .setView(descriptionView)
                .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
                        // OK is offered again.
                        updateLocationInfoLabels();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateLocationInfoLabels();
                    }
                })
                .setPositiveButton(R.string.add, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String description = descriptionEditText.getText().toString();
                        device.getBeaconData().setRoom(description);

                        device.getBeaconData().setUuid( Utilitaires.getRandom16BytesUUID());

                        device.getBeaconData().setType(Beacon.BeaconData.BeaconType.eddystone);

                        // A selected point takes priority over the last one. This is the same
                        // order updateLocationInfoLabels uses. A point the geocoder found no address
                        // for is sent with its coordinates and an empty address.
                        ConnectedObject.GpsLocation location = selectedLocation != null ? selectedLocation : lastLocation;
                        Address address = selectedLocation != null ? selectedLocationAddress : lastLocationAddress;

                        // location is non-null here because the OK button opens the dialog only
                        // when either point is set.
                        device.getBeaconData().setLatitude(location.getCoordinates().latitude);
                        device.getBeaconData().setLongitude(location.getCoordinates().longitude);
                        device.getBeaconData().setAddress(address != null ? address.getAddressLine(0) : "");

                        // The busy state is cleared in onProductEvent when an event of type 1
                        // arrives for this beacon.
                        showBusy(true);

                        WebRequest wr = WebConstants.createWebRequest(mThisActivity, 27,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        device.configure();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        App.getInstance().mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        // The redraw makes the OK button visible again, so
                                        // registration can be retried.
                                        MapActivity.this.updateUI();
                                    }
                                });


                        // Filling header
                        HashMap<String,String> headers = new HashMap<>();
                        SharedPreferences preferences = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
                        String token = preferences.getString("fr.quamedex.patv_mobile.token", "");
                        headers.put("Authorization",token);
                        wr.addHeaders(headers);

                        // filling body
                        JSONObject body = new JSONObject();
                        try {
                            JSONObject bodyBeacon = new JSONObject();
                            bodyBeacon.put("uuid", device.getBeaconData().getUuid());
                            bodyBeacon.put("type", device.getBeaconData().getType().getStringValue());
                            bodyBeacon.put("room", device.getBeaconData().getRoom());
                            bodyBeacon.put("latitude", device.getBeaconData().getLatitude());
                            bodyBeacon.put("longitude", device.getBeaconData().getLongitude());
                            bodyBeacon.put("address", device.getBeaconData().getAddress());
                            body.put("beacon", bodyBeacon);

                        } catch (Exception e) {
                        }
                        wr.addParams(body);

                        App.getInstance().addToRequestQueue(wr);


                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
                    }
                });
        final AlertDialog aDlg = builder.show();

        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // "Add" starts disabled, and the watcher enables it only while the field holds at least
        // one character.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Button addButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String input = descriptionEditText.getText().toString();
                if (input.length() == 0) {
                    addButton.setEnabled(false);
                }
                else {
                    addButton.setEnabled(true);
                }
            }
        });
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Feeds the fused provider's last known position into onMyLocationChange. A null result, when
     * no fix is known yet, is ignored, and a SecurityException thrown without permission is
     * swallowed, so the call then does nothing.
     */
    private void getDeviceLocation() {
        try {
            Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
            // Passing the activity scopes the listener to the activity's lifecycle, so it is
            // removed when the activity stops.
            locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // Set the map's camera position to the current location of the device.
                        Location lastKnownLocation = task.getResult();
                        if (lastKnownLocation != null) {
                            onMyLocationChange(lastKnownLocation);
                        }
                    }
                }
            });
        } catch (SecurityException e) {
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent pe) {
        super.onProductEvent(pe);
        // Reacts only while resumed and only to events about this activity's beacon; types other
        // than 1 and 4 are ignored. Type 1 ends the BLE connection, clears the busy state and asks
        // to turn Bluetooth on if LE is not started. Type 4 ends the connection and shows a check
        // popup whose action returns to BeaconsActivity with FLAG_ACTIVITY_CLEAR_TOP and closes
        // this screen.
        if (isResumed && pe.product != null && pe.product.equals(beacon)) {
            switch (pe.type) {
                case 1:
                    BleBeaconManager.getInstance().endConnection();
                    showBusy(false);
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                    break;
                case 4:
                    BleBeaconManager.getInstance().endConnection();
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "",
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(mThisActivity, BeaconsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                    );
                    break;
            }
        }

    }

    /**
     * A cluster item that wraps prepared MarkerOptions and takes its position from them. Title and
     * snippet are null, so the renderer below copies the title from the wrapped options instead.
     */
    public class MyItem implements ClusterItem {
        private final MarkerOptions mMarkerOptions;

        public MyItem(MarkerOptions markerOptions) {
            mMarkerOptions = markerOptions;
        }

        @Override
        public LatLng getPosition() {
            return mMarkerOptions.getPosition();
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        public MarkerOptions getMarker() {
            return mMarkerOptions;
        }
    }

    /**
     * Before default rendering, it copies the icon, title, anchor and z-index of the item's own
     * MarkerOptions onto the options the cluster manager passes in.
     */
    public class MyClusterRenderer extends DefaultClusterRenderer<MyItem> {

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            MarkerOptions markerOpt = item.mMarkerOptions;
            markerOptions.icon(markerOpt.getIcon());
            markerOptions.title(markerOpt.getTitle());
            markerOptions.anchor(markerOpt.getAnchorU(), markerOpt.getAnchorV());
            markerOptions.zIndex(markerOpt.getZIndex());
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }


    /**
     * Sets selectedLocation at once, on the background thread, clears the old address and asks the
     * Geocoder for at most one address. An IOException leaves no address. onPostExecute then
     * refreshes only the labels on the UI thread; the markers are not redrawn.
     */
    private class GetSelectedLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object...params) {
            ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation)params[0];
            selectedLocation = location;
            selectedLocationAddress = null;

            List<Address> addresses = new ArrayList<>();
            Geocoder gcd = new Geocoder(mThisActivity);
            try {
                addresses = gcd.getFromLocation(location.getCoordinates().latitude, location.getCoordinates().longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // getMaxAddressLineIndex is -1 for an address without lines, so only an address with
            // at least one line is kept. Its coordinates are overwritten with the point's own, and
            // the point's time is stored in its extras under "time".
            if (addresses != null && !addresses.isEmpty()) {
                for (Address address: addresses) {
                    if (address.getMaxAddressLineIndex() >= 0) {
                        address.setLatitude(location.getCoordinates().latitude);
                        address.setLongitude(location.getCoordinates().longitude);

                        Bundle b = new Bundle();
                        b.putLong("time", location.getDate().getTime());
                        address.setExtras(b);

                        selectedLocationAddress = address;
                        break;
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            updateLocationInfoLabels();
        }
    }

    /**
     * Same steps as GetSelectedLocation, but it writes lastLocation and lastLocationAddress.
     * filterLocations uses it for the newest filtered point, and onMyLocationChange uses it for
     * the device position in beacon mode.
     */
    private class GetLastLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object...params) {
            ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation)params[0];
            lastLocation= location;
            lastLocationAddress = null;

            List<Address> addresses = new ArrayList<>();
            Geocoder gcd = new Geocoder(mThisActivity);
            try {
                addresses = gcd.getFromLocation(location.getCoordinates().latitude, location.getCoordinates().longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) {
                for (Address address: addresses) {
                    if (address.getMaxAddressLineIndex() >= 0) {
                        address.setLatitude(location.getCoordinates().latitude);
                        address.setLongitude(location.getCoordinates().longitude);

                        Bundle b = new Bundle();
                        b.putLong("time", location.getDate().getTime());
                        address.setExtras(b);

                        lastLocationAddress = address;
                        break;
                    }
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            updateLocationInfoLabels();
        }
    }
}

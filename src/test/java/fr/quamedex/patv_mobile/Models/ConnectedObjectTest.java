/*
 * Builds a device JSON in the platform's shape and checks how ConnectedObject parses it. Short
 * codes such as "TW", "LOW" and "RES" become enum values, and the upper-case keys of last_location
 * become a GpsLocation. The geofence is read from data_set.fencing.geofences into shape, radius,
 * center and color. Everything is read from the single JSONObject passed to the constructor.
 */
package fr.quamedex.patv_mobile.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedObjectTest {

    @Test
    public void deviceJsonGivesTypeStatesLocationAndGeofences() throws Exception {
        JSONObject circle = new JSONObject().put("area", new JSONObject()
                .put("shape", "circle").put("radius", 150).put("color", "red")
                .put("center", new JSONObject().put("latitude", 48.85).put("longitude", 2.35)));
        // seen_at is set 25 hours back and written with TimeFormatter's own format, so the
        // constructor can parse it. The ko supervision state asserted below depends on this age.
        JSONObject json = new JSONObject()
                .put("id", "12").put("type", "TW").put("vid", "2A00017F")
                .put("battery", "LOW").put("technical_status", "RES")
                .put("seen_at", TimeFormatter.getTimeRepresentation(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)))
                .put("last_location", new JSONObject().put("id", "7").put("ALARME", true)
                        .put("LATITUDE", 48.86).put("LONGITUDE", 2.34).put("TIME", "2024-03-10T08:15:30.250Z"))
                .put("data_set", new JSONObject().put("id", "3")
                        .put("fencing", new JSONObject().put("enable", true).put("geofences", new JSONArray().put(circle))));

        ConnectedObject device = new ConnectedObject(json);

        assertEquals(ConnectedObject.ObjectType.transmitter, device.getType());
        assertEquals(ConnectedObject.TransmitterType.lunaMobileDATI, device.getTransmitterType());
        // "TW" alone makes the device a transmitter of the given kind and localizable; no other
        // field is needed for that.
        assertTrue(device.isLocalizable());
        assertEquals(ConnectedObject.BatteryState.low, device.getBatteryState());
        assertEquals(ConnectedObject.TechnicalStatus.rescue, device.getTechnicalStatus());
        assertEquals(ConnectedObject.SupervisionState.ko, device.getSupervisionState());

        ConnectedObject.GpsLocation location = device.getLastLocation();
        assertEquals(new LatLng(48.86, 2.34), location.getCoordinates());
        assertTrue(location.isAlarm());
        // The fix's TIME string is read as a UTC instant with its milliseconds kept, so the epoch
        // value matches whatever the JVM's zone is.
        assertEquals(1710058530250L, location.getDate().getTime());

        ConnectedObject.Geofence geofence = device.getDataSet().getFencing().getGeofences().get(0);
        assertEquals(ConnectedObject.Geofence.GeofenceShape.circle, geofence.getShape());
        // The radius arrives as the JSON int 150 and comes back as a double.
        assertEquals(150.0, geofence.getRadius(), 0);
        assertEquals(new LatLng(48.85, 2.35), geofence.getCenter());
        // The color name "red" is turned into the Android color int, so Color.RED compares equal.
        assertEquals(Color.RED, geofence.getColor());
    }
}

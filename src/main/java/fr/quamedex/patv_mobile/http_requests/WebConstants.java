package fr.quamedex.patv_mobile.http_requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Static helpers for the platform's web service. Callers pass only a request number; the table
 * below gives its HTTP method and path, under the domain setting.
 */
public class WebConstants {

    /**
     * The platform on this machine. Overridden with setDomain, or at start with the system
     * property "patv.domain".
     */
    public static final String DEFAULT_DOMAIN = "http://127.0.0.1:8787";

    private static String domain = System.getProperty("patv.domain", DEFAULT_DOMAIN);

    /**
     * Request number to { HTTP method, path }. The stand-in platform in stubs/server answers the
     * same table.
     */
    private static final Object[][] REQUESTS = {
            {1, Request.Method.POST, "/api/sessions"},              // sign in: email, password
            {2, Request.Method.GET, "/api/user"},                   // the signed-in user
            {3, Request.Method.GET, "/api/cared"},                  // caregiver_id
            {4, Request.Method.GET, "/api/caregivers"},             // cared_id
            {5, Request.Method.GET, "/api/notifications"},          // cared_id, notification_types, offset, limit
            {6, Request.Method.GET, "/api/indicators"},             // cared_id
            {8, Request.Method.POST, "/api/notifications"},         // from_id, from_label, cared_id, type, message
            {10, Request.Method.POST, "/api/push-tokens"},          // token, topic
            {11, Request.Method.DELETE, "/api/push-tokens"},        // token, topic
            {13, Request.Method.POST, "/api/photos"},               // multipart: photo, cared_id
            {14, Request.Method.POST, "/api/audio-messages"},       // multipart: audio, cared_id
            {15, Request.Method.GET, "/api/devices"},               // cared_id
            {16, Request.Method.POST, "/api/text-messages"},        // cared_id, message
            {17, Request.Method.GET, "/api/photos"},                // cared_id
            {18, Request.Method.DELETE, "/api/photos"},             // cared_id, fileName, mediaModule_id
            {19, Request.Method.GET, "/api/audio-messages"},        // cared_id
            {20, Request.Method.DELETE, "/api/audio-messages"},     // cared_id, fileName
            {21, Request.Method.PUT, "/api/photos/annotation"},     // cared_id, fileName, cleftvusbId, annotation
            {22, Request.Method.GET, "/api/locations"},             // id, start_date, end_date
            {23, Request.Method.POST, "/api/locations/requests"},   // id
            {26, Request.Method.GET, "/api/beacons"},
            {27, Request.Method.POST, "/api/beacons"},              // beacon{uuid, type, room, latitude, longitude, address}
    };

    public static String getDomain() {
        return domain;
    }

    public static String getDomain(Context ctx) {
        return getDomain();
    }

    public static void setDomain(String newDomain) {
        domain = newDomain;
    }

    public static String getAvatarUrl(Context ctx, String id) {
        return getDomain(ctx) + "/images/avatars/" + id + ".png";
    }

    public static String getPrivacyUrl(Context ctx) {
        return getDomain(ctx) + "/privacy";
    }

    private static Object[] getRequest(int requestNumber) {
        for (Object[] request : REQUESTS) {
            if ((Integer) request[0] == requestNumber) {
                return request;
            }
        }
        throw new IllegalArgumentException("Unknown request number " + requestNumber);
    }

    public static WebRequest createWebRequest(Context ctx, int requestNumber, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Object[] request = getRequest(requestNumber);
        return new WebRequest((Integer) request[1], getDomain(ctx) + request[2], listener, errorListener);
    }

    public static MultipartRequest createMultiPartRequest(Context ctx, int requestNumber, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        Object[] request = getRequest(requestNumber);
        return new MultipartRequest((Integer) request[1], getDomain(ctx) + request[2], listener, errorListener);
    }
}

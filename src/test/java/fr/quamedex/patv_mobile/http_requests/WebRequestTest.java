/*
 * Drives the app's WebRequest and MultipartRequest classes, built by WebConstants and queued
 * through App's Volley queue, against a PlatformServer started before each test and stopped after
 * it. The send helper sends one request at a time and idles Robolectric's main looper until a
 * single answer lands in the shared answers list. signIn stores the session token in App, and
 * request copies it into the Authorization header. A request must therefore be built after signIn
 * to be accepted.
 */
package fr.quamedex.patv_mobile.http_requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.com.events.UserEvent;
import fr.quamedex.patv_mobile.server.PlatformServer;

/**
 * The app's request classes against the platform stand-in, started on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebRequestTest {

    private PlatformServer server;
    private App app;

    /** What reached a listener: a JSONObject, a NetworkResponse or a VolleyError. */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Filled only while the test is registered on the default EventBus, which only
     * anUnknownTokenEndsTheSession does.
     */
    private final List<UserEvent> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads back the chosen one. The seed
        // path is resolved against the working directory.
        server = new PlatformServer(0, "stubs/server/seed.json");
        server.start();
        WebConstants.setDomain("http://127.0.0.1:" + server.getPort());
        app = App.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
        // Restores the default domain, because setDomain is static and would otherwise point later
        // tests at a stopped server.
        WebConstants.setDomain(WebConstants.DEFAULT_DOMAIN);
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        events.add(event);
    }

    private WebRequest request(int number, JSONObject params) {
        // Both the success and the error listener add to the same list, so the answer's type tells
        // the outcome. The number selects the request in WebConstants; PlatformServer maps the
        // same numbers, for example 1 to POST /api/sessions.
        WebRequest request = WebConstants.createWebRequest(app, number, answers::add, answers::add);
        HashMap<String, String> headers = new HashMap<>();
        // Copies the token App holds when the request is built, so a request built before signIn
        // carries the earlier token.
        headers.put("Authorization", app.getUserToken());
        request.addHeaders(headers);
        request.addParams(params);
        return request;
    }

    /** Queues the request the way the screens do and idles the main looper until its answer. */
    private Object send(Request<?> request) throws InterruptedException {
        // Clearing first keeps an answer from an earlier send from being counted for this one.
        answers.clear();
        app.addToRequestQueue(request);
        // Volley delivers answers through the main looper, which Robolectric runs only when idled.
        // The loop idles it every 5 ms, for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one answer is expected. If the deadline passes with none, the test fails here
        // instead of hanging.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private JSONObject signIn(String email, String password) throws Exception {
        JSONObject answer = (JSONObject) send(request(1, new JSONObject().put("email", email).put("password", password)));
        app.setUserToken(answer.getString("token"));
        app.setUserJSON(answer.getJSONObject("user"));
        return answer.getJSONObject("user");
    }

    @Test
    public void signInThenReadCaredPersonsAndTheirDevices() throws Exception {
        JSONObject user = signIn("claire.martin@exemple.fr", "aidant1");

        // Asking for the second person of the set depends on the order in which the seed lists
        // people.
        JSONObject cared = (JSONObject) send(request(3, new JSONObject().put("caregiver_id", user.getString("id"))));
        JSONArray caredSet = cared.getJSONArray("caredSet");
        assertEquals(2, caredSet.length());
        assertEquals("Henri", caredSet.getJSONObject(1).getString("first_name"));

        JSONObject answer = (JSONObject) send(request(15, new JSONObject().put("cared_id", caredSet.getJSONObject(1).getString("id"))));
        JSONArray devices = answer.getJSONArray("devices");
        ConnectedObject mobile = new ConnectedObject(devices.getJSONObject(0));
        assertEquals(ConnectedObject.TransmitterType.lunaMobile, mobile.getTransmitterType());
        assertTrue(mobile.isLocalizable());
        assertEquals(3, mobile.getDataSet().getFencing().getGeofences().size());
        assertNotNull(mobile.getLastLocation().getCoordinates());
        // Reads the type of the second device in the answer.
        assertEquals(ConnectedObject.ObjectType.smokeDetector, new ConnectedObject(devices.getJSONObject(1)).getType());
    }

    @Test
    public void aSentNotificationComesBackFirstInTheFeed() throws Exception {
        JSONObject user = signIn("paul.bernard@exemple.fr", "aidant2");

        Object sent = send(request(8, new JSONObject().put("from_id", user.getString("id"))
                .put("from_label", "Paul Bernard").put("cared_id", "111").put("type", "APPBON").put("message", "A bien mangé")));
        assertTrue(sent instanceof JSONObject);

        // The server sorts a cared person's notifications newest first by created_at, and the new
        // one is stamped with the current time. The limit goes as the string "25", which
        // org.json's getInt on the server accepts.
        JSONObject feed = (JSONObject) send(request(5, new JSONObject().put("cared_id", "111")
                .put("notification_types", "for_caregivers_notifications").put("offset", 0).put("limit", "25")));
        JSONObject newest = feed.getJSONArray("notifications").getJSONObject(0);
        assertEquals("APPBON", newest.getString("type"));
        assertEquals("A bien mangé", newest.getString("message"));
        assertEquals("Paul Bernard", newest.getString("issuer_label"));
    }

    @Test
    public void anUnknownTokenEndsTheSession() throws Exception {
        // The server knows no such token and answers 401.
        app.setUserToken("not-a-session");
        EventBus.getDefault().register(this);
        try {
            Object answer = send(request(2, new JSONObject()));
            // Volley turns a 401 answer into an AuthFailureError, keeping the response with its
            // status code.
            assertTrue(answer instanceof AuthFailureError);
            assertEquals(401, ((VolleyError) answer).networkResponse.statusCode);
            assertEquals(1, events.size());
            assertEquals("session_expired", events.get(0).type);
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving this test subscribed
            // on the static default bus.
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aPhotoSentInPartsArrivesWholeAndIsListed() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));

        MultipartRequest upload = WebConstants.createMultiPartRequest(app, 13, answers::add, answers::add);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", app.getUserToken());
        upload.addHeaders(headers);
        // The photo is sent as JPEG, which is lossy, so the colour check at the end allows a small
        // error.
        upload.setFile("photo", bitmap, "image/jpeg");
        upload.addParams(new JSONObject().put("cared_id", "111"));
        // A multipart request hands its listener the raw NetworkResponse, not a JSONObject.
        assertTrue(send(upload) instanceof NetworkResponse);

        JSONObject list = (JSONObject) send(request(17, new JSONObject().put("cared_id", "111")));
        JSONObject group = list.getJSONArray("photoList").getJSONObject(0);
        assertEquals("202", group.getString("mediaModule_id"));
        JSONArray photos = group.getJSONArray("photos");
        // Three photos means the seed holds two for module 202 and the upload is appended last, at
        // index 2.
        assertEquals(3, photos.length());

        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // The uri is built from the request's Host header, so the photo is fetched from the same
        // loopback server, outside Volley.
        try (InputStream in = new URL(photos.getJSONObject(2).getString("uri")).openStream()) {
            in.transferTo(served);
        }
        Bitmap received = BitmapFactory.decodeByteArray(served.toByteArray(), 0, served.size());
        assertEquals(120, received.getWidth());
        assertEquals(80, received.getHeight());
        int corner = received.getPixel(119, 79);
        // Checks the bottom-right pixel, x 119 and y 79, and allows up to 7 levels of JPEG error
        // in red and green.
        assertTrue(Math.abs(Color.red(corner) - 200) < 8 && Math.abs(Color.green(corner) - 40) < 8);
    }
}

package fr.quamedex.patv_mobile.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The platform stand-in on a loopback port for each test, and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreensTestBase {

    protected PlatformServer server;

    @Before
    public void startPlatform() throws Exception {
        server = new PlatformServer(0, "stubs/server/seed.json");
        server.start();
        WebConstants.setDomain("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /**
     * Volley answers on the main looper: idles it until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Answers the app's pending request to the path with this body in the platform's place: the
     * platform holds its answer while the test holds it (synchronized on the server).
     */
    protected static void answer(String path, JSONObject body) throws Exception {
        List<Request<?>> pending = new ArrayList<>();
        // only looked through: a cancelled request drops its listener (and one answered here stays
        // queued, cancelled, until the platform's answer comes)
        App.getInstance().getRequestQueue().cancelAll(request -> !request.isCanceled() && request.getUrl().contains(path)
                && !pending.add(request));
        Method deliver = JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        deliver.invoke(pending.get(0), body);
        // the platform's own answer is not delivered
        pending.get(0).cancel();
    }

    /**
     * Request 1, storing the session as LoginActivity does.
     */
    protected void signIn(String email, String password) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        WebRequest request = WebConstants.createWebRequest(App.getInstance(), 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                answer[0] = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        request.addParams(new JSONObject().put("email", email).put("password", password));
        App.getInstance().addToRequestQueue(request);
        waitFor(() -> answer[0] != null);
        App.getInstance().setUserToken(answer[0].getString("token"));
        App.getInstance().setUserJSON(answer[0].getJSONObject("user"));
    }

    /**
     * Request 5 for one cared person's whole feed, newest first.
     */
    protected JSONObject feed(String caredId) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        WebRequest request = WebConstants.createWebRequest(App.getInstance(), 5, response -> answer[0] = response, error -> {
            throw new AssertionError(error);
        });
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        request.addParams(new JSONObject().put("cared_id", caredId).put("notification_types", "all_notifications")
                .put("offset", 0).put("limit", 25));
        App.getInstance().addToRequestQueue(request);
        waitFor(() -> answer[0] != null);
        return answer[0].getJSONArray("notifications").getJSONObject(0);
    }
}

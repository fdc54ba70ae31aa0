package fr.quamedex.patv_mobile.http_requests;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import fr.quamedex.patv_mobile.com.events.UserEvent;

/**
 * A JSON request to the platform. The params travel as the JSON body; GET and DELETE carry no
 * body, so theirs go in the query string. Tagged "default", the tag BaseActivity cancels on pause.
 */
public class WebRequest extends JsonObjectRequest {

    private final Map<String, String> mHeaders = new HashMap<>();
    private final JSONObject mParams = new JSONObject();

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, (JSONObject) null, listener, errorListener);
        setTag("default");
    }

    public void addHeaders(Map<String, String> headers) {
        mHeaders.putAll(headers);
    }

    public void addParams(JSONObject params) {
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mParams.put(key, params.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasBody() {
        return getMethod() != Method.GET && getMethod() != Method.DELETE;
    }

    @Override
    public String getUrl() {
        if (hasBody() || mParams.length() == 0) {
            return super.getUrl();
        }
        Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
        Iterator<String> keys = mParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, mParams.opt(key).toString());
        }
        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public byte[] getBody() {
        return hasBody() ? mParams.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    public void deliverError(VolleyError error) {
        // The screen's own error popup first, so the session popup (App hides the info popup) is the one left.
        super.deliverError(error);
        postUserEvent(error);
    }

    /**
     * 401: the token is no longer accepted. 426: the platform no longer serves this version.
     */
    static void postUserEvent(VolleyError error) {
        if (error.networkResponse == null) {
            return;
        }
        if (error.networkResponse.statusCode == 401) {
            EventBus.getDefault().post(new UserEvent("session_expired"));
        } else if (error.networkResponse.statusCode == 426) {
            EventBus.getDefault().post(new UserEvent("deprecated_application"));
        }
    }
}

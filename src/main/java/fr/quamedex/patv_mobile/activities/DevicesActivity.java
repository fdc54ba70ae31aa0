/*
 * Lists the non-transmitter connected objects of the cared person selected in
 * CaredDashboardActivity. onCreate takes the shared profile object and derives the id and display
 * label from it, each with a fallback key. Every onResume first fills the list from the devices
 * cached in that profile. It then requests a fresh list from the server and, on response,
 * overwrites the cache and rebuilds the list. The adapter keeps reading the same connectedObjects
 * instance, which is cleared and refilled in place.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Custom_Views.DeviceListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesActivity extends BaseActivity {
    public static Context mContext;
    private ListView mListView;
    private ArrayList<ConnectedObject> connectedObjects;
    private DeviceListAdapter mListAdapter;
    /**
     * The same JSONObject as CaredDashboardActivity.mAide, not a copy, so writing "devices" here
     * also updates that shared profile.
     */
    public static JSONObject mAide;
    public static String idAide;
    public static String labelAide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        mContext = this;
        connectedObjects = new ArrayList<>();
        mListView = findViewById(R.id.listView);
        mListAdapter = new DeviceListAdapter(this, connectedObjects);
        mListView.setAdapter(mListAdapter);

        mAide = CaredDashboardActivity.mAide;
        if (mAide != null) {
            // Prefers "id" and falls back to "caredId"; if both are missing, idAide keeps whatever
            // value an earlier instance left in the static field.
            try {
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Builds "first last"; if either name is missing, "caredLabel" is used instead.
            try {
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the profile (as onCreate, e.g. after a process restore) there is nothing to load.
        if (mAide == null) return;

        try {
            // Shows the cached devices at once, so the list is not empty while the request is
            // pending.
            if (mAide.optJSONArray("devices") != null) {
                connectedObjects.clear();
                JSONArray tab = mAide.getJSONArray("devices");
                for (int i = 0; i < tab.length(); i++) {
                    JSONObject object = tab.optJSONObject(i);
                    if (object != null) {
                        try {
                            ConnectedObject connectedObject = new ConnectedObject(object);
                            // Transmitters are left out, and entries whose ConnectedObject
                            // constructor throws are skipped silently.
                            if (connectedObject.getType() != ConnectedObject.ObjectType.transmitter) {
                                connectedObjects.add(connectedObject);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The "devices" array of the response replaces both the cached array in mAide and the
        // displayed list.
        WebRequest devicesRequest = WebConstants.createWebRequest(this, 15, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                JSONArray tab = response.optJSONArray("devices");
                try {
                    // When the response has no "devices" array, tab is null, put removes the
                    // cached key, and the loop below leaves the list empty.
                    mAide.put("devices", tab);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectedObjects.clear();
                for (int i = 0; tab != null && i < tab.length(); i++) {
                    JSONObject object = tab.optJSONObject(i);
                    if (object != null) {
                        try {
                            ConnectedObject connectedObject = new ConnectedObject(object);
                            if (connectedObject.getType() != ConnectedObject.ObjectType.transmitter) {
                                connectedObjects.add(connectedObject);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a popup; the cached list stays on screen.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
        // The stored token goes into Authorization as it is; with no token saved, the header value
        // is empty.
        HashMap<String, String> headerToken = new HashMap<>();
        headerToken.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        devicesRequest.addHeaders(headerToken);
        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
        } catch (JSONException e) {

        }
        devicesRequest.addParams(params);
        App.getInstance().addToRequestQueue(devicesRequest);

    }


}

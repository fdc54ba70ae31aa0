/*
 * Shows every notification for the cared person in ProfileActivity.idAide, fetched from the server
 * 25 at a time. A fresh resume resets the offset to zero and loads the first page. Scrolling near
 * the end of the list loads the next page. Rows are kept in a static insertion-ordered map keyed
 * "0", "1" and so on, and that same map is handed to ProfileNotifListAdapter. onCreateView must
 * find the list before onActivityCreated attaches the layout manager and adapter, which the scroll
 * listener then uses.
 */
package fr.quamedex.patv_mobile;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Custom_Views.ProfileNotifListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.LinkedHashMap;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListAidantFragment extends Fragment {

    public RecyclerView mListView;
    public ProfileNotifListAdapter mAdapter;
    /**
     * Counts the rows added since the last reset. It is sent as the next request's offset, and the
     * scroll check compares it with the row count.
     */
    public static int mOffsetAidants;
    /**
     * A null value means a fresh start, which clears the row map here and triggers a reload in
     * onResume.
     */
    public static Bundle mSavedInstanceState;
    private ProfileActivity mThisActivity;
    public LinearLayoutManager mLayoutManager;
    /**
     * True from enqueuing a request until its response or error arrives, so only one page is in
     * flight at a time.
     */
    private boolean isLoading;

    public static LinkedHashMap<String, JSONObject> notifications;

    public ProfileListAidantFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as isLoading when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSavedInstanceState = savedInstanceState;

        mThisActivity = (ProfileActivity) getActivity();

        // On a restore the static map is kept, so rows already loaded stay on screen.
        if (mSavedInstanceState == null) {
            notifications = new LinkedHashMap<>();
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(mLayoutManager);
        // The adapter holds this same map, so later puts and clears appear after
        // notifyDataSetChanged.
        mAdapter = new ProfileNotifListAdapter(mThisActivity, notifications, 2);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_profile_fragment, container, false);
        mListView = v.findViewById(android.R.id.list);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                int lastInScreen = visibleItemCount + firstVisibleItem;

                Log.e("RecyclerView", "VisibleItemCount : " + visibleItemCount + " ,firstVisibleItem : " + firstVisibleItem + " ,lastInScreen : " + lastInScreen + " ,totalItemCount : " + totalItemCount);

                // Fires once the visible end is 10 rows or fewer from the end, no page is pending
                // and every loaded row came from responses. For example, with 25 rows, 5 visible
                // from row 10 gives 15 = 25 - 10.
                if (!isLoading && lastInScreen >= totalItemCount-10 && totalItemCount == mOffsetAidants) {
                    requestNotifications();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A restored fragment keeps its rows and sends no request.
        if (mSavedInstanceState == null) {
            mOffsetAidants = 0;
            requestNotifications();
        }
    }

    private void requestNotifications() {
        WebRequest webRequest = WebConstants.createWebRequest(mThisActivity, 5,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray notificationsArray = null;

                        try {
                            notificationsArray = response.getJSONArray("notifications");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (notificationsArray != null) {
                            // A zero offset marks the first page. Old rows are cleared only when
                            // the reply arrives, so they stay visible while it loads.
                            if (mOffsetAidants == 0) {
                                notifications.clear();
                            }

                            for (int i = 0; i < notificationsArray.length(); i++) {
                                try {
                                    // The key is the current size, so keys run in sequence; a
                                    // second page of 25 continues from "25". The offset grows only
                                    // for elements that parse.
                                    notifications.put(String.valueOf(notifications.size()), notificationsArray.getJSONObject(i));
                                    mOffsetAidants++;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Also runs when the reply has no "notifications" array, so a later scroll
                        // can retry.
                        isLoading = false;
                        mAdapter.notifyDataSetChanged();

                        // Jumps to the top only while no more than the first page is loaded; after
                        // a second page of 25, the offset of 50 leaves the position alone.
                        if (mOffsetAidants <= 25) {
                            mLayoutManager.scrollToPosition(0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoading = false;
                    }
                });
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences("PATV_Mobile_prefs", 0)
                .getString("fr.quamedex.patv_mobile.token", ""));
        webRequest.addHeaders(headers);
        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", ProfileActivity.idAide);
            params.put("notification_types", "all_notifications");
            params.put("offset", mOffsetAidants);
            params.put("limit", "25");
        } catch (JSONException e) {

        }
        webRequest.addParams(params);
        // Set before enqueuing so scroll events during the request do not start a duplicate.
        isLoading = true;
        App.getInstance().addToRequestQueue(webRequest);
    }
}

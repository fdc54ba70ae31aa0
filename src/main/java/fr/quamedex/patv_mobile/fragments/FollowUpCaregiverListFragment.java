/*
 * Shows a paged list of notifications for the cared person in FollowUpActivity.idAide, filtered by
 * a radio group, with pull-to-refresh. onCreateView must run first, since it finds the
 * RecyclerView that onActivityCreated gives an adapter over the static notifications map.
 * onCreateView also wires the scroll, filter and refresh listeners. onResume and those listeners
 * all call requestNotifications. It sends offset, limit and the current filter, and merges the
 * reply into the map keyed by notification id. The static fields are shared by every instance and
 * outlive a recreated view, and isLoading keeps scroll paging from stacking requests.
 */
package fr.quamedex.patv_mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Custom_Views.ProfileNotifListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.FollowUpActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpCaregiverListFragment extends Fragment {
    /**
     * Static fields are shared by every instance of this fragment. The map keeps arrival order,
     * and because it is keyed by id, a notification that arrives twice on overlapping pages
     * replaces its entry instead of adding a second row.
     */
    public static RecyclerView mListView;
    public static LinearLayoutManager mLayoutManager;
    public static LinkedHashMap<String, JSONObject> notifications;
    public static ProfileNotifListAdapter mAdapter;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Non-null only on a restore where the static map still holds items, and onResume then skips
     * the first-page fetch.
     */
    public static Bundle mSavedInstanceState;
    private FollowUpActivity mThisActivity;

    private RadioGroup filterButtons;
    /**
     * Sent as notification_types. It is also checked in the reply listener against the value
     * captured when the request was made.
     */
    private String requestFilter;

    /**
     * Set just before a request is queued and cleared by both listeners. Only scroll paging checks
     * it, so a refresh or a filter change can still start a request while one is pending.
     */
    private static boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate is not called again on
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restore after the process was killed has lost the static map: it starts afresh.
        mSavedInstanceState = notifications == null ? null : savedInstanceState;
        mThisActivity = ((FollowUpActivity) getActivity());

        if (mSavedInstanceState == null)
            notifications = new LinkedHashMap<>();

        // mListView was set in onCreateView, which runs before this method.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(mLayoutManager);

        // The adapter is handed the map itself, so later put and clear calls on notifications
        // appear after notifyDataSetChanged.
        mAdapter = new ProfileNotifListAdapter(mThisActivity, notifications, 2);
        mListView.setAdapter(mAdapter);

        // Reset on every onActivityCreated. The radio listener later swaps it for a category
        // value.
        requestFilter = "all_notifications";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.list_profile_fragment, container, false);
        mListView = v.findViewById(android.R.id.list);

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // Paging starts only once a full first page of 25 is loaded and no request is
                // pending. It fires once the last visible position is 5 or fewer before the end.
                // With 50 items, 10 visible and the first visible at 35: 10 + 35 = 45 = 50 - 5, so
                // it asks for offset 50, limit 25.
                if (!isLoading && notifications.size() >= 25) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount - 5) {
                        requestNotifications(notifications.size(), 25);
                    }
                }
            }
        });

        filterButtons = v.findViewById(R.id.radioGroup);
        filterButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (filterButtons.getCheckedRadioButtonId() == R.id.allButton) {
                    requestFilter = NotificationType.NotificationCategory.all.getStringValue();
                } else if (filterButtons.getCheckedRadioButtonId() == R.id.alertsButton) {
                    requestFilter = NotificationType.NotificationCategory.devices.getStringValue();
                } else if (filterButtons.getCheckedRadioButtonId() == R.id.locationButton) {
                    requestFilter = NotificationType.NotificationCategory.location.getStringValue();
                } else if (filterButtons.getCheckedRadioButtonId() == R.id.followUpButton) {
                    requestFilter = NotificationType.NotificationCategory.followUp.getStringValue();
                }

                // Emptying the map first makes requestNotifications show the spinner, and offset 0
                // starts the new filter from its first page.
                notifications.clear();
                mAdapter.notifyDataSetChanged();
                requestNotifications(0, 25);
            }
        });

        swipeLayout = v.findViewById(R.id.pullToRefreshContainer);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Existing rows stay until a reply with at least one notification replaces them.
                requestNotifications(0, 25);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
        // Moves the refresh spinner 60dp down, converted to pixels for the screen density.
        swipeLayout.setProgressViewOffset(false, 0, (int) Utilitaires.convertDpToPixel(60, App.getInstance()) );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSavedInstanceState == null) {
            requestNotifications(0, 25);
        }
    }


    private void requestNotifications(final int offset, int limit) {
        // Captured so the reply can tell whether the user switched filter while the request was
        // pending.
        final String filter = requestFilter;
        // The spinner is forced only when nothing is listed, for example on first load or after a
        // filter change. A scroll-triggered page load adds rows without it.
        if (notifications.isEmpty() && !swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 5,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray notifArray = null;
                    try {
                        // If the reply has no notifications array, notifArray stays null and the
                        // reply only stops the spinner.
                        notifArray = response.getJSONArray("notifications");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (notifArray != null && notifArray.length() > 0 && filter.equals(requestFilter)) {
                        // A first-page reply replaces the list only when it holds at least one
                        // notification. An empty reply to a refresh leaves the current items in
                        // place. A reply for a filter the user has since left is dropped.
                        if (offset == 0 && !notifications.isEmpty()) {
                            notifications.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        for (int i = 0; i < notifArray.length(); i++) {
                            try {
                                JSONObject notif = notifArray.getJSONObject(i);
                                String id = notif.optString("id");
                                // Entries without an id are skipped.
                                if (!id.isEmpty()) notifications.put(id, notif);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    // Runs for every reply, including empty or dropped ones, so the spinner stops
                    // and paging is unblocked.
                    swipeLayout.setRefreshing(false);
                    isLoading = false;
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stop the spinner and allow later loads after a failed request
                swipeLayout.setRefreshing(false);
                isLoading = false;
            }
        }
        );
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        SharedPreferences prefs = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        // The stored token goes in the Authorization header, and an empty string is sent if none
        // is saved.
        headers.put("Authorization", prefs.getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", FollowUpActivity.idAide );
            params.put("notification_types", requestFilter);
            params.put("offset", offset);
            params.put("limit", limit);
        } catch (JSONException e) { }
        request.addParams(params);

        // Set before queueing so a scroll event during the request cannot start a second page.
        isLoading = true;

        App.getInstance().addToRequestQueue(request);

    }


}

/*
 * Shows the user's beacons in a pull-to-refresh list, with a button that opens the BLE scanner for
 * the beacon category. Each onResume and each swipe sends web request 26 with the stored token as
 * the Authorization header. A successful response rebuilds the beacons list from its "beacons"
 * array, and updateUI makes the adapter redraw. The adapter holds one section whose rows read
 * straight from that list, so the row count and content always follow it. A failed request stops
 * the spinner and shows a no-internet popup.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.Beacon;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsActivity extends BaseActivity
{
    /**
     * Shared with BeaconsSection, which reads its size and rows directly; each successful refresh
     * rebuilds it in place.
     */
    private ArrayList<Beacon> beacons;

    private SwipeRefreshLayout swipeLayout;
    private BeaconsRecyclerViewAdapter listAdapter;
    private FloatingActionButton plusButton;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacons);

        beacons = new ArrayList<>();

        recyclerView = findViewById(R.id.recyclerView);
        // BaseActivity.onCreate has already set mThisActivity to this, so the cast yields this
        // activity.
        listAdapter = new BeaconsRecyclerViewAdapter((BeaconsActivity) mThisActivity);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The divider follows the layout manager's orientation, which is vertical for this default
        // LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()));

        plusButton = findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mThisActivity, BLEScannerActivity.class);
                // Passes the beacon category so the scanner is limited to beacons.
                intent.putExtra("category", ConnectedObject.ProductCategory.beacon);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        swipeLayout = findViewById(R.id.pullToRefreshContainer);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBeaconsList();
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes on every return to the screen, including after the scanner closes, so newly
        // added beacons appear.
        refreshBeaconsList();
    }

    private void refreshBeaconsList() {
        // Shows the spinner for refreshes started from onResume; a swipe has already set it.
        if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 26, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If "beacons" is missing, the exception is logged and the current list is kept.
                // Otherwise the list is cleared and rebuilt in response order, one Beacon per
                // array entry; an empty array leaves an empty list.
                JSONArray jsonArray = null;
                try {
                    jsonArray = response.getJSONArray("beacons");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonArray != null) {
                    beacons.clear();
                    Beacon beacon;
                    for(int i=0; i<jsonArray.length(); i++) {
                        beacon = new Beacon(jsonArray.optJSONObject(i));
                        beacons.add(beacon);
                    }
                }

                swipeLayout.setRefreshing(false);

                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
                // The spinner is stopped first so it does not keep running behind the error popup;
                // the list keeps its previous contents.
                App.getInstance().mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        // The token is read from the app's private preferences and sent as-is; headers are added
        // after the request is built but before it is queued.
        Map<String,String> headers = new HashMap<>();
        SharedPreferences prefs = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);

        App.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void updateUI() {
        // The base class calls this hook too, after a Bluetooth timeout.
        listAdapter.update();
    }

    /**
     * An inner, non-static class, so update can reach the activity's listAdapter; it registers a
     * single section with key "0".
     */
    private class BeaconsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public BeaconsRecyclerViewAdapter(BeaconsActivity activity) {
            addSection(String.valueOf(0), new BeaconsSection(activity, 0));
        }

        public void update() {
            // Notifies through the activity's listAdapter field, which holds this same adapter
            // instance.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A static nested class, so it keeps an explicit activity reference for data and resources;
     * index selects the binding branch, and only 0 is bound.
     */
    static class BeaconsSection extends Section {
        BeaconsActivity activity;
        int index;

        public BeaconsSection(BeaconsActivity activity, int index) {
            super(R.layout.custom_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return activity.beacons.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new BeaconItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            BeaconItemViewHolder itemHolder = (BeaconItemViewHolder) holder;
            if (index == 0) {
                Drawable image = activity.beacons.get(position).getImage();
                // mutate gives this drawable its own state, so the tint does not spill onto other
                // users of the same resource drawable.
                image.mutate();
                image.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                itemHolder.productImageView.setImageDrawable(image);
                // The row title is the beacon's room.
                itemHolder.titleTextView.setText(activity.beacons.get(position).getBeaconData().getRoom());
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same view type, so one holder class serves the whole section.
            return 0;
        }

        class BeaconItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView productImageView;
            private TextView titleTextView;
            private ImageView alertImageView;
            private TextView infoTextView;

            public BeaconItemViewHolder(View view) {
                super(view);
                productImageView = view.findViewById(R.id.productImageView);
                titleTextView = view.findViewById(R.id.titleTextView);
                alertImageView = view.findViewById(R.id.alertImageView);
                infoTextView = view.findViewById(R.id.infoTextView);
                // The shared list item layout has an alert icon and info text, but beacon rows
                // hide both.
                alertImageView.setVisibility(View.GONE);
                infoTextView.setVisibility(View.GONE);
            }
        }
    }
}

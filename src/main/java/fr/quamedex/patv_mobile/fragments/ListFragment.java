/*
 * Lists the cared groups of the signed-in caregiver inside MainActivity, reloading them on every
 * resume through two chained requests. The first fetches the user and stores it in preferences.
 * Its success handler then reads the caregiver id back from preferences and asks for the caredSet
 * array, which fills the static mGroupeArray shown by ListAdapter. On the first resume after
 * creation, a list of exactly one group skips this screen and opens CaredDashboardActivity for it.
 * Row clicks reach the static onItemClick, which hands the matching group to the hosting
 * activity's ListFragmentListener.
 */
package fr.quamedex.patv_mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Custom_Views.ListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.CaredDashboardActivity;
import fr.quamedex.patv_mobile.activities.MainActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment {

    /**
     * Static and shared with the adapter and onItemClick. It is created only when null, so it
     * survives a new fragment instance.
     */
    public static ArrayList<JSONObject> mGroupeArray;
    public static ListAdapter mAdapter;

    public static LinearLayoutManager mLayoutManager;
    private RecyclerView mListView;

    /**
     * Static, set in onAttach and cleared in onDetach. onItemClick does nothing while it is null.
     */
    private static ListFragmentListener mListener;
    private MainActivity mThisActivity;

    /**
     * True from onCreate until the first onPause. Because the instance is retained, rotation does
     * not set it again, so the single-group shortcut fires at most once per creation. It also does
     * not fire if the reply lands after a pause.
     */
    private boolean fromCreation;

    public interface ListFragmentListener {
        void onListFragmentInteraction(JSONObject item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        fromCreation = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mThisActivity = ((MainActivity) getActivity());
        if(mGroupeArray == null) mGroupeArray = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(mThisActivity);
        // mListView comes from onCreateView, which runs before this method, and a divider is added
        // each time this method runs.
        DividerItemDecoration divider = new DividerItemDecoration(mListView.getContext(), mLayoutManager.getOrientation());
        mListView.addItemDecoration(divider);
        mListView.setLayoutManager(mLayoutManager);
        mAdapter = new ListAdapter(mThisActivity, mGroupeArray);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        mListView = v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden only in the inner success path. Either error path shows a popup instead.
        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 2, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If the reply has no user object, nothing is put, and the previously stored user
                // stays in preferences.
                SharedPreferences.Editor editor = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).edit();
                try {
                    editor.putString("fr.quamedex.patv_mobile.user", response.getJSONObject("user").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // commit writes synchronously, so the read in the next request's setup sees the
                // new user.
                editor.commit();

                WebRequest request = WebConstants.createWebRequest(mThisActivity, 3, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray groups = null;
                        try {
                            groups = response.getJSONArray("caredSet");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If caredSet is missing, the previous list is kept unchanged.
                        if (groups != null) {
                            mGroupeArray.clear();
                            for (int i = 0; i < groups.length(); i++) {
                                try {
                                    mGroupeArray.add(groups.getJSONObject(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        App.getInstance().mInfoManager.hide();
                        // For example, a caregiver with one cared group goes straight to that
                        // group's dashboard with its JSON as the json extra.
                        if (fromCreation && mGroupeArray.size() == 1) {
                            Intent intent = new Intent(mThisActivity, CaredDashboardActivity.class);
                            intent.putExtra("json", mGroupeArray.get(0).toString());
                            mThisActivity.startActivity(intent);
                            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

                    }
                });
                HashMap<String, String> headers = new HashMap<>();
                SharedPreferences prefs = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
                headers.put("Authorization", prefs.getString("fr.quamedex.patv_mobile.token", ""));
                request.addHeaders(headers);
                JSONObject params = new JSONObject();
                JSONObject user = new JSONObject();
                try {
                    // With no stored user, parsing the empty string throws. user then stays an
                    // empty object, getString fails silently, and the request goes out without
                    // caregiver_id.
                    user = new JSONObject(mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("caregiver_id", user.getString("id"));
                } catch (JSONException e) {
                }
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        }
        );

        HashMap<String, String> headers = new HashMap<>();
        SharedPreferences prefs = mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        headers.put("Authorization", prefs.getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);
        App.getInstance().addToRequestQueue(request);
    }

    public static void onItemClick(View view) {
        if (mListener != null) {
            // getPosition gives the row's adapter position, which indexes mGroupeArray because the
            // adapter is built over that list in order.
            mListener.onListFragmentInteraction(mGroupeArray.get(mLayoutManager.getPosition(view)));
        }
    }

    @Override
    public void onPause() {
        // Cleared before super so a reply arriving later cannot trigger the single-group shortcut.
        fromCreation = false;
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ListFragmentListener makes attaching fail at once with
        // ClassCastException.
        if (context instanceof ListFragmentListener) {
            mListener = (ListFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

/*
 * Builds the menu rows from mItemId and turns a tapped row into a notification posted to the
 * server. The adapter's getCount and getView and the click listener each switch on mItemId and
 * then on the row position. They must stay aligned, so that the row count, the label shown and the
 * code sent all share one index. In each group the last row does not send; it calls the host's
 * onClickMessageParticulier instead. sendNotifToCareGroup reads the token and the stored user JSON
 * from shared preferences. On success it marks the host RESULT_OK and closes it.
 */
package fr.quamedex.patv_mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.FollowUpActivity;
import fr.quamedex.patv_mobile.activities.NotificationActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a fixed list of notification choices for the group given by mItemId and sends the one
 * tapped to the care group. The host must be a NotificationActivity.
 */
public class NotificationFragment extends Fragment {

    /**
     * This is the bundle key that newInstance writes itemId under and onCreate reads back.
     */
    private static final String ARG_ITEM_ID = "param1";
    /**
     * Keeps its default of 0 when the fragment was created without arguments.
     */
    private int mItemId;
    /**
     * Set again in every onCreateView. Because the instance is retained, this field then points at
     * the current host rather than a destroyed one.
     */
    private NotificationActivity mThisActivity;
    private ListView mListView;
    private CustomListAdapter mListAdapter;


    /**
     * State has to travel through the arguments bundle set in newInstance, because the framework
     * re-creates fragments through this no-argument constructor.
     */
    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * itemId must be one of R.id.itemBad, R.id.itemGood or R.id.itemAbs. Any other value gives an
     * empty list.
     */
    public static NotificationFragment newInstance(int itemId) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, mItemId among them, across configuration changes.
        // onCreate is not run again, but onCreateView is.
        setRetainInstance(true);

        if (getArguments() != null) {
            mItemId = getArguments().getInt(ARG_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This cast throws ClassCastException if the fragment is attached to any other activity.
        // Taken here: the retained fragment outlives a recreated host.
        mThisActivity = (NotificationActivity) getActivity();
        View view = inflater.inflate(R.layout.activity_new_notification, container, false);
        view.findViewById(R.id.preciser).setVisibility(View.VISIBLE);
        mListView = view.findViewById(R.id.list);
        // No strings are ever added to the adapter. Its getCount and getView overrides supply
        // every row directly from mItemId and position.
        mListAdapter = new CustomListAdapter(mThisActivity,  R.layout.new_notification_item);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with mItemId equal to R.id.itemGood, tapping position 2 sends "SOCBON",
                // while R.id.itemAbs at position 1 opens the particular-message flow. A position
                // with no case does nothing.
                switch (mItemId) {
                    case R.id.itemBad:
                        switch (position) {
                            case 0:
                                sendNotifToCareGroup("CAVAPAS", "");
                                break;
                            case 1:
                                sendNotifToCareGroup("SOMBAD", "");
                                break;
                            case 2:
                                sendNotifToCareGroup("SOCBAD", "");
                                break;
                            case 3:
                                sendNotifToCareGroup("APPBAD", "");
                                break;
                            case 4:
                                sendNotifToCareGroup("MORBAD", "");
                                break;
                            case 5:
                                mThisActivity.onClickMessageParticulier();
                                break;
                        }
                        break;
                    case R.id.itemGood:
                        switch (position) {
                            case 0:
                                sendNotifToCareGroup("CAVA", "");
                                break;
                            case 1:
                                sendNotifToCareGroup("SOMBON", "");
                                break;
                            case 2:
                                sendNotifToCareGroup("SOCBON", "");
                                break;
                            case 3:
                                sendNotifToCareGroup("APPBON", "");
                                break;
                            case 4:
                                sendNotifToCareGroup("MORBON", "");
                                break;
                            case 5:
                                mThisActivity.onClickMessageParticulier();
                                break;
                        }
                        break;
                    case R.id.itemAbs:
                        switch (position) {
                            case 0:
                                sendNotifToCareGroup("PASLA", "");
                                break;
                            case 1:
                                mThisActivity.onClickMessageParticulier();
                                break;
                        }
                        break;
                }
            }
        });
        return view;
    }

    /**
     * A non-static inner class, so getCount and getView read the enclosing fragment's mItemId
     * directly.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {
        private class Holder {
            ImageView ivIcon;
            TextView tvText;
        }

        private Context mContext;

        public CustomListAdapter(Context context, int resource) {
            super(context, resource);
            mContext = context;
        }

        @Override
        public int getCount() {
            // Each count equals the highest position handled in getView and in the click listener,
            // plus one. Bad and good have positions 0 to 5, so 6 rows; absence has positions 0 and
            // 1, so 2 rows.
            switch (mItemId) {
                case R.id.itemBad: return 6;
                case R.id.itemGood: return 6;
                case R.id.itemAbs: return 2;
                default: return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no convertView to recycle. Its child views
            // are cached in a Holder stored as the tag, so recycled rows skip the findViewById
            // lookups.
            Holder h;
            if (convertView == null) {
                // The cast holds because mContext is the host activity passed in from
                // onCreateView.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                h = new Holder();
                convertView = inflater.inflate(R.layout.new_notification_item, parent, false);
                h.ivIcon = convertView.findViewById(R.id.icon);
                h.tvText = convertView.findViewById(R.id.text);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            // Applied on every bind, whether the row is new or recycled, so all rows look the
            // same.
            h.ivIcon.setVisibility(View.GONE);
            h.tvText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            switch (mItemId) {
                case R.id.itemBad:
                    switch (position) {
                        case 0:
                            h.tvText.setText(R.string.itemBadGeneralMood);
                            break;
                        case 1:
                            h.tvText.setText(R.string.itemBadSleep);
                            break;
                        case 2:
                            h.tvText.setText(R.string.itemBadSociability);
                            break;
                        case 3:
                            h.tvText.setText(R.string.itemBadAppetite);
                            break;
                        case 4:
                            h.tvText.setText(R.string.itemBadMorale);
                            break;
                        case 5:
                            h.tvText.setText(R.string.itemParticularMessage);
                            break;
                    }
                    break;
                case R.id.itemGood:
                    switch (position) {
                        case 0:
                            h.tvText.setText(R.string.itemGoodGeneralMood);
                            break;
                        case 1:
                            h.tvText.setText(R.string.itemGoodSleep);
                            break;
                        case 2:
                            h.tvText.setText(R.string.itemGoodSociability);
                            break;
                        case 3:
                            h.tvText.setText(R.string.itemGoodAppetite);
                            break;
                        case 4:
                            h.tvText.setText(R.string.itemGoodMorale);
                            break;
                        case 5:
                            h.tvText.setText(R.string.itemParticularMessage);
                            break;
                    }
                    break;
                case R.id.itemAbs:
                    switch (position) {
                        case 0:
                            h.tvText.setText(R.string.itemToday);
                            break;
                        case 1:
                            h.tvText.setText(R.string.itemParticularMessage);
                            break;
                    }
                    break;
            }
            return convertView;
        }
    }

    private void sendNotifToCareGroup(String type, String message) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));
        // On success the popup's Runnable sets RESULT_OK on the host and finishes it. On error
        // only a popup is shown, and the list stays usable for another try.
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 8, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                    @Override
                    public void run() {
                        mThisActivity.setResult(Activity.RESULT_OK);
                        mThisActivity.finish();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        // Uses the same preference file and token key as the photo upload. An empty string is sent
        // when no token is stored.
        headers.put("Authorization", mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject jsonRequest = new JSONObject();
        try {
            // If the stored user string is malformed, or lacks id, first_name, last_name or role,
            // a JSONException is thrown. The remaining puts are then skipped.
            JSONObject user = new JSONObject(mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                            .getString("fr.quamedex.patv_mobile.user", ""));
            jsonRequest.put("from_id", user.getString("id"));
            // Example: first_name "first" and last_name "last" give the from_label "first last".
            jsonRequest.put("from_label", user.getString("first_name") + " " + user.getString("last_name"));
            // A user whose role is "cared" (any case) sends about themselves. Any other role sends
            // about FollowUpActivity.idAide.
            if (user.getString("role").equalsIgnoreCase("cared")) {
                jsonRequest.put("cared_id", user.getString("id"));
            }
            else {
                // This static field is read when the notification is sent, not when the fragment
                // is created.
                jsonRequest.put("cared_id", FollowUpActivity.idAide);
            }
            jsonRequest.put("type", type);
            // The message key is added only for a non-empty message. Every call in this file
            // passes "", so requests from here carry no message field.
            if (!message.equals("")) {
                jsonRequest.put("message", message);
            }
        }
        catch (JSONException e) {}

        // The params are attached after the try block, so a request whose JSON building failed
        // partway is still queued with only the fields added before the exception.
        request.addParams(jsonRequest);
        App.getInstance().addToRequestQueue(request);
    }

}

/*
 * Shows a dashboard for one cared person, whose JSON arrives in the "json" intent extra, as a
 * short menu list under the person's avatar, name and mood icon. onCreate resolves the person's id
 * and label, resets the per-person device state and wires the list. Each onResume then sends four
 * authenticated requests, all keyed by idAide, so onCreate must have set idAide first. Their
 * callbacks fill shared fields (lastDate, mDevices, connectedObjects, caregiverSet) and call
 * notifyDataSetChanged, so the adapter recomputes the row count and each row's colours from those
 * fields. The click handler repeats the adapter's device checks to pick the screen to open, and
 * the public static fields expose the current person's state beyond this activity.
 */
package fr.quamedex.patv_mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fcm.MyFcmListenerService;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaredDashboardActivity extends BaseActivity {

    /**
     * Request code handed to the Play services error dialog that checkPlayServices shows for a
     * resolvable error.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ListView mListView;
    private CustomListAdapter mListAdapter;
    /**
     * The cared person's JSON, parsed from the "json" extra. The devices and caregivers callbacks
     * add "devices" and "caregiverSet" keys to it. Being static, it keeps the previous person's
     * object when an intent arrives without extras.
     */
    public static JSONObject mAide;
    /**
     * Replaced by an empty list only on a fresh start. After a recreation with saved state, the
     * existing list is kept.
     */
    public static ArrayList<JSONObject> notificationsAidants;
    /**
     * Static avatar view, looked up again on every onCreate.
     */
    private static CircularImageView mImageView;
    /**
     * Holds onCreate's bundle until the end of onResume clears it. The null check in onCreate
     * reads it to tell a fresh start from a recreation.
     */
    public static Bundle mSavedInstanceState;
    /**
     * Set in onCreate. The notification callback reads string resources through it.
     */
    public static Context mContext;
    /**
     * Raw "devices" array from request 15. It stays null until that response arrives, and the
     * adapter reads null as "two rows only".
     */
    private JSONArray mDevices;
    private TextView humeur;
    private JSONArray caregiverSet;
    private ImageView smiley;
    /**
     * Date line for the follow-up row. Empty means no date is shown. It is reset in onCreate and
     * filled by the notifications response.
     */
    private String lastDate;

    /**
     * Taken from "id", or from "caredId" when that is missing. It is sent as cared_id in every
     * onResume request and passed to the audio, photo and text screens.
     */
    public static String idAide;
    /**
     * Either "first_name last_name" or, if either name key is missing, the whole "caredLabel"
     * value. Shown as the action bar title.
     */
    public static String labelAide;
    // The person's devices from request 15, read by MapActivity to track a localizable one.
    public static ArrayList<ConnectedObject> connectedObjects = new ArrayList<>();
    private static final int PICK_IMAGE_ID = 234, AUDIO_ID = 345, PHOTO_ID = 347, TEXT_ID = 346;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else so that the fresh-start check below can read the static
        // copy.
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_profile);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme provides a support action bar. Zero elevation removes its shadow over
        // the profile header.
        actionBar.setElevation(0);

        // The FCM instance token is fetched and passed to checkNewToken only when Play services
        // reports SUCCESS. Otherwise no token is requested on this start.
        if (checkPlayServices()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    MyFcmListenerService.checkNewToken(instanceIdResult.getToken(), mThisActivity);
                }

            });
        }

        mContext = this;

        // The device state belongs to the previous person until cleared. connectedObjects is
        // static, so without this the map row and MapActivity could use another person's devices.
        // The list starts in its two-row form until request 15 answers.
        mDevices = null;
        connectedObjects.clear();
        caregiverSet = null;
        lastDate = "";

        RelativeLayout layout = findViewById(R.id.linear);
        // mutate(): the colour drawable is shared with every @color/primary background, the action bars too.
        layout.getBackground().mutate().setAlpha(80);

        // Only a fresh start gets a new list. A recreation keeps the one already held.
        if (mSavedInstanceState == null)
            notificationsAidants = new ArrayList<>();

        try {
            // Without extras, mAide keeps its previous static value. Malformed JSON is only logged
            // and has the same effect.
            if (getIntent().getExtras() != null)
                mAide = new JSONObject(getIntent().getExtras().getString("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAide != null) {
            try {
                // Two shapes of person JSON are accepted. For example,
                // {"caredId":"42","caredLabel":"A B"} makes getString("id") throw, so idAide
                // becomes "42" and labelAide becomes "A B".
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
            try {
                // Both name keys must be present. If last_name alone is missing, the concatenation
                // throws and the label falls back to caredLabel.
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
        }

        mImageView = findViewById(R.id.profileImageView);
        // An empty id shows the default avatar with no network call. Otherwise ImageLoader fetches
        // the avatar URL, showing avatar_default while loading and again on error.
        if (idAide.isEmpty())
            mImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.avatar_default));
        else {
            ImageLoader imageLoader = App.getInstance().getImageLoader();
            imageLoader.get(WebConstants.getAvatarUrl(mThisActivity, idAide), ImageLoader.getImageListener(mImageView, R.drawable.avatar_default, R.drawable.avatar_default));
        }
        actionBar.setTitle(labelAide);

        mListView = findViewById(R.id.list);
        // The adapter holds no items of its own. getCount and getView build every row from the
        // activity's fields, and because getView is overridden, the layout passed here is not what
        // gets inflated.
        mListAdapter = new CustomListAdapter(this, R.layout.new_notification_item);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the rows built in getView: 0 follow-up, 1 devices, 2 audio, 3
                // photos, 4 text, 5 map. Positions 2 to 5 can only be clicked once mDevices is
                // set, because getCount returns 2 before that.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(mContext, FollowUpActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    case 1:
                        intent = new Intent(mContext, DevicesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    case 2:
                        // Same test as the audio row in getView: a device of type "TW" whose
                        // ConnectedObject reports isAudioMessagesCapable. The audio screen always
                        // opens, and the flag is added only when such a device exists.
                        boolean isLuna = false;
                        if (mDevices != null) {
                            for (int i = 0; i < mDevices.length(); i++) {
                                JSONObject json = mDevices.optJSONObject(i);
                                if (json != null) {
                                    String type = json.optString("type");
                                    String vid = json.optString("vid");
                                    if (type.equals("TW") && vid != null) {
                                        if (new ConnectedObject(json).isAudioMessagesCapable())
                                            isLuna = true;
                                    }
                                }
                            }
                        }
                        intent = new Intent(mContext, AudioListActivity.class);
                        intent.putExtra("idAide", idAide);
                        if (isLuna)
                            intent.putExtra("isLunaCompatible", true);
                        startActivityForResult(intent, AUDIO_ID);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                    case 3:
                        // Photos need at least one device of type "CTV", and the scan stops at the
                        // first match. Without one, NoMediaActivity opens with error "photo" and
                        // the person's first name.
                        boolean hasCtv = false;
                        if (mDevices != null) {
                            for (int i = 0; i < mDevices.length(); i++) {
                                JSONObject json = mDevices.optJSONObject(i);
                                if (json != null) {
                                    String type = json.optString("type");
                                    if (type.equals("CTV")) {
                                        hasCtv = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hasCtv) {
                            intent = new Intent(mContext, PhotosListActivity.class);
                            intent.putExtra("idAide", idAide);
                            startActivityForResult(intent, PHOTO_ID);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        } else {
                            intent = new Intent(mContext, NoMediaActivity.class);
                            intent.putExtra("error", "photo");
                            intent.putExtra("label", mAide.optString("first_name"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        break;
                    case 4:
                        // Same "CTV" test as the photos row. With a match the text screen opens,
                        // otherwise NoMediaActivity with error "text".
                        hasCtv = false;
                        if (mDevices != null) {
                            for (int i = 0; i < mDevices.length(); i++) {
                                JSONObject json = mDevices.optJSONObject(i);
                                if (json != null) {
                                    String type = json.optString("type");
                                    if (type.equals("CTV")) {
                                        hasCtv = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hasCtv) {
                            intent = new Intent(mContext, TextActivity.class);
                            intent.putExtra("idAide", idAide);
                            startActivityForResult(intent, TEXT_ID);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        } else {
                            intent = new Intent(mContext, NoMediaActivity.class);
                            intent.putExtra("error", "text");
                            intent.putExtra("label", mAide.optString("first_name"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        break;
                    case 5:
                        // Present only when a device can be located: MapActivity tracks the
                        // first localizable one of connectedObjects.
                        intent = new Intent(mContext, MapActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                }
            }
        });

        smiley = findViewById(R.id.smiley);
        humeur = findViewById(R.id.humeur);
        // A gender of "female" selects herMood. Any other value, including a missing key
        // (optString gives ""), selects hisMood.
        if (mAide.optString("gender").equals("female"))
            humeur.setText(getString(R.string.herMood));
        else
            humeur.setText(getString(R.string.hisMood));
    }

    @Override
    protected void onResume() {
        // All four requests are sent on every resume, so the dashboard refreshes when the user
        // comes back from a child screen. Responses arrive independently and in any order, and
        // each one redraws only what its fields feed.
        super.onResume();

        // Notifications request for idAide. Only the first element's created_at is used, to build
        // the follow-up row's date line.
        WebRequest notificationRequest = WebConstants.createWebRequest(this, 5, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray array = response.optJSONArray("notifications");
                if (array != null) {
                    JSONObject json = new JSONObject();
                    try {
                        // An empty array throws here and leaves json empty. getString below then
                        // throws JSONException, so lastDate keeps its previous value.
                        json = array.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Expects timestamps with milliseconds and a literal Z, read as UTC, so the
                    // parsed Date is an absolute instant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date;
                    try {
                        date = sdf.parse(json.getString("created_at"));
                        // lastDate joins the latestNotification string, the lowercased "the"
                        // string and getRepresentation's local-time rendering, separated by single
                        // spaces.
                        lastDate = CaredDashboardActivity.mContext.getResources().getString(R.string.latestNotification) + " " + CaredDashboardActivity.mContext.getResources().getString(R.string.the).toLowerCase() + " " + CaredDashboardActivity.getRepresentation(date);
                        // Redraws so that row 0 shows the new date line.
                        mListAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });

        HashMap<String, String> headers = new HashMap<>();
        // Every request carries the user's token as its Authorization header.
        headers.put("Authorization", App.getInstance().getUserToken());
        notificationRequest.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
            params.put("notification_types", "all_notifications");
            // Asks for the first page only: offset 0, with limit sent as the string "25".
            params.put("offset", 0);
            params.put("limit", "25");
        } catch (JSONException ignored) { }
        notificationRequest.addParams(params);

        App.getInstance().addToRequestQueue(notificationRequest);

        // Indicators request. Its counts BON and BAD arrive as strings.
        WebRequest indicateurRequest = WebConstants.createWebRequest(this, 6, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject json = response.optJSONObject("indicators");
                if (json != null) {
                    try {
                        int bon = Integer.valueOf(json.getString("BON"));
                        int bad = Integer.valueOf(json.getString("BAD"));

                        // A tie counts as good. For example, BON "3" and BAD "3" give the green
                        // smiley1, while BON "1" and BAD "4" give the red smiley2.
                        if (bon >= bad) {
                            Drawable d = ContextCompat.getDrawable(mThisActivity, R.drawable.smiley1);
                            // mutate() gives this drawable its own state, so the colour filter
                            // does not tint other users of the same smiley resource.
                            d.mutate();
                            d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_green), PorterDuff.Mode.SRC_ATOP);
                            smiley.setImageDrawable(d);
                        } else {
                            Drawable d = ContextCompat.getDrawable(mThisActivity, R.drawable.smiley2);
                            d.mutate();
                            d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_red), PorterDuff.Mode.SRC_ATOP);
                            smiley.setImageDrawable(d);
                        }
                        // The smiley and the mood label are made visible only after a usable
                        // indicators response.
                        smiley.setVisibility(View.VISIBLE);
                        humeur.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });

        HashMap<String, String> headers2 = new HashMap<>();
        headers2.put("Authorization", App.getInstance().getUserToken());
        indicateurRequest.addHeaders(headers2);

        JSONObject params2 = new JSONObject();
        try {
            params2.put("cared_id", idAide);
        } catch (JSONException ignored) { }
        indicateurRequest.addParams(params2);

        App.getInstance().addToRequestQueue(indicateurRequest);

        WebRequest connectedObjectsRequest = WebConstants.createWebRequest(this, 15, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without "devices" sets mDevices to null, which sends the list back to
                // its two-row form.
                mDevices = response.optJSONArray("devices");

                try {
                    // With org.json, putting a null value removes the key, so a missing array also
                    // drops "devices" from mAide.
                    mAide.put("devices", mDevices);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Devices the model cannot read are left out, as DevicesActivity does.
                connectedObjects.clear();
                for (int i = 0; mDevices != null && i < mDevices.length(); i++) {
                    try {
                        connectedObjects.add(new ConnectedObject(mDevices.optJSONObject(i)));
                    } catch (Exception e) { }
                }

                // Redraws so getCount recomputes 5 or 6 rows and rows 2 to 4 recompute their
                // colours from the new devices.
                mListAdapter.notifyDataSetChanged();

                // Each device image is requested with an empty listener. The result is discarded
                // here, so the only effect is whatever the ImageLoader keeps in its cache.
                for (ConnectedObject connectedObject : connectedObjects) {
                    ImageLoader imageLoader = App.getInstance().getImageLoader();
                    imageLoader.get(connectedObject.getImageUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) { }

                        @Override
                        public void onErrorResponse(VolleyError error) { }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure a no-internet popup is shown, and mDevices and connectedObjects keep
                // their current values.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers3 = new HashMap<>();
        headers3.put("Authorization", App.getInstance().getUserToken());
        connectedObjectsRequest.addHeaders(headers3);

        JSONObject params3 = new JSONObject();
        try {
            params3.put("cared_id", idAide);
        } catch (JSONException ignored) { }
        connectedObjectsRequest.addParams(params3);

        App.getInstance().addToRequestQueue(connectedObjectsRequest);

        WebRequest caregiversRequest = WebConstants.createWebRequest(this, 4, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Caregivers request. A missing "caregiverSet" leaves null here and removes the
                // key from mAide.
                caregiverSet = response.optJSONArray("caregiverSet");

                try {
                    mAide.put("caregiverSet", caregiverSet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mListAdapter.notifyDataSetChanged();

                // Each caregiver's avatar is requested with an empty listener, the same way as the
                // device images. Elements that are not objects are skipped.
                for (int i = 0; caregiverSet != null && i < caregiverSet.length(); i++) {
                    JSONObject jsonObject = caregiverSet.optJSONObject(i);
                    if (jsonObject != null) {
                        ImageLoader imageLoader = App.getInstance().getImageLoader();
                        imageLoader.get(WebConstants.getAvatarUrl(mThisActivity, jsonObject.optString("id")), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {}

                            @Override
                            public void onErrorResponse(VolleyError error) { }
                        });
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure shows the same no-internet popup as the devices request.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers4 = new HashMap<>();
        headers4.put("Authorization", App.getInstance().getUserToken());
        caregiversRequest.addHeaders(headers4);

        JSONObject params4 = new JSONObject();
        try {
            params4.put("cared_id", idAide);
        } catch (JSONException ignored) { }
        caregiversRequest.addParams(params4);

        App.getInstance().addToRequestQueue(caregiversRequest);

        // Cleared after the first resume. Each onCreate stores the new bundle again.
        mSavedInstanceState = null;
    }

    /**
     * Formats with a medium date and a short time in the device's default locale and time zone. A
     * Date parsed from UTC is therefore shown in local time.
     */
    public static String getRepresentation(Date date) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());

        return df.format(date);
    }

    /**
     * Returns true only on SUCCESS. For a user-resolvable error it also shows Play services' error
     * dialog, but still returns false for this call.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * True when one of the person's devices can be located on the map.
     */
    private boolean hasLocalizable() {
        // Called from getCount, so it runs on every layout pass of the list. It stops at the first
        // localizable device.
        for (ConnectedObject connectedObject : connectedObjects) {
            if (connectedObject.isLocalizable())
                return true;
        }
        return false;
    }

    /**
     * Adapter over an empty item list. It overrides the count and the row views, and reads the
     * activity's device fields and lastDate on each call.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        /**
         * The activity passed at construction, which shadows the outer static mContext. getView
         * casts it to Activity to get its layout inflater.
         */
        private Context mContext;

        public CustomListAdapter(Context context, int resource) {
            super(context, resource);

            mContext = context;
        }

        @Override
        public int getCount() {
            // Two rows (follow-up and devices) until request 15 answers, then five, or six when
            // any connected object is localizable. For example, devices [{"type":"CTV"}] with
            // nothing localizable give five rows and no map row.
            if (mDevices != null)
                return hasLocalizable() ? 6 : 5;
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflates a row only when no recycled view is offered, and keeps its child views in a
            // Holder stored as the view's tag.
            if(convertView==null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                convertView = inflater.inflate(R.layout.new_profile_listitem, parent, false);
                holder.ivIcon = convertView.findViewById(R.id.imageView);
                holder.tvTitle = convertView.findViewById(R.id.titleTextView);
                holder.tvDate = convertView.findViewById(R.id.dateTextView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // A recycled view may carry the previous row's date line and grey title, so both are
            // reset before the row is filled.
            holder.tvDate.setVisibility(View.GONE);

            // Colour resource for the title. Rows 2 to 4 switch it to darker_gray when their
            // feature is unavailable, and it is applied to every row after the switch.
            int color = android.R.color.black;

            switch (position) {
                case 0:
                    Drawable d = ContextCompat.getDrawable(mContext, R.drawable.follow_up);
                    d.mutate();
                    d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.followUp));
                    // The date line appears only once the notifications response has set lastDate.
                    if (!lastDate.isEmpty()) {
                        holder.tvDate.setText(lastDate);
                        holder.tvDate.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    d = ContextCompat.getDrawable(mContext, R.drawable.luna);
                    d.mutate();
                    d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.connectedObjects));
                    break;
                case 2:
                    // Same audio test as the click handler. The icon is tinted primary when a
                    // capable "TW" device exists, and darker_gray otherwise.
                    boolean isLuna = false;

                    if (mDevices != null) {
                        for (int i = 0; i < mDevices.length(); i++) {
                            JSONObject json = mDevices.optJSONObject(i);
                            if (json != null) {
                                String type = json.optString("type");
                                String vid = json.optString("vid");
                                if (type.equals("TW") && vid != null) {
                                    if (new ConnectedObject(json).isAudioMessagesCapable())
                                        isLuna = true;
                                }
                            }
                        }
                    }
                    d = ContextCompat.getDrawable(mContext, R.drawable.micro);
                    d.mutate();
                    if (isLuna)
                        d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    else {
                        d.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        color = android.R.color.darker_gray;
                    }
                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.audioMessages));
                    break;
                case 3:
                    // The icon is tinted primary when any "CTV" device exists, and grey otherwise.
                    // This matches the photos screen versus NoMediaActivity choice on click.
                    boolean hasCtv = false;

                    if (mDevices != null) {
                        for (int i = 0; i < mDevices.length(); i++) {
                            JSONObject json = mDevices.optJSONObject(i);
                            if (json != null) {
                                String type = json.optString("type");
                                if (type.equals("CTV")) {
                                    hasCtv = true;
                                    break;
                                }
                            }
                        }
                    }

                    d = ContextCompat.getDrawable(mContext, R.drawable.send_picture);
                    d.mutate();
                    if (hasCtv)
                        d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    else {
                        d.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        color = android.R.color.darker_gray;
                    }
                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.pictures));

                    break;
                case 4:
                    // Same "CTV" test as row 3, here for the text-message row.
                    hasCtv = false;

                    if (mDevices != null) {
                        for (int i = 0; i < mDevices.length(); i++) {
                            JSONObject json = mDevices.optJSONObject(i);
                            if (json != null) {
                                String type = json.optString("type");
                                if (type.equals("CTV")) {
                                    hasCtv = true;
                                    break;
                                }
                            }
                        }
                    }

                    d = ContextCompat.getDrawable(mContext, R.drawable.name);
                    d.mutate();
                    if (hasCtv)
                        d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    else {
                        d.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        color = android.R.color.darker_gray;
                    }

                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.sendATextMessage));

                    break;
                case 5:
                    // Exists only when getCount returned 6, that is, when hasLocalizable found a
                    // device.
                    d = ContextCompat.getDrawable(mContext, R.drawable.location_pin);
                    d.mutate();
                    d.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.ivIcon.setImageDrawable(d);
                    holder.tvTitle.setText(mContext.getString(R.string.location));
                    break;
            }

            // Black unless a row above switched the colour to darker_gray.
            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, color));

            return convertView;
        }

        /**
         * Caches the row's icon, title and date views so recycled rows skip findViewById.
         */
        private class Holder {
            ImageView ivIcon;
            TextView tvTitle;
            TextView tvDate;
        }
    }
}

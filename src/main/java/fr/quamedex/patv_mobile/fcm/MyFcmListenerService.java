/*
 * Registers this device's Firebase messaging token with the server and turns incoming data
 * messages into system notifications. When a token arrives, checkNewToken queues a request to
 * withdraw the previously stored id if it differs, then queues a request to register the new token
 * for the topic. The token is saved locally only after the registration succeeds. Both requests
 * carry an Authorization header read from the same "PATV_Mobile_prefs" file that holds the saved
 * id. A message is shown as a notification only if its data has an "alert" entry, and tapping it
 * opens the splash screen.
 */
package fr.quamedex.patv_mobile.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.SplashscreenActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// FireBase Cloud Messaging
public class MyFcmListenerService extends FirebaseMessagingService {

    public static final String REG_ID = "fr.quamedex.patv_mobile.regId";

    /**
     * Set to this service in onCreate; onNewToken and sendNotification read it, so both rely on
     * onCreate having run first.
     */
    private Context mContext;

    public void onCreate()
    {
        super.onCreate();

        mContext = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        checkNewToken(token, mContext);
    }

    /**
     * For example, with "A" stored and token "B", "A" is withdrawn and "B" registered. With
     * nothing stored (""), only "B" is registered. With "B" stored and token "B", "B" is
     * registered again. With a null token, the stored id is withdrawn and nothing is registered.
     */
    public static void checkNewToken(final String token, Context context)
    {
        String regId = getInternalRegistrationId();

        // A null token always triggers the withdrawal, even when the stored id is empty; a
        // non-null token triggers it only when a different, non-empty id is stored.
        if(token == null || (!regId.equals(token) && !regId.isEmpty())) {

            // Both listeners are empty, so a failed withdrawal is not retried and does not stop
            // the registration queued below.
            WebRequest removeRequest = WebConstants.createWebRequest(App.getInstance(), 11,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) { }
            });

            HashMap<String, String> headers = new HashMap<String, String>();
            // The Authorization value is whatever is stored under the token key, or an empty
            // string when none is saved.
            headers.put("Authorization", context.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
            removeRequest.addHeaders(headers);

            JSONObject params = new JSONObject();
            try {
                // The old stored id is sent here, not the new token, because this request
                // withdraws the earlier registration.
                params.put("token", regId);
                params.put("topic", "fr.quamedex.patv_domtech");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            removeRequest.addParams(params);

            // This method does not wait for the withdrawal to finish before queuing the
            // registration.
            App.getInstance().addToRequestQueue(removeRequest);
        }

        // A null token stops after the withdrawal, so nothing is registered or stored.
        if(token == null) return;

        WebRequest req = WebConstants.createWebRequest(App.getInstance(), 10,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The id is stored only on success. After a failed registration the old id stays
                // stored, and the next call compares against it again.
                storeRegistrationId(token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", context.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        req.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("topic", "fr.quamedex.patv_domtech");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        req.addParams(params);

        App.getInstance().addToRequestQueue(req);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void storeRegistrationId(String registrationId) {

        SharedPreferences prefs = App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", registrationId);
        editor.apply();
    }

    /**
     * Returns "" when nothing is stored, which checkNewToken treats as having no earlier
     * registration.
     */
    public static String getInternalRegistrationId() {

        final SharedPreferences prefs = App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        return prefs.getString("regId", "");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Log.e("data:", data.toString());

        // A missing or malformed "payload" is ignored by the empty catch, so it never prevents the
        // alert below.
        JSONObject payloadJSON = new JSONObject();
        try {
            String payload = data.get("payload");
            if(payload != null) {
                payloadJSON = new JSONObject(payload);
            }
        }
        catch(Exception e) { }

        String alert = data.get("alert");
        if(alert != null) {
            sendNotification(data);
        }
    }

    /**
     * The "alert" value may be a JSON object or plain text. For example,
     * {"title":"Hi","body":"Door open"} gives title "Hi" and text "Door open". Plain "Door open"
     * makes the JSON parse throw, so the title becomes the app name and the raw string becomes the
     * text.
     */
    public void sendNotification(final Map<String, String> data)
    {
        JSONArray titlelocargs = new JSONArray();
        JSONArray loclocargs = new JSONArray();
        String alert = "", title = "";
        try {
            JSONObject jalert = new JSONObject(data.get("alert"));
            title         = jalert.optString("title");
            alert    = jalert.optString("body");
            String titlelockeys = jalert.optString("title-loc-key");
            titlelocargs  = jalert.optJSONArray("title-loc-args");
            String lockeys      = jalert.optString("loc-key");
            loclocargs    = jalert.optJSONArray("loc-args");
            String launchimg   = jalert.optString("launch-image");
        }
        catch (Exception e) {
            try {
                if (!data.isEmpty()) {
                    title = getResources().getString(R.string.app_name);
                    alert = data.get("alert");
                }
            }
            catch (Exception ex) { return; }
        }

        // An object without "body" yields "" from optString, so no notification is shown.
        if(alert.isEmpty()) return;
        if(title.isEmpty()) title = getResources().getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {

            String CHANNEL_ID = "app_notification_channel_id";

            // Creating the channel on every notification is allowed; an existing channel with the
            // same id keeps its user-chosen importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = App.getInstance().getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(ContextCompat.getColor(App.getInstance(), R.color.primary));
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.talk);
            builder.setColor(ContextCompat.getColor(mContext, R.color.whiteclicked));
            builder.setContentTitle(title);
            builder.setContentText(alert);

            Intent intent = new Intent(this, SplashscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Apps targeting Android 12 must state mutability explicitly, or PendingIntent
            // creation fails.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, and each new notification updates it.
            PendingIntent contentIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, flags);
            builder.setContentIntent(contentIntent);
            builder.setLights(ContextCompat.getColor(this, R.color.primary), 1000, 5000);
            builder.setTicker(alert);
            builder.setAutoCancel(true);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(alert);
            builder.setStyle(bigTextStyle);

            // The notification id is the current seconds since epoch, reduced below 2^31−1 so it
            // fits in an int; 1,700,000,000 stays unchanged. Two alerts within the same second
            // share an id, and the second replaces the first.
            long secondsSinceEpoch = new Date().getTime() / 1000;
            secondsSinceEpoch = secondsSinceEpoch % (long)(Math.pow(2,31) - 1);
            int notificationId = (int)secondsSinceEpoch;

            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setPriority(4);

            notificationManager.notify(notificationId, builder.build());
        }
    }
}

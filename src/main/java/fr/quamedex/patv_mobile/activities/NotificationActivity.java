package fr.quamedex.patv_mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.MessageFragment;
import fr.quamedex.patv_mobile.fragments.NotificationFragment;
import fr.quamedex.patv_mobile.http_requests.NotificationTypes;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the detail of a new notification. For good, bad and absent ("id" = R.id.itemGood, itemBad,
 * itemAbs) it shows NotificationFragment's list, whose last row swaps in a free message. For the
 * follow-up book ("id" = R.id.itemFollowUpBook) it shows the message form addressed to
 * "addresseeName" (and "addresseeId" when a listed caregiver was picked). A sent notification
 * closes this screen with RESULT_OK.
 */
public class NotificationActivity extends BaseActivity implements MessageFragment.OnMessageFragmentInteractionListener {

    private int id;
    private String addresseeId;
    private String addresseeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        if (getIntent() != null && getIntent().getExtras() != null) {
            id = getIntent().getExtras().getInt("id");
            addresseeId = getIntent().getExtras().getString("addresseeId");
            addresseeName = getIntent().getExtras().getString("addresseeName");
        }

        // MessageFragment has no send path of its own: its button is wired here each time its
        // view is made.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f instanceof MessageFragment) {
                    wireMessageForm(v);
                }
            }
        }, false);

        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (id == R.id.itemFollowUpBook) {
                fragment = MessageFragment.newInstance(id, addresseeId, addresseeName);
            } else {
                fragment = NotificationFragment.newInstance(id);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * Called by NotificationFragment's last row: a free message in place of a listed type.
     */
    public void onClickMessageParticulier() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MessageFragment.newInstance(id, null, null))
                .commit();
    }

    @Override
    public void onMessageFragmentInteraction(Uri uri) { }

    private void wireMessageForm(View v) {
        Button buttonEnvoyer = v.findViewById(R.id.buttonEnvoyer);
        final EditText editTextMessage = v.findViewById(R.id.editTextMessage);
        buttonEnvoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextMessage.getText().toString().isEmpty()) {
                    editTextMessage.setError(getString(R.string.fieldRequiredError));
                    editTextMessage.requestFocus();
                } else {
                    sendMessage(editTextMessage.getText().toString());
                }
            }
        });
    }

    /**
     * Request 8 with the fields NotificationFragment sends, the follow-up book (CBO) or free
     * message (AUT) type, the message and, for the follow-up book, the addressee.
     */
    private void sendMessage(String message) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 8, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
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
        headers.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject user = new JSONObject(getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                    .getString("fr.quamedex.patv_mobile.user", ""));
            jsonRequest.put("from_id", user.getString("id"));
            jsonRequest.put("from_label", user.getString("first_name") + " " + user.getString("last_name"));
            if (user.getString("role").equalsIgnoreCase("cared")) {
                jsonRequest.put("cared_id", user.getString("id"));
            } else {
                jsonRequest.put("cared_id", FollowUpActivity.idAide);
            }
            if (id == R.id.itemFollowUpBook) {
                jsonRequest.put("type", NotificationTypes.FollowUpBook);
                // A name typed in AddresseeActivity has no id: only the label is sent.
                jsonRequest.put("addressee_id", addresseeId);
                jsonRequest.put("addressee_label", addresseeName);
            } else {
                jsonRequest.put("type", NotificationTypes.Other);
            }
            jsonRequest.put("message", message);
        } catch (JSONException e) {}

        request.addParams(jsonRequest);
        App.getInstance().addToRequestQueue(request);
    }
}

/*
 * Lets the user type a message of up to 250 characters and send it to the server for the person
 * whose id arrives in the idAide extra. The send button checks only that the field isn't empty,
 * then sendMessage posts cared_id and message with the stored token. On success a confirmation
 * popup closes the activity; on error a popup reports no connection.
 */
package fr.quamedex.patv_mobile.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextActivity extends BaseActivity {

    private static Button mButtonEnvoyer;
    private static EditText mEditTextMessage;
    private String idAide;
    private static final int maxLength = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message);

        if (getIntent() != null && getIntent().getExtras() != null) {
            idAide = getIntent().getExtras().getString("idAide");
        }

        // A missing extra leaves idAide null; it is replaced by an empty string so cared_id is
        // always sent as a string.
        if (idAide == null) {
            idAide = "";
        }

        mButtonEnvoyer = findViewById(R.id.buttonEnvoyer);
        mEditTextMessage = findViewById(R.id.editTextMessage);
        mEditTextMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        mButtonEnvoyer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only zero-length text is rejected; text made only of spaces passes.
                if (mEditTextMessage.getText().toString().isEmpty()) {
                    mEditTextMessage.setError(getResources().getString(R.string.fieldRequiredError));
                    mEditTextMessage.requestFocus();
                } else {
                    sendMessage();
                }

            }
        });
    }

    private void sendMessage() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 16, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // finish runs from the popup's callback, so the screen closes only after the
                // confirmation has been shown.
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.messageSent), new Runnable() {
                    @Override
                    public void run() {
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

        HashMap<String, String> headers = new HashMap<>();
        // Authorization carries the token from shared preferences, or an empty string if none is
        // stored.
        headers.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();

        try {
            params.put("cared_id", idAide);
            params.put("message", mEditTextMessage.getText().toString());
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }

}

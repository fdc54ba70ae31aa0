/*
 * Validates the two sign-in fields, then posts them as a JSON body through the app's request queue
 * and waits for one of two callbacks. On success, the token and the user from the answer go into
 * the App singleton, the progress display is hidden, and this screen is replaced by MainActivity.
 * On failure, a popup tells a rejected login apart from a missing connection. The progress display
 * is shown before the request is built, and the fields are read again when the body is built,
 * after validation.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. Request 1 sends the email and the password; the answer's token and user are
 * stored, which is what SplashscreenActivity checks on the next start, and MainActivity opens.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Looked up once in onCreate and read both when validating and when building the request body.
     */
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailEditText = findViewById(R.id.emailEditText);
        mPasswordEditText = findViewById(R.id.passwordEditText);
        mLoginButton = findViewById(R.id.loginButton);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each empty field gets the error; nothing is sent until both are filled.
                if (mEmailEditText.getText().toString().isEmpty()) {
                    mEmailEditText.setError(getString(R.string.fieldRequiredError));
                    mEmailEditText.requestFocus();
                } else if (mPasswordEditText.getText().toString().isEmpty()) {
                    mPasswordEditText.setError(getString(R.string.fieldRequiredError));
                    mPasswordEditText.requestFocus();
                } else {
                    // Reached only when both texts have at least one character; nothing is
                    // trimmed, so a field holding only spaces passes.
                    login();
                }
            }
        });
    }

    private void login() {
        // Shown before the request goes out; only the success path below calls hide().
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Both keys are required: a missing "token" or a "user" that is not an object
                    // throws JSONException.
                    App.getInstance().setUserToken(response.getString("token"));
                    App.getInstance().setUserJSON(response.getJSONObject("user"));
                } catch (JSONException e) {
                    // An answer that cannot be read gets the same message as no connection, and
                    // the return skips the navigation.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    return;
                }
                App.getInstance().getInfoManager().hide();

                startActivity(new Intent(mThisActivity, MainActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                // Back from the main screen leaves the app rather than returning here.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An answer from the server is a refusal of the credentials; no answer at all is a
                // connection problem.
                if (error.networkResponse != null) {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.wrongCredentials));
                } else {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            }
        });

        // The body is filled from the fields at send time and attached before the request is
        // queued.
        JSONObject params = new JSONObject();
        try {
            params.put("email", mEmailEditText.getText().toString());
            params.put("password", mPasswordEditText.getText().toString());
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }
}

/*
 * Shows a photo read from the app-private file "temp" and uploads it as a JPEG multipart part,
 * together with the cared person's id from the launching intent. onCreate decodes the file into
 * mBitmap and reads idAide, and the send button's handler later reads both fields to build the
 * request. On success a confirmation popup closes the screen. On error a popup is shown and the
 * screen stays open, so the user can try sending again.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.MultipartRequest;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends BaseActivity {
    private ImageView mPhotoView;
    private LinearLayout mSendLayout;
    private LinearLayout mDeleteLayout;
    /**
     * Stays null when "temp" cannot be opened or decoded; sendPhotoFile passes it to setFile as
     * is.
     */
    private Bitmap mBitmap;
    /**
     * Never null once onCreate returns: it holds the "idAide" extra, or an empty string when the
     * intent has none. It is sent as cared_id.
     */
    private String idAide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        mSendLayout = findViewById(R.id.sendLayout);
        mDeleteLayout = findViewById(R.id.deleteLayout);
        mSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotoFile();
            }
        });
        mDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotoFile();
            }
        });

        mPhotoView = findViewById(R.id.photo);
        mBitmap = null;
        // Try-with-resources closes the stream. A missing file raises FileNotFoundException, an
        // IOException, which leaves mBitmap null; decodeStream also returns null for data it
        // cannot decode.
        try (InputStream in = openFileInput("temp")) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image is set only when decoding worked; otherwise the view keeps whatever the layout
        // gives it.
        if (mBitmap != null) {
            mPhotoView.setImageBitmap(mBitmap);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            idAide = getIntent().getExtras().getString("idAide");
        }
        if (idAide == null) {
            idAide = "";
        }
    }

    private void sendPhotoFile() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));
        // The listeners fire only after the request is queued at the end of this method and
        // completes. Headers, file and params are attached to it first.
        MultipartRequest request = WebConstants.createMultiPartRequest(mThisActivity, 13,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.pictureSent), new Runnable() {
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

        HashMap<String, String> headers = new HashMap<String, String>();
        // The token comes from the app's shared preferences. When none is stored, an empty string
        // is sent as the header value.
        headers.put("Authorization",
                getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE)
                        .getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        request.setFile("photo", mBitmap, "image/jpeg");

        JSONObject jsonRequest = new JSONObject();
        try {
            // JSONObject.put throws only for a null key or a non-finite number, and neither can
            // occur with this key and a String value.
            jsonRequest.put("cared_id", idAide);
        }
        catch (JSONException e) {}
        request.addParams(jsonRequest);

        // The request is queued last, so the headers, photo and params are all attached before it
        // can go out.
        App.getInstance().addToRequestQueue(request);
    }

    private void deletePhotoFile() {
        finish();
    }
}

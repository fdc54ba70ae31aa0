/*
 * Shows the audio messages of the cared person picked on the dashboard, lets the user delete one
 * with a long press, and opens the recording screen. onCreate wires a RecyclerView to an
 * AudioListAdapter over a JSON object, reads the person's id and label from
 * CaredDashboardActivity.mAide, and restores the isLunaCompatible flag. Each onResume either
 * fetches the list from the server and shows the record button, or shows a not-compatible message
 * and hides the button. Deleting sends a request and, on success, fetches the whole list again, so
 * the list reflects the server's state.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Custom_Views.AudioListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioListActivity extends BaseActivity{

    private LinearLayout holder;
    private RecyclerView mListView;
    private AudioListAdapter mListAdapter;
    private ImageView holderPicto;
    private TextView holderTextView;

    /**
     * Static reference set in onCreate; the record button listener and the no-microphone dialog
     * use it as their context.
     */
    public static Context mContext;

    /**
     * labelAide, idAide and mAide are static, so they keep their last values across instances;
     * idAide is sent as cared_id in both server requests.
     */
    public static String labelAide;
    public static String idAide;
    public static JSONObject mAide;

    /**
     * Starts as an empty object so the adapter has data before the first response arrives; each
     * list response replaces it.
     */
    private JSONObject audioJson;
    /**
     * Comes from the intent extra on first creation and from saved state after recreation; it is
     * false when neither supplies it.
     */
    private boolean isLunaCompatible;

    /**
     * Request code passed with the recording screen launch.
     */
    private static final int AUDIO_ID = 345;

    private static RelativeLayout mButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        mContext = this;
        audioJson = new JSONObject();

        holder=findViewById(R.id.holder);
        holderPicto=findViewById(R.id.holder_imageView);
        holderTextView=findViewById(R.id.holder_textView);
        // mutate() gives this view its own drawable state, so the gray filter does not spread to
        // other views that load the same resource.
        Drawable tintedDrawable = holderPicto.getDrawable();
        tintedDrawable.mutate();
        tintedDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.holder_light_gray), PorterDuff.Mode.SRC_ATOP);

        mListView = findViewById(R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListAdapter= new AudioListAdapter(this, audioJson, mListView);
        mListView.setAdapter(mListAdapter);

        // The orientation is read from the layout manager set above, so this must follow
        // setLayoutManager, and the cast needs that manager to be a LinearLayoutManager.
        mListView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) mListView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Items of view type 1 get no divider offset
                if (mListAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        // If the dashboard has no selection, the static idAide and labelAide keep whatever an
        // earlier instance stored.
        mAide = CaredDashboardActivity.mAide;

        if (mAide!=null) {
            // "id" is tried first and "caredId" is the fallback; if both are missing, idAide is
            // left unchanged.
            try {
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // For example, first_name "Ana" and last_name "Roy" give "Ana Roy"; if either key
                // is missing, "caredLabel" is used instead.
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // A fresh launch reads the intent extra; a recreation reads the value that
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            if (getIntent()!=null && getIntent().getExtras()!=null) {
                isLunaCompatible = getIntent().getBooleanExtra("isLunaCompatible", false);
            }
        } else {
            isLunaCompatible = savedInstanceState.getBoolean("isLunaCompatible", false);
        }

        mButtonLayout = findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    Intent intent = new Intent(mContext, AudioActivity.class);
                    startActivityForResult(intent, AUDIO_ID);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    showNoMicroDialog();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Without this, a rotation would reset the flag to false and hide the record button.
        savedInstanceState.putBoolean("isLunaCompatible", isLunaCompatible);
    }

    private void showNoMicroDialog () {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getString(R.string.noMicroMessage));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);

        // getButton only returns the button after the dialog has been shown, so show() must come
        // before the text color is set.
        final AlertDialog alertDialog = builder.show();
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs every time the screen comes back, so the list reloads after returning from
        // the recording screen.
        if(isLunaCompatible) {
            getCaredUserAudioMessageList();
            mButtonLayout.setVisibility(View.VISIBLE);
        } else {
            // The message is formatted with the cared person's label.
            holderTextView.setText(getString(R.string.lunaNotCompatibleWithAudioMessages, AudioListActivity.labelAide));
            mButtonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped so audio does not continue once the screen is left.
        if(mListAdapter!=null)
            mListAdapter.stopPlaying();
    }

    /**
     * true shows the placeholder with the no-message text, and false hides it.
     */
    public void showHolderView(Boolean display){
        if(display){
            holder.setVisibility(View.VISIBLE);
            holderTextView.setText(R.string.noAudioMessageToPlay);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    public void onItemClick(JSONObject audioMessage) {

    }

    public void onItemLongClick(final JSONObject audioMessage) {
        showAudioMessageDeletionPopup(audioMessage);
    }

    private void showAudioMessageDeletionPopup(final JSONObject audioMessage){

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.deleteTheAudioMessage));
        builder.setMessage(getString(R.string.areYouSureYouWantToDeleteTheAudioMessage));
        // Only the positive button triggers deletion; both buttons dismiss the dialog.
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteCaredUserAudioMessage(audioMessage);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog alert = builder.show();
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_red));
        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void deleteCaredUserAudioMessage(final JSONObject audioMessage) {

        // The progress indicator stays up until the list reload that follows a successful delete
        // hides it.
        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        // A successful delete triggers a full reload instead of removing the item locally.
        WebRequest request = WebConstants.createWebRequest(this, 20, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getCaredUserAudioMessageList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        // The Authorization header carries the token stored in the private preferences, or an
        // empty string when none is stored.
        SharedPreferences settings = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        headers.put("Authorization", settings.getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
            // optString returns an empty string when the message has no "name" field.
            params.put("fileName", audioMessage.optString("name"));
        } catch (JSONException e) {}
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    private void getCaredUserAudioMessageList() {

        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 19, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The new response replaces the adapter's data and then the progress indicator is
                // hidden; on error the previous list stays displayed.
                audioJson=response;
                mListAdapter.updateData(audioJson);
                App.getInstance().mInfoManager.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        SharedPreferences settings = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        headers.put("Authorization", settings.getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
        } catch (JSONException e) {}
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }
}

/*
 * Loads and lists the caregivers of a profile taken from CaredDashboardActivity, then hands the
 * chosen or typed addressee to NotificationActivity. onCreate copies the profile's id and label
 * into static fields and sets up the list. onResume first shows any caregiver array already cached
 * on the profile, then sends request 4 with the profile id and the stored token; the response
 * replaces both the cache on the profile and the visible list. The static mAide, idAide and
 * labelAide are shared by every instance, and they still hold their values after this screen
 * closes.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import fr.quamedex.patv_mobile.Custom_Views.CaregiverSetAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the caregivers of the profile chosen in CaredDashboardActivity. Picking one, or typing a name,
 * opens NotificationActivity, and a successful result there also closes this screen with
 * RESULT_OK.
 */
public class AddresseeActivity extends BaseActivity
{
    /**
     * Request code that onActivityResult uses to recognise results coming back from
     * NotificationActivity.
     */
    private static final int NOTIFICATION_ACTIVITY = 291;

    /**
     * This list is passed to the adapter in onCreate and is only cleared and refilled, never
     * reassigned, so notifyDataSetChanged refers to the same object the adapter was given.
     */
    private ArrayList<JSONObject> caregiverSet;

    private ListView mListView;

    private CaregiverSetAdapter mListAdapter;

    public Context mContext = null;
    public static JSONObject mAide = null;
    public static String idAide, labelAide;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addressee);

        mContext = this;

        caregiverSet = new ArrayList<>();

        // ListView items definitions
        mListView = this.findViewById(R.id.listView);
        mListAdapter = new CaregiverSetAdapter(this, caregiverSet);
        mListView.setAdapter(mListAdapter);

        // The profile is the same object as CaredDashboardActivity.mAide, so caregiver lists stored on
        // it later are visible there too.
        mAide = CaredDashboardActivity.mAide;
        // The id comes from "id", else "caredId". The label comes from first_name plus last_name,
        // else "caredLabel". If both lookups fail, the static field keeps whatever an earlier
        // instance left there.
        if (mAide != null) {
            try {
                idAide = mAide.getString("id");
            }
            catch (JSONException JSEx) {
                JSEx.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                }
                catch (JSONException JSEx2) {
                    JSEx2.printStackTrace();
                }
            }
            try {
                labelAide = mAide.getString("first_name") + " " +
                        mAide.getString("last_name");
            }
            catch (JSONException JSEx) {
                JSEx.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException JSEx2) {
                    JSEx2.printStackTrace();
                }
            }
        }
        // A position at or beyond caregiverSet.size() opens the free-text name popup instead. For
        // example, with 3 caregivers, a click at position 3 goes to the popup.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If a caregiver from the list has been selected
                if(position < caregiverSet.size()) {
                    Intent intent = new Intent(mContext, NotificationActivity.class);
                    intent.putExtra("id", R.id.itemFollowUpBook);
                    // optString returns an empty string for a missing key, so an incomplete
                    // caregiver still opens the screen, with an id of "" or a name of " ".
                    intent.putExtra("addresseeId", caregiverSet.get(position).optString("id"));
                    intent.putExtra("addresseeName",
                            caregiverSet.get(position).optString("first_name") + " "
                                    + caregiverSet.get(position).optString("last_name"));
                    // The screen is started for a result so that onActivityResult can close this
                    // screen once a notification succeeds.
                    startActivityForResult(intent, NOTIFICATION_ACTIVITY);
                    AddresseeActivity.this.overridePendingTransition(R.anim.slide_in,
                            R.anim.slide_out);
                }
                else
                    showOtherPopup();
            }
        });
    }

    private void showOtherPopup() {
        // Popup for entering caregiver's name
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        // The view is inflated against a throwaway LinearLayout with attachToRoot false, so the
        // XML layout params apply without attaching the view to a real parent.
        final View popupView = inflater.inflate(R.layout.name_popup, new LinearLayout(App
                .getInstance()), false);

        // Set prompt message
        ((TextView)popupView.findViewById(R.id.messageTextView)).setText(
                getString(R.string.enterTheAddresseesName));

        final EditText editText = popupView.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.addressee));
        builder.setView(popupView);
        // A positive button needs a listener here to exist at all; its real click handler is
        // swapped in from onShow.
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // To be overriden in the onShowListener below in order to disallow
                // it to automatically close the popup
            }
        });
        builder.setNegativeButton(android.R.string.cancel,  null);
        builder.setCancelable(false); // So that a click elsewhere on the screen won't cancel the popup
        final AlertDialog dialog = builder.create();
        // Buttons are only available once the dialog is showing. Replacing the positive button's
        // click listener here means the dialog no longer closes by itself and only closes through
        // the explicit dismiss on valid input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Check the field has been filled out
                                if (editText.getText().toString().isEmpty())
                                {
                                    TextInputLayout wrapper = popupView
                                            .findViewById(R.id.wrapper);
                                    wrapper.setError(getString(R.string.fieldRequiredError));
                                }
                                else
                                {
                                    // Go to next activity
                                    Intent intent = new Intent(mContext, NotificationActivity.class);
                                    intent.putExtra("id", R.id.itemFollowUpBook);
                                    // This path sends a name but no addresseeId, unlike a pick
                                    // from the list.
                                    intent.putExtra("addresseeName", editText.getText().toString());
                                    startActivityForResult(intent, NOTIFICATION_ACTIVITY);
                                    AddresseeActivity.this.overridePendingTransition(R.anim.slide_in,
                                            R.anim.slide_out);
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        });
        // The dialog must be shown before getButton can return the buttons to recolour.
        dialog.show();
        // Change color of buttons
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancel, leaves this list open.
        if(requestCode == NOTIFICATION_ACTIVITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the profile (as onCreate, e.g. after a process restore) there is nothing to load.
        if (mAide == null) return;
        // Update activity content
        try {
            // The array cached on the profile by an earlier response is shown at once, before the
            // network reply arrives; with no cached array, the list keeps its current contents.
            if (mAide.optJSONArray("caregiverSet") != null) {
                caregiverSet.clear();
                JSONArray array = mAide.getJSONArray("caregiverSet");
                JSONObject caregiver;
                for (int i = 0; i < array.length(); i++) {
                    caregiver = array.optJSONObject(i);
                    if (caregiver != null)
                        caregiverSet.add(caregiver);
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
        catch (JSONException JSEx) {
            JSEx.printStackTrace();
        }

        // The request runs asynchronously, so onResume returns with the cached list on screen, and
        // every resume sends a fresh request.
        WebRequest request = WebConstants.createWebRequest(
                this,
                4,
                new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // mAide is the same object as CaredDashboardActivity.mAide, so the new
                            // list is visible there and on the next resume. If the response has no
                            // caregiverSet, putting null removes the cached key.
                            mAide.put("caregiverSet", response.optJSONArray("caregiverSet"));
                        }
                        catch (JSONException JSEx) {
                            JSEx.printStackTrace();
                        }
                        // The list is cleared unconditionally, so a response without a
                        // caregiverSet array empties it.
                        caregiverSet.clear();
                        JSONArray array = response.optJSONArray("caregiverSet");
                        JSONObject caregiver;
                        if(array != null)
                            for(int i = 0; i < array.length(); i++) {
                                caregiver = array.optJSONObject(i);
                                // Entries that are not JSON objects are skipped rather than shown.
                                if(caregiver != null)
                                    caregiverSet.add(caregiver);
                            }
                        mListAdapter.notifyDataSetChanged();
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley error, not only a lost connection, shows this same popup,
                        // and the cached list stays on screen.
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity,
                                getString(R.string.errorInternetNotAvailable));
                    }

                });
        HashMap<String, String> headers = new HashMap<>();
        // The stored token is sent as is as the Authorization value; if none was saved, the header
        // is an empty string.
        headers.put("Authorization",
                getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE)
                        .getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);
        JSONObject params = new JSONObject();
        try {
            // If onCreate found no id, idAide is null and putting null leaves cared_id out of the
            // parameters.
            params.put("cared_id", idAide);
        }
        catch (JSONException JSEx) {}
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }
}

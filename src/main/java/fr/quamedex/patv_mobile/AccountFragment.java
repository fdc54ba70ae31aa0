/*
 * Shows the user's name and avatar from the user JSON saved in shared preferences, and opens the
 * privacy page in another app when its link is tapped. onCreateView inflates the layout and keeps
 * the three views. onActivityCreated then parses the stored user and wires the privacy link, so it
 * relies on onCreateView having run first. onResume fills in the name and avatar each time the
 * fragment comes back.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.activities.MainActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private MainActivity mActivity;
    private JSONObject mUser = null;
    private TextView mTextView;
    private CircularImageView mImageView;
    private TextView privacyTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance, and so mUser, survives configuration changes, but onCreateView
        // still inflates new views each time.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity)getActivity();
        try {
            // When no user was saved, the empty default is not valid JSON, so the parse fails and
            // mUser keeps its previous value, which is null on first creation.
            mUser = new JSONObject(mActivity.getSharedPreferences(
                    "PATV_Mobile_prefs",
                    Context.MODE_PRIVATE)
                    .getString("fr.quamedex.patv_mobile.user", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(WebConstants.getPrivacyUrl(mActivity));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Without this check, startActivity would throw ActivityNotFoundException when no
                // installed app handles the URL; the tap then does nothing.
                if(intent.resolveActivity(mActivity.getPackageManager()) != null)
                    startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vi = inflater.inflate(R.layout.account_fragment, container, false);
        // By ID we can use each component which id is assigned in the layout xml file
        mTextView = vi.findViewById(R.id.username);
        mImageView = vi.findViewById(R.id.imageView);
        privacyTextView = vi.findViewById(R.id.privacyTextView);

        return vi;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // With no parsed user, the views keep what the layout defines.
            if(mUser != null) {
                String id = "";
                // The avatar key is "id", falling back to "caredId"; if neither exists, id stays
                // empty and the default avatar is used.
                try {
                    id = mUser.getString("id");
                }
                catch (JSONException JSEx) {
                    try {
                        id = mUser.getString("caredId");
                    }
                    catch (JSONException JSEx2) {}
                }
                if(id.isEmpty())
                    mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity,
                            R.drawable.avatar_default));
                else
                    App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, id),
                            ImageLoader.getImageListener(
                                    mImageView, R.drawable.avatar_default, R.drawable.avatar_default));
                // A missing first_name or last_name throws here and the name is left as it was,
                // although the avatar has already been set above.
                mTextView.setText(mUser.getString("first_name") + " " + mUser.getString("last_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

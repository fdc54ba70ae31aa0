/*
 * Fills a list with one row per caregiver JSON object plus a final "other" row, reusing row views
 * through a Holder kept in the view tag. Each caregiver row shows "first last" and loads the
 * avatar by caregiver id through the app's shared image loader. The default avatar is shown while
 * the image loads and when loading fails.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.BaseActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.util.ArrayList;

import org.json.JSONObject;

public class CaregiverSetAdapter extends ArrayAdapter<JSONObject> {

    private ArrayList<JSONObject> caregiverSet;
    private BaseActivity mActivity;

    public CaregiverSetAdapter(BaseActivity activity, ArrayList<JSONObject> userList) {
        super(activity, 0, userList);
        caregiverSet = userList;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        // The extra position is the "other" row, which has no JSON behind it: three caregivers
        // give a count of 4, and position 3 is "other".
        return caregiverSet.size() + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.caregiver_listitem, parent, false);
            holder = new Holder();
            holder.ivIcon = convertView.findViewById(R.id.imageView);
            holder.tvTitle = convertView.findViewById(R.id.titleTextView);
            holder.tvDate = convertView.findViewById(R.id.dateTextView);
            // Hidden once at inflation and never shown again, so recycled rows keep it hidden.
            holder.tvDate.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A recycled row no longer waits for the avatar of the caregiver it showed before.
        if (holder.avatarRequest != null) holder.avatarRequest.cancelRequest();
        // the last row is the "other" entry
        if (position == getCount() - 1) {
            // Setting the default image here matters for recycled rows, which would otherwise keep
            // a caregiver's avatar.
            holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            holder.tvTitle.setText(mActivity.getString(R.string.other));
        } else {
            final JSONObject caregiver = caregiverSet.get(position);
            // optString gives empty strings for missing name fields, so a caregiver without them
            // shows only a space.
            String name = caregiver.optString("first_name") + " " + caregiver.optString("last_name");
            String caregiverId = caregiver.optString("id");
            // The returned container is kept so that the next reuse of this row can cancel the
            // request.
            holder.avatarRequest = App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, caregiverId), ImageLoader.getImageListener(
                    holder.ivIcon,
                    R.drawable.avatar_default,
                    R.drawable.avatar_default));
            holder.tvTitle.setText(name);
        }

        return convertView;
    }

    static class Holder {
        CircularImageView ivIcon;
        TextView tvTitle;
        TextView tvDate;
        /**
         * Null until the row first shows a caregiver.
         */
        ImageLoader.ImageContainer avatarRequest;
    }
}

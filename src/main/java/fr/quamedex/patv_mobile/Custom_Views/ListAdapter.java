package fr.quamedex.patv_mobile.Custom_Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.ListFragment;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The caregiver's cared persons: avatar and name. A tap on a row goes to
 * ListFragment.onItemClick with the row's view, which finds the person by the row's position.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {

    private Context mContext;
    private ArrayList<JSONObject> mCaredSet;

    public ListAdapter(Context context, ArrayList<JSONObject> caredSet) {
        super();
        mContext = context;
        mCaredSet = caredSet;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.caregiver_listitem, parent, false);
        return new Holder(view);
    }

    /**
     * The person may carry "id" and "first_name"/"last_name", or "caredId" and "caredLabel".
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        JSONObject cared = mCaredSet.get(position);
        String id = cared.optString("id", cared.optString("caredId"));
        String name = cared.has("first_name") || cared.has("last_name")
                ? cared.optString("first_name") + " " + cared.optString("last_name")
                : cared.optString("caredLabel");
        holder.tvTitle.setText(name);

        // A recycled row drops the avatar request of the person it showed before, so a late
        // answer cannot land on this row.
        if (holder.avatarRequest != null) {
            holder.avatarRequest.cancelRequest();
        }
        holder.avatarRequest = App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mContext, id),
                ImageLoader.getImageListener(holder.ivIcon, R.drawable.avatar_default, R.drawable.avatar_default));
    }

    @Override
    public int getItemCount() {
        return mCaredSet.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        CircularImageView ivIcon;
        TextView tvTitle;
        ImageLoader.ImageContainer avatarRequest;

        Holder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.imageView);
            tvTitle = itemView.findViewById(R.id.titleTextView);
            itemView.findViewById(R.id.dateTextView).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListFragment.onItemClick(v);
                }
            });
        }
    }
}

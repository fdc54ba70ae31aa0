/*
 * Shows the account screen: the user's name and avatar, a privacy-policy link, and a one-row list
 * leading to the beacons screen. onCreateView binds the views. onActivityCreated then reads the
 * user JSON from preferences, builds the adapter and list decoration, and starts the token check.
 * onResume fills in the name and avatar and refreshes the adapter. The beacons row is shown only
 * when the User built from that JSON can manage beacons. When Play services are available, the
 * current Firebase token is passed to MyFcmListenerService.checkNewToken for server registration.
 */
package fr.quamedex.patv_mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.User;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.BeaconsActivity;
import fr.quamedex.patv_mobile.activities.MainActivity;
import fr.quamedex.patv_mobile.fcm.MyFcmListenerService;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    /**
     * Passed as the request code when the Play services error dialog is shown.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private TextView mTextView;
    private CircularImageView mImageView;

    private RecyclerView mListView;

    private TextView privacyTextView;

    private MainActivity mActivity;

    /**
     * Starts as an empty object, so onResume still has an object to read when the stored JSON
     * fails to parse.
     */
    private JSONObject mUser = new JSONObject();

    private BeaconsListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mUser and the adapter across configuration changes. The views
        // are still recreated, and onActivityCreated runs again to rebuild the adapter and
        // decoration.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException.
        mActivity = (MainActivity)getActivity();

        try {
            // If the stored value is empty or missing, parsing fails and mUser stays empty.
            mUser = new JSONObject(mActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // mListView was set in onCreateView, which runs before this method.
        mListView.setLayoutManager(new LinearLayoutManager(mActivity));

        mListAdapter = new AccountFragment.BeaconsListAdapter(this, mUser);
        mListView.setAdapter(mListAdapter);

        // The adapter is looked up each time offsets are computed, so this decoration relies on
        // mListAdapter having been set just above.
        mListView.addItemDecoration(new DividerItemDecoration(mActivity, ((LinearLayoutManager)mListView.getLayoutManager()).getOrientation()){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // no divider for section view types 1 and 0
                if(mListAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1
                        || mListAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                {
                    return;
                }

                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebConstants.getPrivacyUrl(mActivity)));
                // Checking for a handler first avoids ActivityNotFoundException when no app can
                // open the link.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null)
                    startActivity(intent);
            }
        });

        if(checkPlayServices()) {
            // The token arrives asynchronously. Only success is handled, so a failed fetch leads
            // to no registration attempt.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> MyFcmListenerService.checkNewToken(token, mActivity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.account_fragment, container, false);

        mTextView   =  v.findViewById(R.id.username);
        mImageView  =  v.findViewById(R.id.imageView);
        privacyTextView = v.findViewById(R.id.privacyTextView);

        mListView = v.findViewById(R.id.recyclerView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mUser != null)
        {
            // The avatar id comes from "id" first and falls back to "caredId". If neither key
            // exists, userId stays "" and the default avatar is shown.
            String userId = "";
            try {
                userId = mUser.getString("id");
            }
            catch (JSONException e) {
                try {
                    userId = mUser.getString("caredId");
                }
                catch (JSONException e1) { }
            }
            if(userId.isEmpty())
            {
                mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            }
            else {
                ImageLoader imageLoader = App.getInstance().getImageLoader();
                // The listener shows the default avatar both while loading and when the download
                // fails.
                imageLoader.get(WebConstants.getAvatarUrl(mActivity, userId),
                        ImageLoader.getImageListener(mImageView, R.drawable.avatar_default, R.drawable.avatar_default));
            }
        }

        try {
            // If either name key is missing, the exception leaves the previous text unchanged.
            mTextView.setText(mUser.getString("first_name") + " " + mUser.getString("last_name"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        updateUI();
    }

    /**
     * Recomputes whether the beacons section is visible and redraws the list.
     */
    protected void updateUI() {

        mListAdapter.update();
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it also
     * shows the system dialog before returning false.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if(apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(mActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }

        return true;
    }

    private void onBeaconsClick() {

        Intent intent = new Intent(mActivity, BeaconsActivity.class);
        mActivity.startActivity(intent);
        // Called right after startActivity so the custom slide animation replaces the default
        // transition.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Holds one section, keyed "0", with a single row. Its visibility follows the user's
     * permissions.
     */
    private class BeaconsListAdapter extends SectionedRecyclerViewAdapter
    {
        private AccountFragment context;
        private JSONObject json;

        public BeaconsListAdapter(AccountFragment context, JSONObject json) {
            // The key "0" given here must match the one update uses to look the section up.
            addSection(String.valueOf(0), new BeaconsSection(context, "", 0));

            this.context = context;
            this.json = json;
        }

        public void update()
        {
            // The User is rebuilt from the JSON captured at construction, so a later change to
            // mUser only takes effect once a new adapter is created.
            User user = new User(json);

            if(user.getCanManageBeacons())
                getSection(String.valueOf(0)).setVisible(true);
            else
                getSection(String.valueOf(0)).setVisible(false);

            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivConnectedObject;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public ItemViewHolder(View itemView) {
                super(itemView);

                ivConnectedObject = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(mActivity, R.drawable.action_arrow);
                // mutate gives this drawable its own state, so the gray filter does not tint other
                // uses of the same resource.
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // The product icon and status text are hidden, so the row shows only its title and
                // the arrow.
                ivConnectedObject.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);

            }
        }

        class BeaconsSection extends Section
        {
            String title;

            public BeaconsSection(AccountFragment context, String title, int type) {
                // The header and row layouts are passed to Section, which inflates them and hands
                // the views to getHeaderViewHolder and getItemViewHolder.
                super(R.layout.custom_header, R.layout.custom_listitem);

                this.title = title;
            }

            @Override
            public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
                return new AccountFragment.BeaconsListAdapter.HeaderViewHolder(view);
            }

            @Override
            public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

                AccountFragment.BeaconsListAdapter.ItemViewHolder itemHolder = (AccountFragment.BeaconsListAdapter.ItemViewHolder) holder;

                // The title is fixed, and position is ignored because the section holds only one
                // row.
                itemHolder.tvTitle.setText(mActivity.getString(R.string.beacons));

                itemHolder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Every tap on the row opens the beacons screen through the fragment's
                        // onBeaconsClick.
                        onBeaconsClick();
                    }
                });
            }

            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
                return new AccountFragment.BeaconsListAdapter.ItemViewHolder(view);
            }

            @Override
            public int getContentItemsTotal() {
                // One row, which holds the single beacons entry.
                return 1;
            }

            @Override
            public int getItemViewTypeForPosition(int sectionPosition) {
                // Every row uses view type 0, so the one ItemViewHolder layout is used for the
                // whole section.
                return 0;
            }
        }
    }
}

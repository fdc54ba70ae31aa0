/*
 * Message entry screen hosted by NotificationActivity, with an optional header showing the
 * addressee's name and avatar. newInstance stores the menu item id and addressee in arguments.
 * onCreate reads them, onCreateView binds the views, and onActivityCreated fills or hides the
 * header. The header appears only when the item id equals R.id.itemFollowUpBook and a name was
 * given. The host activity must implement OnMessageFragmentInteractionListener, or attaching
 * throws ClassCastException.
 */
package fr.quamedex.patv_mobile.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.NotificationActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

public class MessageFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the values, and onCreate, which reads them
     * back.
     */
    private static final String ARG_ITEM_ID = "param1";
    private static final String ARG_ADDRESSEE_ID = "param2";
    private static final String ARG_ADDRESSEE_NAME = "param3";

    private int itemId;
    private String addresseeId;
    private String addresseeName;

    private Button mButtonEnvoyer;
    private EditText mEditTextMessage;
    private NotificationActivity mActivity;

    private LinearLayout addresseeLayout;
    private CircularImageView addresseeImageView;
    private TextView addresseeTextView;

    private OnMessageFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments with this no-argument constructor, so all inputs travel
     * through the arguments Bundle.
     */
    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * itemId is compared with R.id.itemFollowUpBook. The values go into arguments so they survive
     * recreation.
     */
    public static MessageFragment newInstance(int itemId, String addresseeId, String addresseeName) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putString(ARG_ADDRESSEE_ID, addresseeId);
        args.putString(ARG_ADDRESSEE_NAME, addresseeName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Without arguments, itemId stays 0 and the names stay null, so the header stays hidden.
        if (getArguments() != null) {
            itemId = getArguments().getInt(ARG_ITEM_ID);
            addresseeId = getArguments().getString(ARG_ADDRESSEE_ID);
            addresseeName = getArguments().getString(ARG_ADDRESSEE_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        mButtonEnvoyer = v.findViewById(R.id.buttonEnvoyer);
        mEditTextMessage = v.findViewById(R.id.editTextMessage);

        addresseeLayout = v.findViewById(R.id.addresseeLayout);
        addresseeImageView = v.findViewById(R.id.addresseeImageView);
        addresseeTextView = v.findViewById(R.id.addresseeNameTextView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = ((NotificationActivity) getActivity());

        // An addressee id without a name still hides the header, because only the name is checked
        // here.
        if (this.itemId == R.id.itemFollowUpBook && this.addresseeName != null) {
            addresseeTextView.setText(this.addresseeName);

            if (this.addresseeId != null) {
                // getImageListener shows avatar_default while the avatar URL loads and if it
                // fails.
                ImageLoader loader = App.getInstance().getImageLoader();

                // Construct the image URL and make image request.
                String imageURL = WebConstants.getAvatarUrl(mActivity, addresseeId);
                loader.get(imageURL, ImageLoader.getImageListener(addresseeImageView,
                        R.drawable.avatar_default, R.drawable.avatar_default));
            } else {
                // With no id, no image request is made and the default avatar is set directly.
                addresseeImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            }

            addresseeLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the header's space from the layout.
            addresseeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnMessageFragmentInteractionListener) {
            // The listener is kept as the activity itself until onDetach.
            mListener = (OnMessageFragmentInteractionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referring to the activity once detached.
        mListener = null;
    }

    public interface OnMessageFragmentInteractionListener {
        void onMessageFragmentInteraction(Uri uri);
    }

}

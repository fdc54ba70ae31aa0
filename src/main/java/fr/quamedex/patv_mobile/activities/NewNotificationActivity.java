/*
 * Lists four fixed notification categories and starts the next screen for the tapped one, waiting
 * for its result. ITEMS drives both sides: the adapter draws row n from ITEMS[n], and the click
 * listener branches on the same ITEMS[n], so reordering the array moves rows and their actions
 * together. The two request codes let onActivityResult recognise an answer from either child
 * screen. An OK answer is passed up by finishing this screen with RESULT_OK.
 */
package fr.quamedex.patv_mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.quamedex.patv_mobile.R;

/**
 * Chooses what to tell the care group: how the person is doing (good, bad, absent), each detailed
 * in NotificationActivity, or a follow-up book message, whose addressee is chosen first in
 * AddresseeActivity. A sent notification closes this screen with RESULT_OK.
 */
public class NewNotificationActivity extends BaseActivity {

    /**
     * Distinct values, so each started screen's answer can be told apart on return; both are
     * accepted the same way.
     */
    private static final int NOTIFICATION_ACTIVITY = 290;
    private static final int ADDRESSEE_ACTIVITY = 292;

    /**
     * One row per category, in list order.
     */
    private static final int[] ITEMS = {R.id.itemGood, R.id.itemBad, R.id.itemAbs, R.id.itemFollowUpBook};

    private ListView mListView;
    private CustomListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_notification);

        mListView = findViewById(R.id.list);
        // Built with no backing strings: getCount and getView read ITEMS, so the row count comes
        // from ITEMS rather than from the adapter's empty array.
        mListAdapter = new CustomListAdapter(this, R.layout.new_notification_item);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into ITEMS. A tap on the fourth row (position 3) gives
                // itemFollowUpBook and opens the addressee choice with no extra, while positions 0
                // to 2 send their R.id value as the "id" extra.
                if (ITEMS[position] == R.id.itemFollowUpBook) {
                    Intent intent = new Intent(mThisActivity, AddresseeActivity.class);
                    startActivityForResult(intent, ADDRESSEE_ACTIVITY);
                } else {
                    Intent intent = new Intent(mThisActivity, NotificationActivity.class);
                    intent.putExtra("id", ITEMS[position]);
                    startActivityForResult(intent, NOTIFICATION_ACTIVITY);
                }
                // Called after startActivityForResult, so the slide animation applies to the
                // transition just started.
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A notification sent from either screen closes this one too.
        if ((requestCode == NOTIFICATION_ACTIVITY || requestCode == ADDRESSEE_ACTIVITY) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class CustomListAdapter extends ArrayAdapter<String> {
        private class Holder {
            ImageView ivIcon;
            TextView tvText;
        }

        private Context mContext;

        public CustomListAdapter(Context context, int resource) {
            super(context, resource);
            mContext = context;
        }

        @Override
        public int getCount() {
            // Fixes the row count at four, whatever the adapter's underlying array holds.
            return ITEMS.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            if (convertView == null) {
                // The cast holds because the adapter is created with the activity itself as its
                // context.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                h = new Holder();
                convertView = inflater.inflate(R.layout.new_notification_item, parent, false);
                h.ivIcon = convertView.findViewById(R.id.icon);
                h.tvText = convertView.findViewById(R.id.text);
                // The holder is kept on the row view, so a recycled row reuses its icon and text
                // views without looking them up again.
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            // Every row is rebound here, recycled or not, because a recycled view still shows the
            // category it had before.
            switch (ITEMS[position]) {
                case R.id.itemGood:
                    h.ivIcon.setImageResource(R.drawable.smiley1);
                    h.tvText.setText(R.string.itemGood);
                    break;
                case R.id.itemBad:
                    h.ivIcon.setImageResource(R.drawable.smiley2);
                    h.tvText.setText(R.string.itemBad);
                    break;
                case R.id.itemAbs:
                    h.ivIcon.setImageResource(R.drawable.pasla);
                    h.tvText.setText(R.string.itemAbs);
                    break;
                case R.id.itemFollowUpBook:
                    h.ivIcon.setImageResource(R.drawable.follow_up_book);
                    h.tvText.setText(R.string.itemFollowUpBook);
                    break;
            }
            return convertView;
        }
    }
}

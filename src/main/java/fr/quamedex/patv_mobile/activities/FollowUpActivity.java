/*
 * Hosts the follow-up screen: a ViewPager whose adapter exposes one page, the caregiver list
 * fragment, under a tab strip that is built but hidden. onCreate takes the cared person's profile
 * shared by CaredDashboardActivity and derives its id and label. It also wires a bottom button
 * that opens NewNotificationActivity and links the pager to the tab strip. Several values live in
 * static fields (context, adapter, profile, id, label and a notifications list), and the static
 * adapter reads its resources through mContext.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.quamedex.patv_mobile.Custom_Views.SlidingTabLayout;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.FollowUpCaregiverListFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpActivity extends BaseActivity {

    private SlidingTabLayout mSlidingTabLayout;
    private static RelativeLayout mButtonLayout;
    public static Context mContext;
    /**
     * Recreated only on a fresh start; after a state restore, the list from the earlier instance
     * is kept.
     */
    public static ArrayList<JSONObject> notificationsService ;
    private ViewPager mViewPager;
    public static NotifPagerAdapter mNotifPagerAdapter;
    /**
     * Non-null only between a restored onCreate and the next onResume, which clears it.
     */
    public static Bundle mSavedInstanceState;
    public static JSONObject mAide;
    public static String idAide;
    public static String labelAide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);
        ActionBar actionBar = getSupportActionBar();

        mContext = this;
        if (mSavedInstanceState == null) {
            notificationsService = new ArrayList<>();
        }

        mAide = CaredDashboardActivity.mAide;
        if (mAide != null) {
            // Prefers "id", else "caredId"; if both are missing, idAide keeps the value from an
            // earlier instance.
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

            // Uses "first last", or "caredLabel" if a name is missing.
            try {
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


        actionBar.setTitle(getString(R.string.notifications));

        mButtonLayout = findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slide transition is applied right after startActivity, as
                // overridePendingTransition requires.
                Intent intent = new Intent(mContext, NewNotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });


        mViewPager = findViewById(R.id.pagerProfile);

        mNotifPagerAdapter = new NotifPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mNotifPagerAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        // The strip stays hidden but is still configured and linked below, because
        // updateSlidingTabs reads its tab views.
        mSlidingTabLayout.setVisibility(View.GONE);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab_view, R.id.textView, R.id.imageView);
        // Spread the tabs evenly across the layout
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(mThisActivity, android.R.color.white);
            }

        });
        mSlidingTabLayout.setViewPager(mViewPager);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On page 0 the button slides down in proportion to the swipe: translation =
                // buttonHeight * offsetPixels / screenWidth. For example, a 150 px button with a
                // 540 px swipe on a 1080 px screen moves 75 px. On any other page the button is
                // hidden.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int buttonHeight = mButtonLayout.getHeight();
                if (position == 0) {
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mButtonLayout.setTranslationY((float) buttonHeight * positionOffsetPixels / width);
                } else {
                    mButtonLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateSlidingTabs(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });
        // Applies the selected-tab styling for the page shown at start.
        updateSlidingTabs(0);
    }


    /**
     * Dims every tab to 0.2 alpha and the selected one to 0.4. The tab right after the selected
     * one shows its left shadow and the tab right before shows its right shadow; for position 1,
     * tab 2 gets the left shadow and tab 0 the right one. With the single page, tab 0 gets 0.4 and
     * no shadow. The tab views are read as children of the strip's first child, which must be a
     * LinearLayout.
     */
    private void updateSlidingTabs(int position) {
        for (int i = 0; i < mNotifPagerAdapter.getCount(); i++) {
            ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.content).setAlpha((float) (i == position ? 0.4 : 0.2));
            ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.leftShadowView).setVisibility(i == position + 1 ? View.VISIBLE : View.GONE);
            ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.rightShadowView).setVisibility(i == position - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSavedInstanceState = null;

    }


    public static class NotifPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Sized through getCount during field initialization; since getCount returns a constant 1,
         * the array has one slot.
         */
        private Fragment[] fragments = new Fragment[getCount()];


        public NotifPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position's fragment is created once and then reused: position 0 is the
            // caregiver list, and any other position is an empty Fragment.
            if (fragments[position] == null) {
                if (position != 0) {
                    fragments[position] = new Fragment();
                } else {
                    fragments[position] = new FollowUpCaregiverListFragment();
                }
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and icons read the static mContext, so onCreate must have run first; unknown
            // positions give an empty title and the people icon.
            switch (position) {
                case 0:
                    return mContext.getResources().getString(R.string.caregivers);
                case 1:
                    return mContext.getResources().getString(R.string.connectedObjects);

                default:
                    return "";

            }

        }

        public Drawable getPageIcon(int position) {
            switch (position) {
                case 0:
                    return ContextCompat.getDrawable(mContext, R.drawable.people);
                case 1:
                    return ContextCompat.getDrawable(mContext, R.drawable.luna);
                default:
                    return ContextCompat.getDrawable(mContext, R.drawable.people);

            }
        }


    }
}

/*
 * Shows one cared person's follow-up screen. onCreate first reads the profile picked on
 * CaredDashboardActivity into the static idAide and labelAide, which the list fragments read when
 * they request notifications. It then builds a pager whose adapter creates each fragment once and
 * caches it. It also sets up a hidden tab strip and a bottom button that opens
 * NewNotificationActivity. A page listener slides that button down while the first page is
 * dragged. The listener also restyles the tabs through updateSlidingTabs whenever a page is
 * selected.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fr.quamedex.patv_mobile.Custom_Views.SlidingTabLayout;
import fr.quamedex.patv_mobile.activities.CaredDashboardActivity;
import fr.quamedex.patv_mobile.activities.NewNotificationActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one cared person, picked in CaredDashboardActivity, with a pager of notification lists.
 * Most state is static, so the fragments and the adapter can read it without holding this
 * instance.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Replaced with a new adapter on every onCreate; other classes reach the current one through
     * this static.
     */
    public static NotifPagerAdapter mNotifPagerAdapter;
    public static Context mContext;
    /**
     * Holds onCreate's bundle until the first onResume sets it back to null, so it is non-null
     * only while a restored screen is still starting up.
     */
    public static Bundle mSavedInstanceState;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    /**
     * Static so the page listener and click listener can reach the button without a reference to
     * this instance.
     */
    private static RelativeLayout mButtonLayout;
    public static JSONObject mAide;
    public static String idAide;
    public static String labelAide;

    /**
     * Replaced by an empty list only on a fresh start; on a restore it keeps the list from before.
     */
    public static ArrayList<JSONObject> notificationsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so the value is already set while the base class runs.
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies an action bar, since getSupportActionBar returns null when
        // there is none.
        actionBar.setElevation(0);

        mContext = ProfileActivity.this;

        // A restored screen keeps its earlier list here.
        if (mSavedInstanceState == null) {
            notificationsService = new ArrayList<>();
        }

        // The id and label come from the profile chosen on CaredDashboardActivity. If no profile is
        // set there, both keep whatever they last held.
        mAide = CaredDashboardActivity.mAide;
        if (mAide != null) {
            try {
                // "id" is tried first and "caredId" is the fallback; if both are missing, idAide
                // keeps its previous value.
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
                // If either name key is missing, the whole label falls back to "caredLabel"; for
                // example first_name "Ana" and last_name "Roy" give "Ana Roy".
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

        actionBar.setTitle(getString(R.string.followUp));

        mButtonLayout = findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(mContext, NewNotificationActivity.class);
                startActivity(myIntent);
                // The transition override comes right after startActivity so it applies to that
                // launch.
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = findViewById(R.id.pagerProfile);
        mNotifPagerAdapter = new NotifPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mNotifPagerAdapter);

        // Give the SlidingTabLayout the ViewPager
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        // The strip is hidden, but it is still fully configured because updateSlidingTabs reads
        // the tab views it holds.
        mSlidingTabLayout.setVisibility(View.GONE);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab_view, R.id.textView, R.id.imageView);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(mThisActivity, android.R.color.white);
            }
        });
        // updateSlidingTabs(0) at the end of onCreate walks the tab views under the strip's first
        // child, so it runs after this binding.
        mSlidingTabLayout.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = mButtonLayout.getHeight();
                if (position == 0) {
                    mButtonLayout.setVisibility(View.VISIBLE);
                    // Moves the button down in proportion to how far the page is dragged. For
                    // example, a 120 px button, a 1080 px wide screen and a 540 px offset give
                    // 120*540/1080 = 60 px. The float cast applies to height, so the division is
                    // done in floating point. Any other position hides the button.
                    mButtonLayout.setTranslationY((float) height*positionOffsetPixels/width);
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

        updateSlidingTabs(0);
    }

    /**
     * Dims every tab to alpha 0.2 and sets the selected one to 0.4. It also shows a left shadow on
     * the tab just after pos and a right shadow on the tab just before it. For example, with pos
     * 1, tab 2 gets the left shadow and tab 0 the right shadow. With one page, tab 0 gets 0.4 and
     * no shadows.
     */
    private void updateSlidingTabs(int pos) {
        for (int i = 0; i < mNotifPagerAdapter.getCount(); i++) {
            LinearLayout contentView = ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.content);
            contentView.setAlpha(i == pos ? (float) 0.4 : (float) 0.2);

            ImageView leftShadowView = ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.leftShadowView);
            ImageView rightShadowView = ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i).findViewById(R.id.rightShadowView);
            leftShadowView.setVisibility(i == pos + 1 ? View.VISIBLE : View.GONE);
            rightShadowView.setVisibility(i == pos - 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void onListServiceFragmentInteraction(JSONObject item) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From now on the static reads as null, so it reflects a restore only until the screen
        // first resumes.
        mSavedInstanceState = null;
    }

    /**
     * Creates each page's fragment on first request and caches it by position, so later calls
     * return the same instance.
     */
    public static class NotifPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The size comes from the overridden getCount during field setup; this works because
         * getCount returns a constant, and it keeps the array in step with the page count.
         */
        private Fragment[] fragments = new Fragment[getCount()];

        public NotifPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                // Position 1 maps to the sensor list and anything else to a blank Fragment. Only
                // positions below getCount are requested, and the array has exactly that many
                // slots.
                switch (position) {
                    case 0:
                        fragments[position] = new ProfileListAidantFragment();
                        break;
                    case 1:
                        fragments[position] = new ProfileListCapteursFragment();
                        break;
                    default:
                        fragments[position] = new Fragment();
                        break;
                }
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            // A single page, so only the caregiver list is ever built. Raising this also enlarges
            // the cache array.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads resources through the static mContext, so onCreate must have run first.
            String title = "";
            switch (position) {
                case 0:
                    title = mContext.getResources().getString(R.string.caregivers);
                    break;
                case 1:
                    title = mContext.getResources().getString(R.string.connectedObjects);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }

        public Drawable getPageIcon(int position) {
            Drawable image = null;
            switch (position) {
                case 0:
                    image = ContextCompat.getDrawable(mContext, R.drawable.people);
                    break;
                case 1:
                    image = ContextCompat.getDrawable(mContext, R.drawable.luna);
                    break;
                default:
                    // Unknown positions fall back to the people icon, while getPageTitle returns
                    // an empty title for them.
                    image = ContextCompat.getDrawable(mContext, R.drawable.people);
            }
            return image;
        }
    }
}

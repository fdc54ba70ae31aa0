/*
 * Hosts two pages in a ViewPager with a custom tab strip above it, and restyles the tabs whenever
 * the selected page changes. The static pager adapter has no context of its own, so it reads
 * titles and icons through the static mContext, which onCreate sets to the running activity. The
 * list page reports a picked entry through onListFragmentInteraction, which serializes it into the
 * intent that opens the dashboard.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.quamedex.patv_mobile.Custom_Views.SlidingTabLayout;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.AccountFragment;
import fr.quamedex.patv_mobile.fragments.ListFragment;

import org.json.JSONObject;

/**
 * Home screen of the signed-in caregiver: the cared persons list and the account, as two tabbed
 * pages. A person picked in the list opens their dashboard.
 */
public class MainActivity extends BaseActivity implements ListFragment.ListFragmentListener {

    /**
     * Set in onCreate and read by MainPagerAdapter's title and icon methods, which would throw on
     * null if called before any MainActivity was created.
     */
    public static Context mContext;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private MainPagerAdapter mMainPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        mViewPager = findViewById(R.id.pagerMain);
        mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMainPagerAdapter);

        // Given the ViewPager only after the ViewPager has its adapter.
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab_view, R.id.textView, R.id.imageView);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Returns the same color for every position, so the indicator stays white
                // whichever tab is selected.
                return ContextCompat.getColor(mThisActivity, android.R.color.white);
            }
        });
        mSlidingTabLayout.setViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSlidingTabs(position);
            }
        });
        // Styles the starting page, since onPageSelected is not called for the page shown first.
        updateSlidingTabs(mViewPager.getCurrentItem());
    }

    /**
     * Same tab styling as FollowUpActivity: the selected tab's content is less transparent, and
     * its neighbours show the shadow on the side facing it.
     */
    private void updateSlidingTabs(int position) {
        for (int i = 0; i < mMainPagerAdapter.getCount(); i++) {
            // Casts the strip's first child to LinearLayout and takes its i-th child as the tab
            // for page i.
            View tab = ((LinearLayout) mSlidingTabLayout.getChildAt(0)).getChildAt(i);
            // Example with two pages and position 0: tab 0 gets alpha 0.4, and tab 1 gets 0.2 and
            // its left shadow (1 == 0 + 1), while tab 0's right shadow stays gone (0 != -1).
            tab.findViewById(R.id.content).setAlpha((float) (i == position ? 0.4 : 0.2));
            tab.findViewById(R.id.leftShadowView).setVisibility(i == position + 1 ? View.VISIBLE : View.GONE);
            tab.findViewById(R.id.rightShadowView).setVisibility(i == position - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onListFragmentInteraction(JSONObject item) {
        Intent intent = new Intent(mThisActivity, CaredDashboardActivity.class);
        // The whole list entry travels as a string extra under the key "json".
        intent.putExtra("json", item.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Page 0 is the cared persons list, page 1 the account.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter asks for a fragment only when it has none for that position, and
         * each call here builds a new one.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ListFragment();
            }
            return new AccountFragment();
        }

        @Override
        public int getCount() {
            // Any position other than 0 falls to the account page in all three lookups, so this
            // count keeps positions to 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return mContext.getResources().getString(R.string.caredPersons);
            }
            return mContext.getResources().getString(R.string.myAccount);
        }

        public Drawable getPageIcon(int position) {
            if (position == 0) {
                return ContextCompat.getDrawable(mContext, R.drawable.people);
            }
            return ContextCompat.getDrawable(mContext, R.drawable.avatar_default);
        }
    }
}

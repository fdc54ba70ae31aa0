package fr.quamedex.patv_mobile.Custom_Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;

/**
 * A strip of tabs over a ViewPager. Its first and only child is a LinearLayout holding one custom
 * tab view per page, in page order. The tab of the current page is selected and underlined with
 * the colorizer's colour; the underline follows the swipe, and tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewImageViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width, so evenly distributed tabs share the whole screen.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.colorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * true gives every tab the same width. It applies to the tabs built by the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Each tab is inflated from layoutResId; its title goes in textViewId and the adapter's page
     * icon, when it has a getPageIcon(int) method, in imageViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId, int imageViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewImageViewId = imageViewId;
    }

    /**
     * Builds one tab per page of the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new PageListener());
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        Method getPageIcon = null;
        try {
            getPageIcon = adapter.getClass().getMethod("getPageIcon", int.class);
        } catch (NoSuchMethodException e) {
            // Tabs show their title only.
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            TextView titleView = tabView.findViewById(mTabViewTextViewId);
            ImageView iconView = tabView.findViewById(mTabViewImageViewId);

            titleView.setText(adapter.getPageTitle(i));
            Drawable icon = null;
            if (getPageIcon != null) {
                try {
                    icon = (Drawable) getPageIcon.invoke(adapter, i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
                }
            });
            mTabStrip.addView(tabView);
            tabView.setSelected(i == mViewPager.getCurrentItem());
        }
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so that the tab at tabIndex, moved on by positionOffset pixels, is at the left edge
     * (the first tab keeps the strip at its start).
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or a programmatic change gives no scroll callbacks, so the strip is moved here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /**
     * The row of tabs; it draws the underline of the selected tab in that tab's colour, slid
     * towards the next tab by the swipe offset.
     */
    private static class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        private final int indicatorThickness;
        private final Paint indicatorPaint = new Paint();
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selectedTitle = getChildAt(selectedPosition);
            if (selectedTitle == null || colorizer == null) {
                return;
            }
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);

            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}

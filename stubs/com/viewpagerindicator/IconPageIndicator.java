// Small working replacement of ViewPagerIndicator's IconPageIndicator for androidx ViewPager: a horizontal row of one
// icon per page (from the pager's IconPagerAdapter); the current page's icon is selected, and a tap on an icon
// turns to its page.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mIcons;
    private ViewPager mViewPager;
    private int mSelectedIndex;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mIcons = new LinearLayout(context);
        addView(mIcons, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Rebuilds the icons from the pager's adapter. */
    public void notifyDataSetChanged() {
        mIcons.removeAllViews();
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            // Built without the vpiIconPageIndicatorStyle theme attribute the library applies, so
            // themed icon styling has no effect here.
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            // Tapping an icon turns the page here; the library's icons take no clicks.
            icon.setOnClickListener(v -> setCurrentItem(page));
            mIcons.addView(icon);
        }
        mSelectedIndex = Math.min(mSelectedIndex, Math.max(0, adapter.getCount() - 1));
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        select(item);
    }

    private void select(int item) {
        mSelectedIndex = item;
        for (int i = 0; i < mIcons.getChildCount(); i++) {
            mIcons.getChildAt(i).setSelected(i == item);
        }
        if (item < mIcons.getChildCount()) {
            smoothScrollTo(mIcons.getChildAt(item).getLeft() - (getWidth() - mIcons.getChildAt(item).getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

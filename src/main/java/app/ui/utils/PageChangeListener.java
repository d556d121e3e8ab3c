package app.ui.utils;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager page listener with empty methods, so a caller overrides only onPageSelected.
 */
public abstract class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

/*
 * Keeps the home pager's circular scrolling and the screen title in step with the selected
 * address. onPageSelected records the position, updates the title and, one message later,
 * refreshes that page's fragment. onPageScrollStateChanged waits for the scroll to go idle before
 * jumping from a copy page to its real twin without animation, which fires onPageSelected again
 * for the real page.
 */
package com.brisatix.weather.forecast.daily.weather.customview;

import android.support.v4.view.ViewPager;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.adapters.WeatherPagerAdapter;
import com.brisatix.weather.forecast.daily.custom.CustomViewPager;
import com.brisatix.weather.forecast.daily.models.Location.Address;

import java.util.ArrayList;

/**
 * Listener of the home pager. With n > 1 addresses, pages 0 and n + 1 are copies of the last and
 * the first address; once a swipe onto a copy settles, the pager jumps to the real page. A
 * selected real page shows its address and becomes the title.
 */
public class CustomPageChangeListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager viewPager;
    private final WeatherPagerAdapter pagerAdapter;
    private final ArrayList<Address> addresses;
    private int currentPosition;

    public CustomPageChangeListener(CustomViewPager viewPager, WeatherPagerAdapter pagerAdapter,
                                    ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
        // Seeded from the pager so a settle before any selection still checks the right page.
        this.currentPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        currentPosition = position;
        // Copies are skipped, since the jump to the real page selects it again; an empty list has
        // no address to show.
        if (isCopy(position) || addresses.isEmpty()) {
            return;
        }
        MainActivity.getInstance().setTitleText(
                addresses.get(pagerAdapter.getAddressIndex(position)).getFormatted_address());
        // Posted, so the page's fragment exists by the time it is asked to show its address and
        // fill its ad blocks.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // A later swipe may have moved the pager before this runs; the check then skips
                // the stale refresh.
                if (viewPager.getCurrentItem() == position) {
                    pagerAdapter.refreshFragment(position);
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && isCopy(currentPosition)) {
            int n = addresses.size();
            // With n = 3 the pages are 0 to 4: settling on 0 jumps to 3, the last address, and
            // settling on 4 jumps to 1, the first; false means no animation.
            viewPager.setCurrentItem(currentPosition == 0 ? n : 1, false);
        }
    }

    private boolean isCopy(int position) {
        int n = addresses.size();
        // With one address there are no copies, so no page counts as one.
        return n > 1 && (position == 0 || position == n + 1);
    }
}

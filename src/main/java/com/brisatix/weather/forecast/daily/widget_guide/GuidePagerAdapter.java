/*
 * Gives a ViewPager one page per WidgetGuideStep and builds a new PagerWidgetGuideItem each time a
 * position needs a fragment.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Held by reference, so changes to the caller's list change getCount().
     */
    List<WidgetGuideStep> items;

    public GuidePagerAdapter(FragmentManager fm, List<WidgetGuideStep> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // The framework calls this only for positions that have no live or saved fragment.
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }


    @Override
    public int getCount() {
        return items.size();
    }
}

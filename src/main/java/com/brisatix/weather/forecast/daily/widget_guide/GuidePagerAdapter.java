package com.brisatix.weather.forecast.daily.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

public class GuidePagerAdapter extends s {
    /**
     * This is the same list object as the fragment's guideSteps, so changes to it change the page
     * count.
     */
    List<WidgetGuideStep> items;

    public GuidePagerAdapter(n fm, List<WidgetGuideStep> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public i a(int position) {
        // Each call builds a new page fragment from the step at that index.
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }


    @Override
    public int b() {
        return items.size();
    }
}

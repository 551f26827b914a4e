/*
 * Holds a title resource id, an image resource id and a description string; the constructor takes
 * them in title, description, image order.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

public class GuideHint {
    public int titleResId;
    public int imageResId;
    public String description;

    public GuideHint(int titleResId, String description, int imageResId) {
        this.titleResId = titleResId;
        this.imageResId = imageResId;
        this.description = description;
    }
}

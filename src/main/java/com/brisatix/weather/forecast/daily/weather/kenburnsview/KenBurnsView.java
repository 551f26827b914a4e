/*
 * An ImageView subclass that adds nothing; both constructors only pass their arguments on, so it
 * behaves exactly like ImageView.
 */
package com.brisatix.weather.forecast.daily.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lock screen's background image, shown plainly.
 */
public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

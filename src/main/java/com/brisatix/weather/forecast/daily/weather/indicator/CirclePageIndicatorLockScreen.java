/*
 * Adds colour setters to CirclePageIndicator: each changes the inherited outline or fill paint and
 * redraws, so every unselected dot, or the selected one, takes the new colour at once.
 */
package com.brisatix.weather.forecast.daily.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CirclePageIndicator whose dot colours can be set.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }
}

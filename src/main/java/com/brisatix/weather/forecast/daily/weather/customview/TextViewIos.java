/*
 * A TextView subclass that adds no behaviour; its two constructors only pass their arguments on,
 * so it works in code and in layouts.
 */
package com.brisatix.weather.forecast.daily.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

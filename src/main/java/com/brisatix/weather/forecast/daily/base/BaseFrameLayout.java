/*
 * Frame layout base that keeps its context when that context is a BaseActivity and calls the
 * activity's onInit during construction. With any other context, getBaseActivity returns null.
 * Subclasses supply setupViews, which this class never calls.
 */
package com.brisatix.weather.forecast.daily.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseLayoutView {
    private BaseActivity activity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onInit();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void setupViews();
}

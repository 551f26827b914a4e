/*
 * Extends ViewPager so that paging can be switched off, and so that failures inside the pager are
 * caught instead of thrown. setPagingEnabled sets a flag that both touch handlers read. The pager
 * neither intercepts nor consumes a touch when that flag is false, when it has no children, or
 * when its adapter reports zero pages. Both setCurrentItem overloads log any exception through
 * DebugLog instead of passing it on.
 */
package com.brisatix.weather.forecast.daily.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * Defaults to true, so a new pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled=true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setPagingEnabled(boolean enabled){
        pagingEnabled=enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (this.pagingEnabled) {
            try {
                // No child views, or an adapter whose getCount() returns 0, means the touch is not
                // consumed. Any exception from the pager also just refuses the touch.
                if (getChildCount() == 0 || getAdapter()!=null && getAdapter().getCount() == 0)
                    return false;
                return super.onTouchEvent(ev);
            }catch (Exception e){
                return false;
            }

        }

        return false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views keep the gesture instead of the pager taking it over.
        if (this.pagingEnabled) {
            try {
                if (getChildCount() == 0 || getAdapter()!=null && getAdapter().getCount() == 0)
                    return false;
                return super.onInterceptTouchEvent(ev);
            }catch (Exception e){
                return false;
            }
        }

        return false;
    }

}

/*
 * Draws one dot per page of an attached ViewPager and relays page callbacks to an optional
 * listener. setViewPager registers the indicator with the pager and reads its current item;
 * onPageSelected stores the new position and redraws. For a WeatherPagerAdapter the dot count and
 * current dot come from its address count and address index, so the wrap-around copy pages map
 * onto real dots. onMeasure and onDraw use the same spacing of 3r per dot.
 */
package com.brisatix.weather.forecast.daily.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.brisatix.weather.forecast.daily.adapters.WeatherPagerAdapter;

/**
 * Row of dots under a ViewPager: one per page, the current one filled, the others outlined. Page
 * changes are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Protected so the lock-screen subclass can recolour the dots.
     */
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 3 dp by default.
     */
    private float radius;
    private ViewPager viewPager;
    /**
     * The only target page events are passed on to; when null they stop here.
     */
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detaching from the old pager stops it from still driving this indicator.
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // A null pager throws here.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The dot count may change, so the size is measured again.
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            // With no pager or adapter there are no dots, and only padding is measured.
            return 0;
        }
        // The home pager's two wrap-around copies get no dot of their own.
        if (viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            return ((WeatherPagerAdapter) viewPager.getAdapter()).getAddressCount();
        }
        return viewPager.getAdapter().getCount();
    }

    private int getCurrentDot() {
        if (viewPager != null && viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            return ((WeatherPagerAdapter) viewPager.getAdapter()).getAddressIndex(currentPage);
        }
        return currentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For 3 dots with r = 6 px and no padding: 3 × 12 + 2 × 6 + 2 = 50 px wide.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        // resolveSize lets the parent's exact or at-most limit win over the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The dots are centred, each 2r wide with r between them.
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // With width 50, r = 6 and 3 dots, rowWidth is 48, so the centres fall at 7, 25 and 43.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Only the dot equal to getCurrentDot is filled; the others get the outline paint.
            canvas.drawCircle(x, y, radius, i == getCurrentDot() ? fillPaint : strokePaint);
            x += 3 * radius;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the raw pager position; for the home pager it is mapped through getAddressIndex
        // when drawn.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}

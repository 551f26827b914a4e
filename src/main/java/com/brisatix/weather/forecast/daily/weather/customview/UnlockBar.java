/*
 * Draws and drives a slide-to-unlock control. Touch events set the thumb offset, each move
 * redraws, and onDraw paints the rounded track, the centred label and the thumb at that offset.
 * The thumb's diameter equals the view height, so its travel is the width minus the height. On
 * release the drag distance is compared with 70 percent of that travel, and either way the thumb
 * snaps back through reset.
 */
package com.brisatix.weather.forecast.daily.weather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.forecast.brisatix.R;

/**
 * Slide-to-unlock bar: a track with a round thumb. Dragging the thumb across most of the track
 * calls the unlock listener; letting go earlier puts the thumb back.
 */
public class UnlockBar extends View {

    public interface UnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private UnlockListener unlockListener;
    /**
     * X of the last ACTION_DOWN; drag distances are measured from it, not from the thumb.
     */
    private float downX;
    /**
     * Thumb shift in pixels, kept between 0 and getMaxOffset while dragging.
     */
    private float offset;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.argb(90, 255, 255, 255));
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnUnlockListener(UnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    /**
     * Puts the thumb back at the start.
     */
    public void reset() {
        offset = 0;
        invalidate();
    }

    private float getMaxOffset() {
        // Zero when the view is at least as tall as it is wide, so the thumb cannot move.
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Returning true claims the gesture, so the MOVE and UP events come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left clamps to 0; with width 300 and height 60 the thumb stops at 240.
                offset = Math.max(0, Math.min(event.getX() - downX, getMaxOffset()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                float dragged = event.getX() - downX;
                // With width 300 and height 60 the travel is 240, so a release at least 168 px
                // right of the touch-down unlocks; dragged > 0 keeps a bare tap from unlocking
                // when the travel is zero.
                if (dragged > 0 && dragged >= getMaxOffset() * 0.7f && unlockListener != null) {
                    unlockListener.onUnlock();
                }
                // Runs after onUnlock too, so the thumb always returns to the start.
                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // Subtracting the mean of descent and ascent centres the label vertically on the track's
        // middle line.
        canvas.drawText(getContext().getString(R.string.lbl_slide_to_unlock), getWidth() / 2f,
                radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        // The centre starts at radius so the thumb sits flush with the left end, and at the
        // largest offset it touches the right end.
        canvas.drawCircle(radius + offset, radius, radius, thumbPaint);
    }
}

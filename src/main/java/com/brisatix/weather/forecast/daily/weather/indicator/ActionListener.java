/*
 * Declares the three requests a lock-screen page sends upward: closing the lock screen, and
 * stopping two parents from taking a touch drag.
 */
package com.brisatix.weather.forecast.daily.weather.indicator;

/**
 * Actions the lock-screen pages ask of the lock-screen service.
 */
public interface ActionListener {
    void closeLockScreen();

    /**
     * A touch on the unlock bar: the swipe layout must not take the drag.
     */
    void disallowSwipeIntercept();

    /**
     * A touch on the hour list: the pager must not take the horizontal scroll.
     */
    void disallowPagerIntercept();
}

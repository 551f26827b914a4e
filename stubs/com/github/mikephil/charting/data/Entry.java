// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.Entry), which no registry serves.
// One chart point.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    /** The stand-in keeps no extra data with a point. */
    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.utils.ViewPortHandler), which no
// registry serves. A renderer, not rebuilt: the stand-in chart keeps no viewport state; it only
// hands this object to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

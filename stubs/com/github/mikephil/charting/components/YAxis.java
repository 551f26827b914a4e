// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.YAxis), which no registry
// serves. A renderer, not rebuilt: see AxisBase.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

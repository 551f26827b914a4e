// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.XAxis), which no registry
// serves. A renderer, not rebuilt: see AxisBase.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Legend), which no registry
// serves. A renderer, not rebuilt: the stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Description), which no registry
// serves. A renderer, not rebuilt: the stand-in chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.ComponentBase), which no
// registry serves. A renderer, not rebuilt: the stand-in chart draws no axes, legend or
// description, so turning a component on or off changes nothing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}

// Stand-in for MPAndroidChart's YAxis.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    public boolean enabled = true;
    /**
     * Only the y axes take limit lines here, whereas in MPAndroidChart the x axis takes them too.
     */
    public final List<LimitLine> limitLines = new ArrayList<>();
    /** Null while the bound follows the data. */
    public Float minimum, maximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }
}

// Stand-in for MPAndroidChart's YAxis, under the names the code calls (d.j; a_2 = AxisDependency,
// a(boolean) = setEnabled, a(g) = addLimitLine, b = setAxisMinimum, d = setAxisMaximum).
package com.github.mikephil.charting.d;

import java.util.ArrayList;
import java.util.List;

public class j extends com.github.mikephil.charting.d.a_2 {

    public enum a_2 { LEFT, RIGHT }

    public boolean enabled = true;
    public final List<g> limitLines = new ArrayList<>();
    /** Null while the bound follows the data. */
    public Float minimum, maximum;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(g limitLine) {
        limitLines.add(limitLine);
    }

    public void b(float min) {
        minimum = min;
    }

    public void d(float max) {
        maximum = max;
    }
}

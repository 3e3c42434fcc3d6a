// Stand-in for MPAndroidChart's Legend, under the names the code calls (d.e; e_2 = LegendPosition,
// a(boolean) = setEnabled, a(e_2) = setPosition, a(float) = setTextSize in dp).
package com.github.mikephil.charting.d;

public class e {

    public enum e_2 { BELOW_CHART_LEFT, ABOVE_CHART_CENTER }

    public boolean enabled = true;
    public e_2 position = e_2.BELOW_CHART_LEFT;
    public float textSize = 10f;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(e_2 position) {
        this.position = position;
    }

    public void a(float textSize) {
        this.textSize = textSize;
    }
}

// Stand-in for MPAndroidChart's Legend; the text size is in dp.
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * Only two of MPAndroidChart's legend positions exist here.
     */
    public enum LegendPosition { BELOW_CHART_LEFT, ABOVE_CHART_CENTER }

    public boolean enabled = true;
    public LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    public float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}

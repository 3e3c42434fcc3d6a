// Stand-in for MPAndroidChart's LimitLine; the line width is in dp.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine {

    /** The label sits at the right, above the line: the one position drawn. */
    public enum LimitLabelPosition { RIGHT_TOP }

    public final float limit;
    public float lineWidth = 2f;
    public int lineColor = Color.rgb(237, 91, 91);
    public DashPathEffect dash;
    public boolean enabled = true;
    public String label = "";

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(12f, width));
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelPosition(LimitLabelPosition position) {
    }
}

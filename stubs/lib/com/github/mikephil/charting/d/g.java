// Stand-in for MPAndroidChart's LimitLine, under the names the code calls (d.g; a(float) =
// setLineWidth in dp, a(int) = setLineColor, a(float, float, float) = enableDashedLine,
// a(boolean) = setEnabled, a(String) = setLabel, a(a_2) = setLabelPosition).
package com.github.mikephil.charting.d;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class g {

    /** The label sits at the right, above the line: the one position drawn. */
    public enum a_2 { RIGHT_TOP }

    public final float limit;
    public float lineWidth = 2f;
    public int lineColor = Color.rgb(237, 91, 91);
    public DashPathEffect dash;
    public boolean enabled = true;
    public String label = "";

    public g(float limit) {
        this.limit = limit;
    }

    public void a(float width) {
        lineWidth = Math.max(0.2f, Math.min(12f, width));
    }

    public void a(int color) {
        lineColor = color;
    }

    public void a(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(String label) {
        this.label = label;
    }

    public void a(a_2 position) {
    }
}

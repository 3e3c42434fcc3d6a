// Stand-in for MPAndroidChart's LineDataSet, under the names the code calls (data.i; a(boolean) =
// setDrawCircles, a(a_2) = setAxisDependency, f = setColor, b = setCircleColor).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class i implements com.github.mikephil.charting.g.b.e {

    public final List<Entry> entries;
    public final String label;
    public boolean drawCircles = true;
    public com.github.mikephil.charting.d.j.a_2 dependency = com.github.mikephil.charting.d.j.a_2.LEFT;
    public int color = Color.rgb(140, 234, 255);
    public int circleColor = Color.rgb(140, 234, 255);

    public i(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void a(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void a(com.github.mikephil.charting.d.j.a_2 dependency) {
        this.dependency = dependency;
    }

    public void f(int color) {
        this.color = color;
    }

    public void b(int color) {
        circleColor = color;
    }
}

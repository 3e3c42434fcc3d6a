// Stand-in for MPAndroidChart's XAxis, under the names the code calls (d.i; a_2 = XAxisPosition,
// a(a_2) = setPosition, a(int, boolean) = setLabelCount).
package com.github.mikephil.charting.d;

public class i extends com.github.mikephil.charting.d.a_2 {

    public enum a_2 { TOP, BOTTOM }

    public a_2 position = a_2.TOP;

    public void a(a_2 position) {
        this.position = position;
    }

    /**
     * Exactly count labels are drawn, evenly spaced; force changes nothing here.
     */
    public void a(int count, boolean force) {
        labelCount = count;
    }
}

// Stand-in for MPAndroidChart's IAxisValueFormatter, under the names the code calls (e.d; a = getFormattedValue).
package com.github.mikephil.charting.e;

public interface d {
    String a(float value, com.github.mikephil.charting.d.a_2 axis);
}

// Stand-in for MPAndroidChart's OnChartValueSelectedListener, under the names the code calls
// (h.d; a() = onNothingSelected, a(Entry, c) = onValueSelected).
package com.github.mikephil.charting.h;

import com.github.mikephil.charting.data.Entry;

public interface d {
    void a(Entry e, com.github.mikephil.charting.f.c highlight);
    void a();
}

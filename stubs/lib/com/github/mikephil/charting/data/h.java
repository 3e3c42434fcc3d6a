// Stand-in for MPAndroidChart's LineData, under the name the code calls (data.h).
package com.github.mikephil.charting.data;

import java.util.List;

public class h {

    public final List<com.github.mikephil.charting.g.b.e> dataSets;

    public h(List<com.github.mikephil.charting.g.b.e> dataSets) {
        this.dataSets = dataSets;
    }
}

// Stand-in for MPAndroidChart's ILineDataSet, under the name the code calls (g.b.e).
package com.github.mikephil.charting.g.b;

public interface e {
}

// Stand-in for MPAndroidChart's Highlight under the shrunk name the listener uses (f.c).
package com.github.mikephil.charting.f;

public class c {
}

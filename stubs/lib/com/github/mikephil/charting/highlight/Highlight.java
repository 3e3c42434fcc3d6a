// Stand-in for MPAndroidChart's Highlight under its real name (MarkerView.refreshContent).
package com.github.mikephil.charting.highlight;

public class Highlight {
}

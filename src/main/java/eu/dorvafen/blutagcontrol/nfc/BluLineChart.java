/*
 * Subclasses the MPAndroidChart line chart, adding only the two-argument constructor that XML
 * layout inflation calls.
 */
package eu.dorvafen.blutagcontrol.nfc;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

public class BluLineChart extends LineChart {
    public BluLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

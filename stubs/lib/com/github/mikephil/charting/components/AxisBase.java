// Stand-in for MPAndroidChart's AxisBase.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    public IAxisValueFormatter formatter;
    public int labelCount = 6;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * The label of a value: through the value formatter, else with one decimal.
     */
    public String label(float value) {
        return formatter != null ? formatter.getFormattedValue(value, this) : String.format("%.1f", value);
    }
}

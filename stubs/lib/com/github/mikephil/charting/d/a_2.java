// Stand-in for MPAndroidChart's AxisBase, under the name the code calls (d.a_2; a = setValueFormatter).
package com.github.mikephil.charting.d;

public abstract class a_2 {

    public com.github.mikephil.charting.e.d formatter;
    public int labelCount = 6;

    public void a(com.github.mikephil.charting.e.d formatter) {
        this.formatter = formatter;
    }

    /**
     * The label of a value: through the value formatter, else with one decimal.
     */
    public String label(float value) {
        return formatter != null ? formatter.a(value, this) : String.format("%.1f", value);
    }
}

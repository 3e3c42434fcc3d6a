// Stand-in for MPAndroidChart's XAxis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /**
     * Exactly count labels are drawn, evenly spaced; force changes nothing here.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }
}

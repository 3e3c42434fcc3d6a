// Stand-in for MPAndroidChart's Description.
package com.github.mikephil.charting.components;

public class Description {

    public String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }
}

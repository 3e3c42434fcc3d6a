// Stand-in for MPAndroidChart's Description, under the names the code calls (d.c; a = setText).
package com.github.mikephil.charting.d;

public class c {

    public String text = "Description Label";

    public void a(String text) {
        this.text = text;
    }
}

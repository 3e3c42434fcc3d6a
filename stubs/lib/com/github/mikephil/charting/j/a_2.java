// Stand-in for MPAndroidChart's ColorTemplate, under the name the code calls (j.a_2; e = a colour set).
package com.github.mikephil.charting.j;

import android.graphics.Color;

public class a_2 {

    public static final int[] e = {
            Color.rgb(46, 204, 113), Color.rgb(241, 196, 15), Color.rgb(231, 76, 60), Color.rgb(52, 152, 219)};
}

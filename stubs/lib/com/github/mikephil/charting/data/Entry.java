// Stand-in for MPAndroidChart's Entry.
package com.github.mikephil.charting.data;

public class Entry {

    /**
     * These are set once in this stub, unlike MPAndroidChart's Entry, where setX and setY can
     * change x and y later.
     */
    public final float x;
    public final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getY() {
        return y;
    }
}

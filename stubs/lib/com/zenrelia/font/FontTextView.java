package com.zenrelia.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// Stand-in for a font library's FontTextView: a TextView in the font its flFont attribute names.
public class FontTextView extends TextView {
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.apply(this, attrs);
    }
}

package com.zenrelia.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// Stand-in for a font library's FontEditText: an EditText in the font its flFont attribute names.
public class FontEditText extends EditText {
    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.apply(this, attrs);
    }
}

package com.zenrelia.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Stand-in for a font library's FontApplier: sets one font asset on every text view of a tree,
// keeping each view's style.
public class FontApplier {
    private final Typeface typeface;

    public FontApplier(AssetManager assets, String assetPath) {
        typeface = Typeface.createFromAsset(assets, assetPath);
    }

    public void applyTo(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                text.setTypeface(typeface, text.getTypeface() != null ? text.getTypeface().getStyle() : Typeface.NORMAL);
            } else if (child instanceof ViewGroup) {
                applyTo((ViewGroup) child);
            }
        }
    }
}

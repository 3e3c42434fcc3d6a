package com.zenrelia.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrelia.font.ids.FontResources.FontStyleable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Stand-in for a font library's TypefaceManager: reads the fonts XML and gives the font views the typeface their flFont attribute names.
public class TypefaceManager {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /** Reads res/xml fonts: <fonts><font name="..." asset="fonts/..."/></fonts>. */
    public static void init(Context context, int xmlRes) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), parser.getAttributeValue(null, "asset"));
                    synchronized (fonts) {
                        fonts.put(parser.getAttributeValue(null, "name"), typeface);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        } finally {
            parser.close();
        }
    }

    /** Applies the font named by flFont, in the style android:textStyle gives. */
    static void apply(TextView view, AttributeSet attrs) {
        // An attribute set made from a whole XML resource starts before its element.
        if (attrs instanceof XmlPullParser) {
            XmlPullParser parser = (XmlPullParser) attrs;
            try {
                while (parser.getEventType() != XmlPullParser.START_TAG
                        && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        TypedArray values = view.getContext().obtainStyledAttributes(attrs, FontStyleable.Fonts);
        String name = values.getString(FontStyleable.Fonts_flFont);
        int style = values.getInt(FontStyleable.Fonts_android_textStyle, Typeface.NORMAL);
        values.recycle();
        Typeface typeface;
        synchronized (fonts) {
            typeface = fonts.get(name);
        }
        if (typeface != null) {
            view.setTypeface(typeface, style);
        }
    }
}

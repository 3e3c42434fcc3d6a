/*
 * Barcode view whose framing rectangle sits higher than the superclass places it.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

public class BluBarcodeView extends BarcodeView {
    public BluBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected Rect calculateFramingRect(Rect framingRect, Rect previewSize) {
        Rect s = super.calculateFramingRect(framingRect, previewSize);
        // Dividing by -4 moves the frame up a quarter of its height, so a 400-pixel-tall frame
        // shifts up 100 pixels.
        s.offset (0, s.height() / -4);
        return s;
    }

}

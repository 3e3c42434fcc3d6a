/*
 * Chart marker that shows the value of the highlighted entry in the TextView with id tvContent.
 * Candle entries show their high value with no decimals, and every other entry shows its y value
 * with one decimal. Thousands separators are used in both cases.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class ChartMarkerView extends MarkerView {

    private TextView contentText;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentText = findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            contentText.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            ((ChartActivity) getContext()).getChart();
            contentText.setText(Utils.formatNumber(e.getY(), 1, true));
        }
    }
}

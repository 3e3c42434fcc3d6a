// Stand-in for MPAndroidChart's LineChart: a still chart
// that draws its data sets against the left or right axis, the axis labels through their value
// formatters, the limit lines, a legend and the description or no-data text. It takes no
// gestures, so no value is ever selected.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    /**
     * Starts true, whereas MPAndroidChart leaves the grid background off by default.
     */
    private boolean drawGridBackground = true;
    private LineData data;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    /**
     * The listener is dropped, so it is never called, whereas MPAndroidChart calls it when a tap
     * selects or clears a value.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    /**
     * This setter and the drag, scale and pinch setters ignore their argument, whereas
     * MPAndroidChart applies each one to its touch handling.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), text = 10 * dp;
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, w / 2, h / 2, paint);
            return;
        }
        float[] left = range(axisLeft, YAxis.AxisDependency.LEFT), right = range(axisRight, YAxis.AxisDependency.RIGHT);
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.dataSets) {
            for (Entry entry : ((LineDataSet) set).entries) {
                xMin = Math.min(xMin, entry.x);
                xMax = Math.max(xMax, entry.x);
            }
        }
        if (xMin > xMax) xMin = xMax = 0;

        // The content area leaves room for the axis labels and the legend.
        paint.setTextSize(text);
        float legendHeight = legend.enabled ? legend.textSize * dp + 8 * dp : 0;
        boolean legendAbove = legend.position == Legend.LegendPosition.ABOVE_CHART_CENTER;
        boolean xTop = xAxis.position == XAxis.XAxisPosition.TOP;
        RectF content = new RectF(
                8 * dp + (axisLeft.enabled ? labelWidth(axisLeft, left) + 4 * dp : 0),
                8 * dp + (legendAbove ? legendHeight : 0) + (xTop ? text + 4 * dp : 0),
                w - 8 * dp - (axisRight.enabled ? labelWidth(axisRight, right) + 4 * dp : 0),
                h - 8 * dp - (legendAbove ? 0 : legendHeight) - (xTop ? 0 : text + 4 * dp));
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // y axes: labels, and grid lines of the left one (of the right one when the left is off)
        for (int k = 0; k < axisLeft.labelCount; k++) {
            // Both y axes use the left axis's label count and evenly split bounds, whereas
            // MPAndroidChart gives each axis its own count and rounds its labels to even steps.
            float fraction = axisLeft.labelCount > 1 ? k / (float) (axisLeft.labelCount - 1) : 0;
            float y = content.bottom - fraction * content.height();
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(dp);
            if (axisLeft.enabled || axisRight.enabled) canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setColor(Color.BLACK);
            if (axisLeft.enabled) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.label(left[0] + fraction * (left[1] - left[0])), content.left - 4 * dp, y + text / 3, paint);
            }
            if (axisRight.enabled) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.label(right[0] + fraction * (right[1] - right[0])), content.right + 4 * dp, y + text / 3, paint);
            }
        }

        // x axis: labels through the formatter, evenly spaced, kept inside the view
        paint.setTextAlign(Paint.Align.LEFT);
        for (int k = 0; k < xAxis.labelCount; k++) {
            float fraction = xAxis.labelCount > 1 ? k / (float) (xAxis.labelCount - 1) : 0;
            float x = content.left + fraction * content.width();
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            String label = xAxis.label(xMin + fraction * (xMax - xMin));
            float labelWidth = paint.measureText(label);
            float start = Math.max(0, Math.min(w - labelWidth, x - labelWidth / 2));
            paint.setColor(Color.BLACK);
            canvas.drawText(label, start, xTop ? content.top - 4 * dp : content.bottom + 4 * dp + text, paint);
        }

        // the data sets, each against its own axis
        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet s : data.dataSets) {
            LineDataSet set = (LineDataSet) s;
            float[] range = set.dependency == YAxis.AxisDependency.LEFT ? left : right;
            Path path = new Path();
            for (Entry entry : set.entries) {
                float x = xMax > xMin ? content.left + (entry.x - xMin) / (xMax - xMin) * content.width() : content.centerX();
                float y = yOf(entry.y, range, content);
                if (path.isEmpty()) path.moveTo(x, y);
                else path.lineTo(x, y);
                if (set.drawCircles) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.circleColor);
                    // Circles are solid with a 4 dp radius, whereas MPAndroidChart's default is an
                    // 8 dp circle with a hole.
                    canvas.drawCircle(x, y, 4 * dp, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color);
            paint.setStrokeWidth(dp);
            canvas.drawPath(path, paint);
        }
        canvas.restore();

        // limit lines, with their labels at the right, above the line
        paint.setTextAlign(Paint.Align.RIGHT);
        for (YAxis axis : new YAxis[] {axisLeft, axisRight}) {
            float[] range = axis == axisLeft ? left : right;
            for (LimitLine line : axis.limitLines) {
                if (!line.enabled) continue;
                float y = yOf(line.limit, range, content);
                if (y < content.top || y > content.bottom) continue;
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(line.lineColor);
                paint.setStrokeWidth(line.lineWidth * dp);
                paint.setPathEffect(line.dash);
                Path path = new Path();
                path.moveTo(content.left, y);
                path.lineTo(content.right, y);
                canvas.drawPath(path, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setTextSize(9 * dp);
                canvas.drawText(line.label, content.right - 4 * dp, y - line.lineWidth * dp - 2 * dp, paint);
                paint.setTextSize(text);
            }
        }

        // legend: a coloured square and the label of each data set
        paint.setStyle(Paint.Style.FILL);
        if (legend.enabled) {
            paint.setTextSize(legend.textSize * dp);
            paint.setTextAlign(Paint.Align.LEFT);
            float form = 8 * dp, width = 0;
            for (ILineDataSet s : data.dataSets) {
                width += form + 4 * dp + paint.measureText(((LineDataSet) s).label) + 12 * dp;
            }
            float x = legendAbove ? (w - width) / 2 : content.left;
            float baseline = legendAbove ? 8 * dp + legend.textSize * dp : h - 8 * dp;
            for (ILineDataSet s : data.dataSets) {
                LineDataSet set = (LineDataSet) s;
                paint.setColor(set.color);
                canvas.drawRect(x, baseline - form, x + form, baseline, paint);
                x += form + 4 * dp;
                paint.setColor(Color.BLACK);
                canvas.drawText(set.label, x, baseline, paint);
                x += paint.measureText(set.label) + 12 * dp;
            }
        }

        // description, at the bottom right of the content
        if (description != null && description.text != null && !description.text.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(8 * dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.text, content.right - 4 * dp, content.bottom - 4 * dp, paint);
        }
    }

    /**
     * The axis bounds: those set on the axis, else the data sets' values on that side (all data
     * sets when none is on it) with a tenth of the span as room above and below.
     */
    private float[] range(YAxis axis, YAxis.AxisDependency side) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int pass = 0; pass < 2 && min > max; pass++) {
            for (ILineDataSet s : data.dataSets) {
                LineDataSet set = (LineDataSet) s;
                if (pass == 0 && set.dependency != side) continue;
                for (Entry entry : set.entries) {
                    min = Math.min(min, entry.y);
                    max = Math.max(max, entry.y);
                }
            }
        }
        if (min > max) min = max = 0;
        float space = max > min ? (max - min) / 10 : 1;
        return new float[] {
                axis.minimum != null ? axis.minimum : min - space,
                axis.maximum != null ? axis.maximum : max + space};
    }

    private float labelWidth(YAxis axis, float[] range) {
        return Math.max(paint.measureText(axis.label(range[0])), paint.measureText(axis.label(range[1])));
    }

    private static float yOf(float value, float[] range, RectF content) {
        float span = range[1] - range[0];
        return span == 0 ? content.centerY() : content.bottom - (value - range[0]) / span * content.height();
    }
}

// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;
import java.util.TreeSet;

/**
 * A view that keeps the LineData it is given and draws each data set as a polyline scaled to the
 * view, with the x-axis labels from the XAxis formatter next to the x axis. The y range always
 * includes 0.
 */
public class LineChart extends View {

    private static final int LINE_COLOR = Color.rgb(64, 160, 255);

    private final XAxis xAxis = new XAxis();
    /**
     * The legend, description and both y axes only hold settings in this stub, and onDraw never
     * draws them, whereas MPAndroidChart by default draws a legend, a description text and y axes
     * with labels and grid lines.
     */
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /** Stores data (kept as given, not copied) and redraws. */
    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** The data last passed to setData, or null after clear(). */
    public LineData getLineData() {
        return data;
    }

    /** Drops the data and redraws an empty chart. */
    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart writes its no-data message
        // in an empty chart.
        if (data == null) {
            return;
        }
        // Data bounds over every entry of every set.
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = 0f;
        float yMax = 0f;
        boolean any = false;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                any = true;
            }
        }
        if (!any) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float pad = 8f * density;
        float labelSize = 10f * density;
        float valueSize = data.getValueTextSize() * density;
        boolean labels = xAxis.isEnabled();
        // This stub's XAxis starts at BOTTOM, so labels go below the plot unless a position is
        // set, whereas the library's XAxis starts at TOP.
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float labelSpace = labels ? labelSize + pad : 0f;

        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad + valueSize + (labelsOnTop ? labelSpace : 0f);
        float bottom = getHeight() - getPaddingBottom() - pad - (labelsOnTop ? 0f : labelSpace);
        if (right <= left || bottom <= top) {
            return;
        }

        // Axis line along the side the labels are on.
        float axisY = labelsOnTop ? top : bottom;
        if (labels) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1f * density);
            linePaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, axisY, right, axisY, linePaint);
        }

        // One polyline per data set, each point's value written above it.
        linePaint.setStrokeWidth(2f * density);
        // Every data set is drawn in this one fixed colour, whereas in MPAndroidChart each data
        // set carries its own colour.
        linePaint.setColor(LINE_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(valueSize);
        textPaint.setColor(data.getValueTextColor());
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            path.reset();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = scale(e.getX(), xMin, xMax, left, right);
                float py = scale(e.getY(), yMin, yMax, bottom, top);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
                if (valueSize > 0f) {
                    canvas.drawText(formatNumber(e.getY()), px, py - pad / 2f, textPaint);
                }
            }
            // Only a set with a single entry gets a dot here, whereas the library draws a circle
            // on every point by default.
            if (entries.size() == 1) {
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(scale(entries.get(0).getX(), xMin, xMax, left, right),
                        scale(entries.get(0).getY(), yMin, yMax, bottom, top),
                        2f * density, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
            } else {
                canvas.drawPath(path, linePaint);
            }
        }

        // X labels: labelCount positions spread evenly over [xMin, xMax], or one per entry x.
        if (labels) {
            textPaint.setTextSize(labelSize);
            textPaint.setColor(xAxis.getTextColor());
            float baseline = labelsOnTop ? axisY - pad / 2f - textPaint.descent()
                    : axisY + pad / 2f - textPaint.ascent();
            ValueFormatter formatter = xAxis.getValueFormatter();
            for (float x : labelPositions(xMin, xMax)) {
                String text = formatter.getFormattedValue(x);
                if (text != null && text.length() > 0) {
                    canvas.drawText(text, scale(x, xMin, xMax, left, right), baseline, textPaint);
                }
            }
        }
    }

    private float[] labelPositions(float xMin, float xMax) {
        int count = xAxis.getLabelCount();
        if (count <= 0) {
            TreeSet<Float> xs = new TreeSet<Float>();
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xs.add(e.getX());
                }
            }
            float[] out = new float[xs.size()];
            int i = 0;
            for (Float x : xs) {
                out[i++] = x;
            }
            return out;
        }
        if (count == 1 || xMax == xMin) {
            return new float[] {xMin};
        }
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = xMin + (xMax - xMin) * i / (count - 1);
        }
        out[count - 1] = xMax;
        return out;
    }

    /** Maps value from [min, max] to [from, to]; a zero-width range maps to the middle. */
    private static float scale(float value, float min, float max, float from, float to) {
        if (max == min) {
            return (from + to) / 2f;
        }
        return from + (value - min) / (max - min) * (to - from);
    }

    private static String formatNumber(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}

// Stand-in for the chart library's line chart: a plain View that keeps its axes, legend,
// description and data, and draws a plain chart of them: straight lines, fills, value labels,
// axis labels and a legend. No animation, touch, zoom or highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }
    /**
     * Only stores the data; the library's setData also calls notifyDataSetChanged.
     */
    public void setData(LineData data) { this.data = data; }

    /**
     * Only redraws. In the library this also recomputes the data bounds and any axis range not set
     * by hand, so here the axes keep only the ranges the app sets.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float sp = getResources().getDisplayMetrics().scaledDensity;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10 * sp);
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? paint.measureText("-100") + 6 * dp : 4 * dp);
        float top = getPaddingTop() + 4 * dp;
        float right = getWidth() - getPaddingRight() - paint.measureText("100") / 2 - 2 * dp;
        float bottom = getHeight() - getPaddingBottom() - paint.getTextSize() - 6 * dp;
        float xSpan = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float ySpan = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        if (right <= left || bottom <= top || xSpan == 0 || ySpan == 0) return;
        float xScale = (right - left) / xSpan;
        float yScale = (bottom - top) / ySpan;
        // Where value 0 would sit on each axis: a value v is drawn at x0 + v * xScale, y0 - v * yScale.
        float x0 = left - xAxis.getAxisMinimum() * xScale;
        float y0 = bottom + axisLeft.getAxisMinimum() * yScale;

        // Axis labels: the x axis's formatter at labelCount steps, the left axis as plain numbers.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(xAxis.getTextColor());
        ValueFormatter xFormatter = xAxis.getValueFormatter();
        for (int i = 0; i <= xAxis.getLabelCount(); i++) {
            float x = xAxis.getAxisMinimum() + i * xSpan / Math.max(1, xAxis.getLabelCount());
            String text = xFormatter != null ? xFormatter.getFormattedValue(x) : String.valueOf(Math.round(x));
            canvas.drawText(text, x0 + x * xScale, bottom + paint.getTextSize() + 3 * dp, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(axisLeft.getTextColor());
            for (int i = 0; i <= axisLeft.getLabelCount(); i++) {
                float y = axisLeft.getAxisMinimum() + i * ySpan / Math.max(1, axisLeft.getLabelCount());
                canvas.drawText(String.valueOf(Math.round(y)), left - 3 * dp, y0 - y * yScale + paint.getTextSize() / 3, paint);
            }
        }
        // With no data, the library draws its no-data text in place of the chart. Here the axis
        // labels are drawn and nothing else.
        if (data == null) return;

        // Lines and fills, clipped to the plot area, then value labels.
        paint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet iSet : data.getDataSets()) {
            LineDataSet set = (LineDataSet) iSet;
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            Path line = new Path();
            for (Entry entry : set.getEntries()) {
                float x = x0 + entry.getX() * xScale;
                float y = y0 - entry.getY() * yScale;
                if (line.isEmpty()) line.moveTo(x, y); else line.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled() && set.getFillFormatter() != null && !set.getEntries().isEmpty()) {
                float fillY = y0 - set.getFillFormatter().getFillLinePosition(set, this) * yScale;
                Path fill = new Path(line);
                fill.lineTo(x0 + set.getEntries().get(set.getEntries().size() - 1).getX() * xScale, fillY);
                fill.lineTo(x0 + set.getEntries().get(0).getX() * xScale, fillY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * sp);
                for (Entry entry : set.getEntries()) {
                    String text = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(entry.getY()) : String.valueOf(entry.getY());
                    if (text.isEmpty()) continue;
                    canvas.drawText(text, x0 + entry.getX() * xScale, y0 - entry.getY() * yScale - 4 * dp, paint);
                }
                paint.setTextSize(10 * sp);
            }
        }

        // Legend: a square in each set's colour, then its label, one row per set.
        if (legend.isEnabled()) {
            // By default the library's legend sits in a row under the chart. Here it is a column
            // at the plot's top left.
            paint.setTextAlign(Paint.Align.LEFT);
            float y = top + 2 * dp;
            for (ILineDataSet iSet : data.getDataSets()) {
                paint.setColor(((LineDataSet) iSet).getColor());
                canvas.drawRect(left + 4 * dp, y, left + 12 * dp, y + 8 * dp, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(iSet.getLabel(), left + 16 * dp, y + 8 * dp, paint);
                y += paint.getTextSize() + 4 * dp;
            }
        }
    }
}

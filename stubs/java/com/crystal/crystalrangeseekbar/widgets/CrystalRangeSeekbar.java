// Small working replacement for the range seek bar: a line with two thumbs selecting a sub-range
// of min_value..max_value (from the layout) in whole steps; dragging moves the nearer thumb.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.R;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private float min = 0f;
    private float max = 100f;
    private float startMin;
    private float startMax;
    private float selMin;
    private float selMax;
    private OnRangeSeekbarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only min_value and max_value are read here, and the bar and thumbs are always drawn
            // grey. The library also takes colours and settings such as steps from these
            // attributes.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrystalRangeSeekbar);
            min = a.getFloat(R.styleable.CrystalRangeSeekbar_min_value, min);
            max = a.getFloat(R.styleable.CrystalRangeSeekbar_max_value, max);
            a.recycle();
        }
        startMin = selMin = min;
        startMax = selMax = max;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        startMin = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        startMax = value;
        return this;
    }

    /** Makes the start values the selected ones, clamped into the range, and reports them. */
    public void apply() {
        selMax = clamp(startMax);
        selMin = Math.min(clamp(startMin), selMax);
        changed();
    }

    public Number getSelectedMinValue() { return Math.round(selMin); }
    public Number getSelectedMaxValue() { return Math.round(selMax); }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!isEnabled() || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float f = width > 0 ? (event.getX() - getPaddingLeft()) / width : 0f;
        float v = clamp(Math.round(min + f * (max - min)));
        float toMin = Math.abs(v - selMin);
        float toMax = Math.abs(v - selMax);
        if (toMin < toMax || (toMin == toMax && v < selMin)) {
            selMin = Math.min(v, selMax);
        } else {
            selMax = Math.max(v, selMin);
        }
        changed();
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (32 * dp) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float span = max > min ? max - min : 1f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * dp);
        canvas.drawLine(left, y, left + width, y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(left + width * (selMin - min) / span, y, 8 * dp, paint);
        canvas.drawCircle(left + width * (selMax - min) / span, y, 8 * dp, paint);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
    }
}

/*
 * Replacement for the range bar library (not served by any registry here), written from its
 * callers: a bar of ticks from tickStart to tickEnd with two pins, each labelled through the
 * formatter. A touch drags the nearer pin to the nearest tick; each move of a pin reports both
 * pins' indices and tick values.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private boolean draggingLeft;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    /**
     * The library reads its own XML attributes in this constructor, such as the tick range and
     * colours; this stub only hands attrs to View, so the ticks come from the field defaults and
     * the setters, and the colours are fixed.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        barPaint.setStrokeWidth(4 * density);
        pinPaint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private int lastIndex() {
        return Math.max(0, (int) ((tickEnd - tickStart) / tickInterval));
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = lastIndex();
        invalidate();
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private String labelAt(int index) {
        return formatter == null ? valueAt(index) : formatter.format(valueAt(index));
    }

    private float margin() {
        return 40 * density;
    }

    private float xAt(int index) {
        int last = lastIndex();
        float width = getWidth() - 2 * margin();
        return margin() + (last == 0 ? 0 : width * index / last);
    }

    private int indexAt(float x) {
        float width = getWidth() - 2 * margin();
        int index = width <= 0 ? 0 : Math.round((x - margin()) / width * lastIndex());
        return Math.max(0, Math.min(lastIndex(), index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barY = getHeight() * 2 / 3f;
        float radius = 8 * density;
        barPaint.setColor(Color.LTGRAY);
        canvas.drawLine(xAt(0), barY, xAt(lastIndex()), barY, barPaint);
        barPaint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        canvas.drawLine(xAt(leftIndex), barY, xAt(rightIndex), barY, barPaint);
        for (int index : new int[]{leftIndex, rightIndex}) {
            canvas.drawCircle(xAt(index), barY, radius, pinPaint);
            canvas.drawText(labelAt(index), xAt(index), barY - 2 * radius, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xAt(leftIndex))
                        < Math.abs(event.getX() - xAt(rightIndex))
                        || (leftIndex == rightIndex && index < leftIndex);
                // fall through: the pin also follows the first touch
            case MotionEvent.ACTION_MOVE:
                int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
                int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
                if (left != leftIndex || right != rightIndex) {
                    leftIndex = left;
                    rightIndex = right;
                    invalidate();
                    if (listener != null) {
                        listener.onRangeChangeListener(this, leftIndex, rightIndex,
                                valueAt(leftIndex), valueAt(rightIndex));
                    }
                }
                return true;
            default:
                return true;
        }
    }
}

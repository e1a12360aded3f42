// Stand-in for the wheel picker library (not served by any registry): holds the list and the current position, draws the items.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list with the current item in the middle. Dragging up or down by one item height
 * moves the current position by one.
 */
public class WheelPicker extends View {

    private List mData = new ArrayList();
    private int mPosition = 0;
    private int mSelectedTextColor = Color.BLACK;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownY;
    private int mDownPosition;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(40);
    }

    public void setData(List data) {
        mData = data;
        if (mPosition >= mData.size()) {
            mPosition = Math.max(0, mData.size() - 1);
        }
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        mPosition = Math.max(0, Math.min(position, mData.size() - 1));
        invalidate();
    }

    public int getCurrentItemPosition() {
        return mPosition;
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        invalidate();
    }

    public void setItemTextSize(int size) {
        mPaint.setTextSize(size);
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        mSelectedTextColor = color;
        invalidate();
    }

    private float itemHeight() {
        return mPaint.getTextSize() * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mDownPosition = mPosition;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            // Each move snaps straight to the drag distance rounded to whole items, with no fling
            // or animation, unlike the library, which scrolls with momentum. At text size 40 an
            // item is 60 px tall, so a 100 px upward drag gives round(1.67) = 2 steps.
            int steps = Math.round((mDownY - event.getY()) / itemHeight());
            setSelectedItemPosition(mDownPosition + steps);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float baseline = (mPaint.descent() + mPaint.ascent()) / 2f;
        int half = (int) (centerY / itemHeight) + 1;
        for (int i = mPosition - half; i <= mPosition + half; i++) {
            if (i < 0 || i >= mData.size()) {
                continue;
            }
            mPaint.setColor(i == mPosition ? mSelectedTextColor : Color.GRAY);
            canvas.drawText(String.valueOf(mData.get(i)), getWidth() / 2f, centerY + (i - mPosition) * itemHeight - baseline, mPaint);
        }
    }
}

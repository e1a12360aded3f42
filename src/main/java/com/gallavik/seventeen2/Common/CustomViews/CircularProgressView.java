package com.gallavik.seventeen2.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress ring (0 to 100). The arc starts at the top and runs clockwise. With the
 * background alpha enabled, the full ring is drawn faintly in the progress colour behind the arc.
 * Animation steps are posted on the main looper about every 16 ms.
 */
public class CircularProgressView extends View {

    private static final float MAX_PROGRESS = 100f;
    private static final long RESET_DURATION = 300;
    private static final long FRAME_MS = 16;

    public interface OnProgressChangeAnimationCallback {
        void onProgressChanged(float progress);

        void onAnimationFinished(float progress);
    }

    private float mProgress = 0;
    private int mProgressColor = Color.rgb(247, 202, 201);
    private boolean mBackgroundAlphaEnabled = false;
    private OnProgressChangeAnimationCallback mCallback;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mFromProgress;
    private float mToProgress;
    private long mStartTime;
    private long mDuration;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * One animation step. At the end it reports onAnimationFinished; the callback may start the
     * next animation from there.
     */
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            float fraction = mDuration <= 0 ? 1f : Math.min(1f, elapsed / (float) mDuration);
            mProgress = mFromProgress + (mToProgress - mFromProgress) * fraction;
            invalidate();
            if (mCallback != null) {
                mCallback.onProgressChanged(mProgress);
            }
            if (fraction < 1f) {
                mHandler.postDelayed(this, FRAME_MS);
            } else if (mCallback != null) {
                mCallback.onAnimationFinished(mProgress);
            }
        }
    };

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float progress) {
        setProgress(progress, false, 0);
    }

    /**
     * Moves to the given progress, over duration ms when animate is set. A running animation is
     * cancelled first and does not report finished.
     */
    public void setProgress(float progress, boolean animate, long duration) {
        mHandler.removeCallbacks(mStep);
        if (!animate) {
            mProgress = progress;
            invalidate();
            return;
        }
        mFromProgress = mProgress;
        mToProgress = progress;
        mStartTime = SystemClock.uptimeMillis();
        mDuration = duration;
        mHandler.post(mStep);
    }

    public void resetProgress(boolean animate) {
        setProgress(0, animate, RESET_DURATION);
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setBackgroundAlphaEnabled(boolean enabled) {
        mBackgroundAlphaEnabled = enabled;
        invalidate();
    }

    public void setProgressAnimationCallback(OnProgressChangeAnimationCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        mPaint.setStrokeWidth(stroke);
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

        if (mBackgroundAlphaEnabled) {
            mPaint.setColor(mProgressColor);
            mPaint.setAlpha(64);
            canvas.drawArc(mRect, 0, 360, false, mPaint);
        }
        mPaint.setColor(mProgressColor);
        canvas.drawArc(mRect, -90, 360 * mProgress / MAX_PROGRESS, false, mPaint);
    }
}

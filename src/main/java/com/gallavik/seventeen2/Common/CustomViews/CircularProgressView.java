package com.gallavik.seventeen2.Common.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress ring (0 to 100). The arc starts at the top and runs clockwise. With the
 * background alpha enabled, the full ring is drawn faintly in the progress colour behind the arc.
 */
public class CircularProgressView extends View {

    private static final float MAX_PROGRESS = 100f;
    private static final long RESET_DURATION = 300;

    public interface OnProgressChangeAnimationCallback {
        void onProgressChanged(float progress);

        void onAnimationFinished(float progress);
    }

    private float mProgress = 0;
    private int mProgressColor = Color.rgb(247, 202, 201);
    private boolean mBackgroundAlphaEnabled = false;
    private OnProgressChangeAnimationCallback mCallback;
    private ValueAnimator mAnimator;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float progress) {
        setProgress(progress, false, 0);
    }

    /**
     * Moves to the given progress, over duration ms when animate is set. The callback hears each
     * step and, once the animation runs to its end, onAnimationFinished. A cancelled animation
     * (a new setProgress or resetProgress) does not report finished.
     */
    public void setProgress(float progress, boolean animate, long duration) {
        cancelAnimation();
        if (!animate) {
            mProgress = progress;
            invalidate();
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mProgress, progress);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
                if (mCallback != null) {
                    mCallback.onProgressChanged(mProgress);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled || mAnimator != animator) {
                    return;
                }
                mAnimator = null;
                if (mCallback != null) {
                    mCallback.onAnimationFinished(mProgress);
                }
            }
        });
        mAnimator = animator;
        animator.start();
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

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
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

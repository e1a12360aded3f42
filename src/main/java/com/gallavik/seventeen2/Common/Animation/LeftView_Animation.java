package com.gallavik.seventeen2.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the view's X from fromX to toX. The view's real position is set on every step, so it
 * stays at toX when the animation ends.
 */
public class LeftView_Animation extends Animation {

    private View mView;
    private float mFromX;
    private float mToX;

    public LeftView_Animation(View view, float fromX, float toX) {
        mView = view;
        mFromX = fromX;
        mToX = toX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.setX(mFromX + (mToX - mFromX) * interpolatedTime);
    }
}

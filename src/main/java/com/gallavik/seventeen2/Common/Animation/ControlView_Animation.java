package com.gallavik.seventeen2.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the view's Y from fromY to toY. The view's real position is set on every step, so it
 * stays at toY when the animation ends.
 */
public class ControlView_Animation extends Animation {

    private View mView;
    private float mFromY;
    private float mToY;

    public ControlView_Animation(View view, float fromY, float toY) {
        mView = view;
        mFromY = fromY;
        mToY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.setY(mFromY + (mToY - mFromY) * interpolatedTime);
    }
}

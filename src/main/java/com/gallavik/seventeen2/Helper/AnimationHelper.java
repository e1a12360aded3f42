/*
 * Offers three one-shot view animations (move, fade and rotate), each built, timed and started on
 * the given view. Instances come either from a lazily created shared instance via getInstance or
 * new from from; neither path keeps any state, so every instance behaves the same.
 */
package com.gallavik.seventeen2.Helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper extends Activity {

    /** singleton class object */
    private static AnimationHelper instance = null;

    /**
     * Double-checked creation: the second test, made under the class lock, stops two threads from
     * both creating the instance.
     */
    public static AnimationHelper getInstance() {
        if (instance == null) {
            synchronized (AnimationHelper.class) {
                if (instance == null)
                    instance = new AnimationHelper();
            }
        }

        return instance;
    }

    private AnimationHelper() {
    }

    /**
     * 생성자
     * @param _context
     */
    private AnimationHelper(Context _context) {
    }

    /**
     * from, 새 객체 리턴
     * @param _context
     * @return AnimationHelper
     */
    public static AnimationHelper from(Context _context) {
        // The context is not kept, and each call returns a new instance rather than the shared
        // one.
        return new AnimationHelper(_context);
    }

    public void moveAnimation(View _View, float _fromX, float _toX, float _fromY, float _toY, int _duration) {
        TranslateAnimation m_Animation = new TranslateAnimation(_fromX, _toX, _fromY, _toY);
        m_Animation.setDuration(_duration);
        // fillAfter keeps the view drawn at its end position; as a view animation it changes only
        // the drawing, not the view's layout or touch area.
        m_Animation.setFillAfter(true);
        _View.startAnimation(m_Animation);
    }

    public void alphaAnimation(View _View, boolean _isShow, int _duration) {
        // True fades from 0 to 1 and false from 1 to 0; with fillAfter a faded-out view stays
        // invisible but still takes up its place in the layout.
        if(_isShow)
        {
            AlphaAnimation m_Animation = new AlphaAnimation(0.f, 1.f);
            m_Animation.setDuration(_duration);
            m_Animation.setFillAfter(true);
            _View.startAnimation(m_Animation);
        }
        else
        {
            AlphaAnimation m_Animation = new AlphaAnimation(1.f, 0.f);
            m_Animation.setDuration(_duration);
            m_Animation.setFillAfter(true);
            _View.startAnimation(m_Animation);
        }
    }

    public void rotateAnimation(View _View, float _fromDegrees, float _toDegrees, int _duration) {
        // Pivots at the view's own center, half of its width and half of its height.
        RotateAnimation m_Animation = new RotateAnimation(_fromDegrees, _toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        m_Animation.setDuration(_duration);
        m_Animation.setFillAfter(true);
        _View.startAnimation(m_Animation);
    }
}

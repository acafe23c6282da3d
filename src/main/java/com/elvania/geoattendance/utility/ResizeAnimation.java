/*
 * Animation that moves a view's layout height and width linearly between given pixel sizes. It
 * starts itself on the view in the constructor, so callers only create it. Each frame writes the
 * interpolated size into the view's LayoutParams and requests a new layout.
 */
package com.elvania.geoattendance.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

	private float mToHeight;
    private float mFromHeight;

    private float mToWidth;
    private float mFromWidth;

    private View view ;
    
    /**
     * Duration is in milliseconds; AndroidToastUtil, for example, passes 1000, heights 0 to the
     * measured height, and widths 0 and 0.
     */
    public ResizeAnimation(View v, int duration, int fromHeight, int toHeight, int fromWidth, int toWidth) {
        this.view = v;
        mToHeight = toHeight;
        mFromHeight = fromHeight;

        mToWidth = toWidth;
        mFromWidth = fromWidth;

        setDuration(duration);
        this.view.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // A dimension is animated only when one of its ends is positive, so 0 and 0 leaves it to
        // the layout. For example, height from 0 to 65 at interpolatedTime 0.5 gives 32.
        if (mFromHeight > 0 || mToHeight > 0) {
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.height = (int) height;
        }

        if (mFromWidth > 0 || mToWidth > 0) {
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.width = (int) width;
        }

        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
    		super.initialize(width, height, parentWidth, parentHeight);
    }
}

/*
 * An Animation that rewrites a view's layout height on each frame. The constructor takes the
 * direction from the current visibility and measures the target height, so it must be built while
 * the view has a parent that has been laid out. The end listener sets the final visibility and
 * restores WRAP_CONTENT.
 */
package com.valraren.gamesdk.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a hidden view to its full height, or shrinks a shown one until it is GONE; the listener
 * is told once the view has its final visibility.
 */
public class ExpandCollapseAnimation extends Animation {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private final View view;
    private final boolean expand;
    private final int height;

    public ExpandCollapseAnimation(final View view, int duration, final OnAnimationEndListener listener) {
        this.view = view;
        // Any state other than VISIBLE, INVISIBLE included, counts as hidden and is expanded.
        expand = view.getVisibility() != View.VISIBLE;
        // Measures at the parent's exact width with no height limit, so wrapped text reports the
        // height it will have once shown.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = view.getMeasuredHeight();
        setDuration(duration);
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both directions end at WRAP_CONTENT. A collapsed view therefore reopens later at
                // its natural height, and an expanded one follows later changes to its content.
                view.setVisibility(expand ? View.VISIBLE : View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                listener.onAnimationEnd();
            }
        });
        if (expand) {
            // a height of 1, not 0: older Androids cancel the animation of a view with no height
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height scales with interpolated time. For a 300 px view, expanding at 0.5 gives 150
        // and collapsing at 0.75 gives 75. It never goes below 1, which matches the starting
        // value.
        view.getLayoutParams().height = Math.max(1, (int) (height * (expand ? interpolatedTime : 1 - interpolatedTime)));
        view.requestLayout();
    }
}

/*
 * Builds a ValueAnimator that blends two packed ARGB colours through ArgbEvaluator and, on every
 * frame after the start delay, writes the current colour to the view's background; nothing is
 * kept, so each call runs its own independent animation.
 */
package ir.ixrirex.customers.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Small view animations.
 */
public class Animate {

    /**
     * Animates the view's background colour from one colour to the other.
     */
    public static void colorChanger(final View view, int fromColor, int toColor, int duration, int delay) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}

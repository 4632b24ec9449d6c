/*
 * Stand-in for io.codetail's CircularReveal ViewAnimationUtils (io.codetail.animation), which no
 * registry serves. Makes a SupportAnimator over the platform circular reveal.
 */
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

    private ViewAnimationUtils() {}

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}

/*
 * Accelerating interpolator coupled to a sibling ValueAnimator whose interpolator must be a
 * MyDecelerateInterpolator, or the casts throw. While sampled before the end, it reports its
 * progress to the sibling and scales the sibling's duration by that fraction. At the end it resets
 * the sibling to its full duration with no offset. Its own curve is remapped while the sibling has
 * reported progress.
 */
package eu.ixtetro.Animations;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateInterpolator;

public class MyAccelerateInterpolator extends AccelerateInterpolator {


    /**
     * The full duration, which the sibling reads to scale or restore this animator.
     */
    private long originalDuration;
    private static final float ANIMATION_FACTOR = 1.5f;
    private ValueAnimator siblingAnimator;
    /**
     * Holds -1 when no sibling progress has been reported; the curve is then used unchanged.
     */
    private float currentSiblingInput = -1;

    public MyAccelerateInterpolator(ValueAnimator siblingAnimator, long duration) {
        super(ANIMATION_FACTOR);
        this.siblingAnimator = siblingAnimator;
        originalDuration = duration;
    }

    public void setCurrentSiblingInput(float currentSiblingInput) {
        this.currentSiblingInput = currentSiblingInput;
    }

    public long getOriginalDuration() {
        return originalDuration;
    }

    @Override
    public float getInterpolation(float input) {
        // keep the sibling animator's progress and duration in step with this one
        if (input < 1.0f) {
            ((MyDecelerateInterpolator) siblingAnimator.getInterpolator()).setCurrentSiblingInput(input);
            // Example: a sibling original duration of 400 ms with input 0.25 gives a sibling
            // duration of 100 ms.
            siblingAnimator.setDuration((long) (((MyDecelerateInterpolator) siblingAnimator.getInterpolator()).getOriginalDuration() * input));

        } else {
            ((MyDecelerateInterpolator) siblingAnimator.getInterpolator()).setCurrentSiblingInput(-1);
            siblingAnimator.setDuration(((MyDecelerateInterpolator) siblingAnimator.getInterpolator()).getOriginalDuration());

        }
        if (currentSiblingInput >= 0) {
            // With sibling progress c, this maps input 0..1 onto 1-c..1. For c = 0.4: input 0
            // gives 0.6, input 0.5 gives 0.8, and input 1 gives 1.
            final float newInput = 1.0f + (currentSiblingInput) * (input - 1.0f);
            return super.getInterpolation(newInput);
        }
        return super.getInterpolation(input);
    }

}

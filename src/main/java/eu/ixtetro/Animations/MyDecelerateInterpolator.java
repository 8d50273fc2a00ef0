/*
 * Decelerating counterpart of MyAccelerateInterpolator, and its sibling's interpolator must be
 * one. Each sample before the end hands its progress to the sibling and scales the sibling's
 * duration by it. The end of the animation restores the sibling's full duration and clears the
 * offset. Its own curve shifts by the sibling's reported progress.
 */
package eu.ixtetro.Animations;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class MyDecelerateInterpolator extends DecelerateInterpolator {

    private static final float ANIMATION_FACTOR = 1.5f;
    private ValueAnimator siblingAnimator;

    /**
     * Starts at 1, which maps input to itself, because 1 + 1*(input-1) = input.
     */
    private float currentSiblingInput = 1;
    private long originalDuration;

    public MyDecelerateInterpolator(ValueAnimator siblingAnimator, long duration) {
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
            ((MyAccelerateInterpolator) siblingAnimator.getInterpolator()).setCurrentSiblingInput(input);
            // Example: a sibling original duration of 300 ms with input 0.5 gives a sibling
            // duration of 150 ms.
            siblingAnimator.setDuration((long) (((MyAccelerateInterpolator) siblingAnimator.getInterpolator()).getOriginalDuration() * input));
        } else {
            ((MyAccelerateInterpolator) siblingAnimator.getInterpolator()).setCurrentSiblingInput(-1);
            siblingAnimator.setDuration(((MyAccelerateInterpolator) siblingAnimator.getInterpolator()).getOriginalDuration());

        }
        if (currentSiblingInput >= 0) {
            // For c = 0.2: input 0 gives 0.8, and input 1 gives 1.
            final float newInput = 1.0f + (currentSiblingInput) * (input - 1.0f);
            return super.getInterpolation(newInput);
        }
        return super.getInterpolation(input);
    }

}

/*
 * Eases an animation with an overshoot curve of tension 1.3 that maps 0 to 0 and 1 to 1 but passes
 * above 1 before settling.
 */
package msg.view;

import android.view.animation.Interpolator;

final class SmileOvershootInterpolator implements Interpolator
{
    private float tension = 0F;

    public SmileOvershootInterpolator()
    {
        tension = 1.3F;
    }

    public final float getInterpolation(float f)
    {
        f--;
        return f * f * (f * (tension + 1.0F) + tension) + 1.0F;
    }
}

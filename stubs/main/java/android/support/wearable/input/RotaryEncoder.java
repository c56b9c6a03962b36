/*
 * Stand-in for RotaryEncoder of the Wearable Support Library (com.google.android.support:wearable),
 * which no registry serves: reads the rotary input's scroll axis off a motion event.
 */
package android.support.wearable.input;

import android.view.MotionEvent;

public class RotaryEncoder {
    public static float getRotaryAxisValue(MotionEvent event) {
        return event.getAxisValue(MotionEvent.AXIS_SCROLL);
    }
}

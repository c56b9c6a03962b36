/*
 * Reads a vibration index for a haptic feedback constant by calling a static method of
 * HapticFeedbackConstants found through reflection. Returns -1 when the method cannot be found or
 * its result is not an Integer.
 */
package androidx.reflect.view;

import android.os.Build;
import android.view.HapticFeedbackConstants;

import androidx.reflect.SeslwBaseReflector;

import java.lang.reflect.Method;

public class SeslwHapticFeedbackConstantsReflector {
    private static final Class<?> mClass = HapticFeedbackConstants.class;

    public static int semGetVibrationIndex(int feedbackConstant) {
        Method method;
        int sdkInt = Build.VERSION.SDK_INT;
        // Q and later look up a declared method under a prefixed name, and P uses a public-method
        // lookup. Older releases skip the call and return -1.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            method = SeslwBaseReflector.getDeclaredMethod(mClass, "hidden_semGetVibrationIndex", Integer.TYPE);
        } else if (sdkInt >= Build.VERSION_CODES.P) {
            method = SeslwBaseReflector.getMethod(mClass, "semGetVibrationIndex", Integer.TYPE);
        } else {
            method = null;
        }
        if (method != null) {
            Object result = SeslwBaseReflector.invoke(null, method, Integer.valueOf(feedbackConstant));
            if (result instanceof Integer) {
                return ((Integer) result).intValue();
            }
        }
        return -1;
    }
}

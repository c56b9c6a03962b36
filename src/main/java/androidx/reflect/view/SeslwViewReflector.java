/*
 * Calls View's isVisibleToUser(Rect) through reflection and looks the method up again on every
 * call. Returns false when the lookup fails or the result is not a Boolean.
 */
package androidx.reflect.view;

import android.graphics.Rect;
import android.view.View;

import androidx.reflect.SeslwBaseReflector;

import java.lang.reflect.Method;

public class SeslwViewReflector {
    private static final Class<?> mClass = View.class;

    public static boolean isVisibleToUser(View view) {
        // A null rect is passed through unchanged to the reflected method.
        return isVisibleToUser(view, null);
    }

    public static boolean isVisibleToUser(View view, Rect rect) {
        Method method = SeslwBaseReflector.getDeclaredMethod(mClass, "isVisibleToUser", Rect.class);
        if (method != null) {
            Object result = SeslwBaseReflector.invoke(view, method, rect);
            if (result instanceof Boolean) {
                return ((Boolean) result).booleanValue();
            }
        }
        return false;
    }
}

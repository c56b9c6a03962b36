/*
 * Stand-in for SeslwBaseReflector of the vendor's AndroidX fork, which no registry serves: plain
 * reflection lookups and calls that answer null instead of throwing, as the reflectors expect.
 */
package androidx.reflect;

import android.util.Log;

import java.lang.reflect.Method;

public class SeslwBaseReflector {
    private static final String TAG = "SeslwBaseReflector";

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            Log.w(TAG, "getMethod " + name + " failed: " + e);
            return null;
        }
    }

    public static Method getDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            Log.w(TAG, "getDeclaredMethod " + name + " failed: " + e);
            return null;
        }
    }

    public static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "invoke " + method.getName() + " failed: " + e);
            return null;
        }
    }
}

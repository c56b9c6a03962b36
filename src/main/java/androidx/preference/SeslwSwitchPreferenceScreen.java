/*
 * A switch preference row that also expects an android:fragment attribute and logs a warning when
 * it is missing or empty. It shows a divider widget layout. callClickListener is overridden with
 * an empty body, so whatever the base class does there is skipped for this preference.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

public class SeslwSwitchPreferenceScreen extends SwitchPreferenceCompat {
    public SeslwSwitchPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyleAttr, defStyleRes);
        String fragment = a.getString(R.styleable.Preference_android_fragment);
        // Null and empty strings are both treated as missing, and construction continues either
        // way.
        if (fragment == null || fragment.equals("")) {
            Log.w("SwitchPreferenceScreen", "SwitchPreferenceScreen should getfragment property. Fragment property does not exsit in SwitchPreferenceScreen");
        }
        setWidgetLayoutResource(R.layout.seslw_switch_preference_screen_widget_divider);
        a.recycle();
    }

    public SeslwSwitchPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SeslwSwitchPreferenceScreen(Context context, AttributeSet attrs) {
        // Takes its default style from the switchPreferenceStyle theme attribute.
        this(context, attrs, R.attr.switchPreferenceStyle);
    }

    void callClickListener() {
    }
}

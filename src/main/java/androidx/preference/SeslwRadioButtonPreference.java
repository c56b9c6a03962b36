/*
 * Shows a two-state preference as a radio button row. The constructor reads summaryOn, summaryOff
 * and disableDependentsState from the RadioButtonPreference attributes, where each app attribute
 * falls back to its android counterpart. Binding copies the preference's checked state onto the
 * button. The inner listener carries user taps back, asking callChangeListener first and keeping
 * the new state only when it agrees.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.content.res.TypedArrayUtils;

public class SeslwRadioButtonPreference extends TwoStatePreference {
    /**
     * One listener instance is reused across every bind, so detaching and reattaching always refer
     * to the same object.
     */
    private final Listener mListener;

    public SeslwRadioButtonPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        mListener = new Listener();
        setWidgetLayoutResource(R.layout.seslw_preference_widget_radiobutton);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.RadioButtonPreference, defStyleAttr, defStyleRes);
        setSummaryOn(TypedArrayUtils.getString(a, R.styleable.RadioButtonPreference_summaryOn, R.styleable.RadioButtonPreference_android_summaryOn));
        setSummaryOff(TypedArrayUtils.getString(a, R.styleable.RadioButtonPreference_summaryOff, R.styleable.RadioButtonPreference_android_summaryOff));
        // Defaults to false when neither attribute is set.
        setDisableDependentsState(TypedArrayUtils.getBoolean(a, R.styleable.RadioButtonPreference_disableDependentsState, R.styleable.RadioButtonPreference_android_disableDependentsState, false));
        a.recycle();
    }

    public SeslwRadioButtonPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public SeslwRadioButtonPreference(Context context, AttributeSet attributeSet) {
        // The two-argument form used by XML inflation takes its defaults from the
        // radioButtonPreferenceStyle theme attribute.
        this(context, attributeSet, R.attr.radioButtonPreferenceStyle);
    }

    /**
     * The row's radio button shows the checked state and reports a change through mListener;
     * the summary shows summaryOn or summaryOff.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View button = holder.findViewById(android.R.id.checkbox);
        // The listener is removed before setChecked so that restoring the bound state does not
        // fire onCheckedChanged and call callChangeListener. Without this, a reused row view
        // holding a different state would report a change the user never made.
        if (button instanceof CompoundButton) {
            ((CompoundButton) button).setOnCheckedChangeListener(null);
            ((CompoundButton) button).setChecked(isChecked());
            ((CompoundButton) button).setOnCheckedChangeListener(mListener);
        }
        syncSummaryView(holder);
    }

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        Listener() {
        }

        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // A rejected change flips the button back to its old state. An accepted one is stored
            // through setChecked, which updates the persisted value and the dependents.
            if (!SeslwRadioButtonPreference.this.callChangeListener(Boolean.valueOf(isChecked))) {
                compoundButton.setChecked(!isChecked);
            } else {
                SeslwRadioButtonPreference.this.setChecked(isChecked);
            }
        }
    }
}

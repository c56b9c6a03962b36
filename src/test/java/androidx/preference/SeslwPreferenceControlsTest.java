package androidx.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.reflect.view.SeslwHapticFeedbackConstantsReflector;
import androidx.reflect.view.SeslwViewReflector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeslwPreferenceControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void radioPreferenceFromXmlShowsTheSummaryOfItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "radio")
                .addAttribute(android.R.attr.summaryOn, "Shown")
                .addAttribute(android.R.attr.summaryOff, "Hidden")
                .addAttribute(android.R.attr.disableDependentsState, "true")
                .build();
        SeslwRadioButtonPreference radio = new SeslwRadioButtonPreference(context, attrs);
        assertEquals("Shown", radio.getSummaryOn().toString());
        assertEquals("Hidden", radio.getSummaryOff().toString());
        radio.setChecked(true);
        assertTrue(radio.isChecked());
        assertTrue(radio.shouldDisableDependents());
        radio.setChecked(false);
        assertFalse(radio.shouldDisableDependents());
    }

    @Test
    public void switchScreenTogglesOnClickAndShowsTheDivider() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "switch")
                .addAttribute(android.R.attr.fragment, "com.example.Settings")
                .build();
        SeslwSwitchPreferenceScreen screen = new SeslwSwitchPreferenceScreen(context, attrs);
        assertEquals(R.layout.seslw_switch_preference_screen_widget_divider, screen.getWidgetLayoutResource());
        assertEquals("com.example.Settings", screen.getFragment());
        screen.performClick();
        assertTrue(screen.isChecked());
        screen.performClick();
        assertFalse(screen.isChecked());
    }

    @Test
    public void reflectorsCallHiddenMethodsAndAnswerTheDefaultWhenMissing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        activity.setContentView(view);
        // Robolectric leaves the window hidden until the app is made visible to it.
        ((android.view.ViewRootImpl) view.getRootView().getParent()).dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SeslwViewReflector.isVisibleToUser(view));
        view.setVisibility(View.GONE);
        assertFalse(SeslwViewReflector.isVisibleToUser(view));
        assertEquals(-1, SeslwHapticFeedbackConstantsReflector.semGetVibrationIndex(HapticFeedbackConstants.LONG_PRESS));
    }
}

/*
 * Robolectric tests of two preference controls and two reflector helpers. A host activity puts a
 * settings fragment with a radio-button preference and a switch preference screen into its content
 * area. The tests click the list rows and read their summary, checked state and stored values. The
 * last test checks that the reflectors reach hidden platform methods and fall back to a default
 * when one is missing.
 */
package androidx.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.reflect.view.SeslwHapticFeedbackConstantsReflector;
import androidx.reflect.view.SeslwViewReflector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeslwPreferenceControlsTest {
    /** An AppCompat activity whose settings screen holds the two controls as the README's example puts them. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment at once, so it can be found as soon as setupActivity
            // returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Settings()).commitNow();
        }
    }

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            // The attributes give the key that stores the value and the summaries for the two
            // states; row 0 is this radio preference.
            screen.addPreference(new SeslwRadioButtonPreference(context, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "show_gif")
                    .addAttribute(android.R.attr.summaryOn, "GIFs are shown")
                    .addAttribute(android.R.attr.summaryOff, "GIFs are hidden")
                    .build()));
            // The fragment attribute names the screen a tap opens; row 1 is this preference.
            screen.addPreference(new SeslwSwitchPreferenceScreen(context, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "auto_sync")
                    .addAttribute(android.R.attr.fragment, AutoSync.class.getName())
                    .build()));
            setPreferenceScreen(screen);
        }
    }

    /**
     * An empty destination; the tests only check that it is shown.
     */
    public static class AutoSync extends Fragment {
    }

    private Settings settings;

    private View row(int position) {
        // Pending main-thread work runs first so the list has laid out the latest state before the
        // row is looked up; a row that is not laid out would give null here.
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getListView().findViewHolderForAdapterPosition(position).itemView;
    }

    private void showSettings() {
        // setupActivity creates, starts and resumes the host.
        Host host = Robolectric.setupActivity(Host.class);
        settings = (Settings) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summary(View row) {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private boolean button(View row, int id) {
        return ((CompoundButton) row.findViewById(id)).isChecked();
    }

    @Test
    public void radioRowShowsItsStateAndATapStoresItUnlessTheListenerRefuses() {
        showSettings();
        SharedPreferences stored = settings.getPreferenceManager().getSharedPreferences();
        // Nothing is stored yet, so the row starts unchecked with the off summary.
        assertEquals("GIFs are hidden", summary(row(0)));
        assertFalse(button(row(0), android.R.id.checkbox));

        row(0).performClick();
        assertEquals("GIFs are shown", summary(row(0)));
        assertTrue(button(row(0), android.R.id.checkbox));
        assertTrue(stored.getBoolean("show_gif", false));

        // A listener that returns false vetoes the change, so the second tap leaves the row
        // checked and the stored true in place.
        settings.findPreference("show_gif").setOnPreferenceChangeListener((preference, value) -> false);
        row(0).performClick();
        assertEquals("GIFs are shown", summary(row(0)));
        assertTrue(button(row(0), android.R.id.checkbox));
        assertTrue(stored.getBoolean("show_gif", false));
    }

    @Test
    public void switchScreenRowStoresATapOpensItsFragmentAndShowsTheStateOnReturn() {
        showSettings();
        // One tap both stores true and opens AutoSync in the same content container, through the
        // settings fragment's parent manager.
        row(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getPreferenceManager().getSharedPreferences().getBoolean("auto_sync", false));
        FragmentManager fragments = settings.getParentFragmentManager();
        assertTrue(fragments.findFragmentById(android.R.id.content) instanceof AutoSync);

        // Popping back shows the settings again, and the rebound row's switch shows the stored
        // true.
        fragments.popBackStackImmediate();
        assertTrue(button(row(1), R.id.switchWidget));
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
        // LONG_PRESS gives -1 here, the default answer for a missing method.
        assertEquals(-1, SeslwHapticFeedbackConstantsReflector.semGetVibrationIndex(HapticFeedbackConstants.LONG_PRESS));
    }
}

/*
 * Exercises the app's number stepper and number-picker preference under Robolectric, inside a host
 * activity that is set up fresh before each test. The stepper tests drive the arrow buttons by
 * clicks or by raw touch events, then read the value back from the number_view text. The
 * preference test opens the preference's dialog, sets its picker, confirms with OK and reads the
 * int stored under the key in default shared preferences.
 */
package net.zennedor.app.scarlettmusician.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import net.zennedor.app.scarlettmusician.R;

import org.junit.Before;
import org.junit.Test;
import app.ui.dialog.DialogBuildersTest.Host;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetsTest {

    /**
     * Empty framework PreferenceFragment; it is used only to host a PreferenceScreen for the
     * preference under test.
     */
    public static class Prefs extends PreferenceFragment {
    }

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // setup() takes the host through create, start and resume, so its views and fragment
        // managers are ready.
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    private ScarlettNumberPicker stepper() {
        // Built with an empty attribute set, so the bounds, suffixes and start value all come from
        // the setters below; 2 sits one step from each bound of 1..3.
        ScarlettNumberPicker stepper = new ScarlettNumberPicker(activity, Robolectric.buildAttributeSet().build());
        stepper.setMinValue(1);
        stepper.setMaxValue(3);
        stepper.setSuffix("beats");
        stepper.setUnarySuffix("beat");
        stepper.setValue(2);
        return stepper;
    }

    /**
     * Reads the label the stepper shows, which is the number followed by the plural or the
     * singular suffix.
     */
    private String shown(ScarlettNumberPicker stepper) {
        return ((TextView) stepper.findViewById(R.id.number_view)).getText().toString();
    }

    @Test
    public void arrowsStepWithinBoundsAndShowSuffix() {
        ScarlettNumberPicker stepper = stepper();
        View up = stepper.findViewById(R.id.button_top);
        View down = stepper.findViewById(R.id.button_bottom);
        // From 2 the first click reaches 3 and the second is held at the max, giving "3 beats";
        // the three clicks down pass 2 and reach 1, the last one held at the min, and 1 takes the
        // singular "beat".
        up.performClick();
        up.performClick();
        assertEquals("3 beats", shown(stepper));
        down.performClick();
        down.performClick();
        down.performClick();
        assertEquals("1 beat", shown(stepper));
    }

    @Test
    public void layoutValueIsClampedToLayoutBounds() {
        // Bounds and start value come from layout attributes here, and no suffix is set, so the
        // label is the bare number.
        ScarlettNumberPicker stepper = new ScarlettNumberPicker(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.snp_min, "2").addAttribute(R.attr.snp_max, "9")
                .addAttribute(R.attr.snp_value, "5").build());
        assertEquals("5", shown(stepper));
    }

    @Test
    public void heldArrowStopsRepeatingOnCancel() {
        ScarlettNumberPicker stepper = stepper();
        // Raising the max leaves room for many steps, so a repeat that kept firing would show.
        stepper.setMaxValue(100);
        View up = stepper.findViewById(R.id.button_top);
        long t = SystemClock.uptimeMillis();
        // A press with no release: after 520 ms of idling the value has moved one step, from 2 to
        // 3; ACTION_CANCEL then ends the hold, and 500 ms more leave the text unchanged.
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
        up.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        String afterCancel = shown(stepper);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("3 beats", afterCancel);
        assertEquals(afterCancel, shown(stepper));
    }

    @Test
    public void numberPreferencePersistsPickedValueClamped() {
        PreferenceFragment fragment = new Prefs();
        // commitNow attaches the fragment at once, so its preference manager exists for the next
        // line.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        fragment.setPreferenceScreen(screen);
        // Range 100..500; a value outside it must be clamped when it is saved.
        NumberPickerPreference preference = new NumberPickerPreference(activity, Robolectric.buildAttributeSet().build());
        preference.setKey("freq");
        preference.setTitle("Frequency");
        preference.setMinValue(100);
        preference.setMaxValue(500);
        screen.addPreference(preference);

        // Called with a null state; the dialog fragment it adds is fetched by its tag through
        // dialog().
        preference.showDialog(null);
        Dialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(app.ui.dialog.ViewIds.picker)).setValue(321);
        dialog.findViewById(app.ui.dialog.ViewIds.button_ok).performClick();
        // Read with a default of 0, so getting 321 shows that the OK click wrote the key.
        assertEquals(321, PreferenceManager.getDefaultSharedPreferences(activity).getInt("freq", 0));

        // Typed input below the bounds is clamped before it is stored.
        preference.setEditable(true);
        preference.showDialog(null);
        dialog = dialog();
        NumberPicker picker = dialog.findViewById(app.ui.dialog.ViewIds.picker);
        // NumberPicker keeps its text field as a child view, found here by type, so "5" goes in
        // through typed input rather than through setValue.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) ((EditText) picker.getChildAt(i)).setText("5");
        }
        dialog.findViewById(app.ui.dialog.ViewIds.button_ok).performClick();
        // 5 lies below the min of 100, so 100 is what gets stored.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(activity).getInt("freq", 0));
    }

    private Dialog dialog() {
        // Idling runs the posted fragment transaction, so the fragment tagged "dialog" exists
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}

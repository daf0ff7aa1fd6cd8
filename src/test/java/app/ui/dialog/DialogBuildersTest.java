/*
 * Robolectric tests that show each dialog builder from a themed host activity, work the dialog's
 * views and buttons, and check what reaches the selection or confirm listener. The tests expect
 * the builders to show a DialogFragment tagged "dialog", which shown() looks up. Every click is
 * followed by idling the main looper. Selection listeners record into the shared picked list, so a
 * test can check both that OK delivers a value and that Cancel adds none.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The dialog builders, hosted in a plain AppCompatActivity as their callers host them. */
@RunWith(RobolectricTestRunner.class)
public class DialogBuildersTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is already in place when AppCompat sets
            // up the activity, and the dialogs shown from it inherit its attributes.
            setTheme(R.style.ThemeScarlett);
            super.onCreate(savedInstanceState);
        }
    }

    private AppCompatActivity activity;
    /**
     * Holds every value the selection listeners deliver, in order; JUnit creates a fresh test
     * instance for each test, so each test starts with an empty list.
     */
    private final List<Integer> picked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    private Dialog shown() {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, such as listener calls and
        // dismissal, before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NumberPickerBuilder numberPicker() {
        // A range of 0 to 10 with 3 preselected. applyThemeStyle returns the builder, so tests can
        // chain more settings before calling show.
        return ThemeUtils.applyThemeStyle(new NumberPickerBuilder(activity)
                .setEditable(false).setMinValue(0).setMaxValue(10).setDefaultValue(3)
                .setTitleResId(R.string.app_name).setSelectionListener(picked::add)
                .setOkText(R.string.ok).setCancelText(R.string.cancel), activity);
    }

    @Test
    public void numberPickerReturnsPickedValueOnOkOnly() {
        numberPicker().show();
        Dialog dialog = shown();
        NumberPicker picker = dialog.findViewById(ViewIds.picker);
        picker.setValue(7);
        click(dialog, ViewIds.button_ok);
        assertEquals(List.of(7), picked);

        // A second dialog comes from a fresh builder; setting it to 9 and then cancelling must
        // leave the list holding only the earlier 7.
        numberPicker().show();
        dialog = shown();
        ((NumberPicker) dialog.findViewById(ViewIds.picker)).setValue(9);
        click(dialog, ViewIds.button_cancel);
        assertEquals(List.of(7), picked);
        // dialog now refers to the second dialog, so this checks that Cancel dismissed it.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void numberPickerWrapsWhenAsked() {
        numberPicker().setWrapSelectorWheel(true).show();
        assertTrue(((NumberPicker) shown().findViewById(ViewIds.picker)).getWrapSelectorWheel());
    }

    /** Native graphics, so the NumberPicker shows its labels for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editablePickerWithLabelsResizesForTheKeyboardAndReturnsTheTypedItem() {
        numberPicker().setEditable(true).setAdjustResize(true)
                .setDisplayedValues(new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"}).show();
        Dialog dialog = shown();
        // Only the adjust bits of softInputMode are compared, because the same field also carries
        // the soft input state bits.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                dialog.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // The user types the label of item 9 into the picker's text field.
        ((TextView) ((NumberPicker) dialog.findViewById(ViewIds.picker)).getChildAt(0)).setText("j");
        click(dialog, ViewIds.button_ok);
        // The label "j" is the tenth entry, so the typed text maps to index 9 of the 0 to 10
        // range.
        assertEquals(List.of(9), picked);
    }

    @Test
    public void radioPickerReturnsChosenIndex() {
        new RadioPickerBuilder(activity).setItems(new CharSequence[]{"a", "b", "c"})
                .setSelectionListener(picked::add).setOkText(R.string.ok).setCancelText(R.string.cancel).show();
        Dialog dialog = shown();
        ((RadioGroup) dialog.findViewById(ViewIds.radio_group)).getChildAt(2).performClick();
        // Clicking the third radio button selects it, and OK then reports index 2.
        click(dialog, ViewIds.button_ok);
        assertEquals(List.of(2), picked);
    }

    @Test
    public void gridPickerReturnsChosenIndex() {
        List<View> cells = new ArrayList<>();
        // The factory makes each cell a zero-width TextView with weight 1 that stretches across
        // its column, and records it in cells so the test can click one directly.
        new GridPickerBuilder(activity).setColumnCount(3).setItems(new CharSequence[]{"x", "y", "z", "w"})
                .setSelectedIndex(0).setHighlightColour(0xFFFF0000)
                .setItemViewFactory(item -> {
                    TextView cell = new TextView(activity);
                    cell.setText(item);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
                    params.width = 0;
                    cell.setLayoutParams(params);
                    cells.add(cell);
                    return cell;
                })
                .setSelectionListener(picked::add).setOkText(R.string.ok).setCancelText(R.string.cancel).show();
        // Clicking the fourth cell moves the selection from the preset 0 to index 3, which OK then
        // reports.
        cells.get(3).performClick();
        click(shown(), ViewIds.button_ok);
        assertEquals(List.of(3), picked);
    }

    @Test
    public void messageDialogConfirmsOnOkOnly() {
        // A one-element array lets the lambda increment a count it could not reassign.
        int[] confirmed = {0};
        MessageDialogBuilder builder = new MessageDialogBuilder(activity).setMessage("Reset?")
                .setTitle("Reset").setOkText(R.string.ok).setCancelText(R.string.cancel)
                .setOnConfirmListener(() -> confirmed[0]++);
        builder.show();
        Dialog dialog = shown();
        assertEquals("Reset?", ((TextView) dialog.findViewById(ViewIds.text)).getText().toString());
        click(dialog, ViewIds.button_cancel);
        assertEquals(0, confirmed[0]);

        // The same builder is shown again for the OK path.
        builder.show();
        click(shown(), ViewIds.button_ok);
        assertEquals(1, confirmed[0]);
    }
}

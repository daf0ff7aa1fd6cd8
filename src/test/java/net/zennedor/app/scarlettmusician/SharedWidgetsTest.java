/*
 * Tests three shared widgets under Robolectric: SetListDialog is driven through its real views
 * with a list it edits in place, RadioButtonView is measured, laid out and drawn by hand so touch
 * and key events land on known entries, and Stopwatch runs against the main looper's clock moved
 * on with idleFor. Each test starts from a Host activity built in setUp, whose fragment manager
 * shows the dialogs. Work a click posts to the main looper only runs once a test idles the looper,
 * so tests idle before checking its effects.
 */
package net.zennedor.app.scarlettmusician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import app.ui.dialog.DialogBuildersTest.Host;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

    /**
     * A minimal NamedItem whose name is a plain mutable field, so renames made by the dialog and
     * reads made by the tests see the same value.
     */
    static class Item extends NamedItem {
        String name;

        Item(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }
    }

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Shows a SetListDialog over the given list itself, so saves and deletes made through the
     * dialog show up in items. Each selection the dialog reports is appended to selected. The
     * selected item starts as an Item with a null name.
     */
    private SetListDialog<Item> setList(ArrayList<Item> items, List<Item> selected) {
        SetListDialog<Item> dialog = new SetListDialog<>();
        dialog.setItems(items);
        dialog.setSelectedItem(new Item(null));
        dialog.setOnItemSelectedListener(selected::add);
        dialog.show(activity.getSupportFragmentManager());
        return dialog;
    }

    /**
     * Types a name and presses save, as a user would; the dialog's answer is read back from the
     * latest toast or from the list.
     */
    private void save(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.name_input)).setText(name);
        dialog.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void setListSavesOnlyNewNamesAndDeletes() {
        ArrayList<Item> items = new ArrayList<>();
        items.add(new Item("Intro"));
        Dialog dialog = setList(items, new ArrayList<>()).getDialog();

        // An empty name and a name already in the list are both refused with a toast, and the list
        // keeps its single entry; new names are appended in the order saved, at indices 1 and 2.
        save(dialog, "");
        assertEquals(activity.getString(R.string.set_list_name_empty), ShadowToast.getTextOfLatestToast());
        save(dialog, "Intro");
        assertEquals(activity.getString(R.string.set_list_name_exists, "Intro"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, items.size());
        save(dialog, "Verse");
        save(dialog, "Chorus");
        assertEquals("Verse", items.get(1).getName());
        assertEquals("Chorus", items.get(2).getName());

        LinearLayout list = dialog.findViewById(R.id.list);
        // The long click is what shows the row's delete button; deleting row 0 removes Intro, so
        // Verse moves up to index 0 and two items remain.
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals(2, items.size());
        assertEquals("Verse", items.get(0).getName());
    }

    @Test
    public void setListSelectsTappedItem() {
        ArrayList<Item> items = new ArrayList<>();
        items.add(new Item("A"));
        items.add(new Item("B"));
        List<Item> selected = new ArrayList<>();
        SetListDialog<Item> dialog = setList(items, selected);
        ((LinearLayout) dialog.getDialog().findViewById(R.id.list)).getChildAt(1).performClick();
        // Runs whatever the click posted to the main looper; only then are the selection and the
        // dismissed dialog, with getDialog returning null, expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", selected.get(0).getName());
        assertNull(dialog.getDialog());
    }

    @Test
    public void radioButtonViewReportsTappedAndCheckedIndex() {
        // An empty attribute set, so the view takes its defaults as if inflated with no
        // attributes.
        RadioButtonView view = new RadioButtonView(activity, Robolectric.buildAttributeSet().build());
        view.setEntries(new CharSequence[]{"C", "D", "E"});
        // Sizes the view to exactly 300 by 60 px with no parent, so touch coordinates map onto
        // known entries.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 60);
        List<Integer> clicked = new ArrayList<>();
        view.setOnClickListener((RadioButtonView.OnEntryClickListener) clicked::add);

        // A down and up at x=250, near the right edge, pick the last of three entries, index 2;
        // the Enter key then reports the checked entry, which that tap made index 2, hence two 2s.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 30, 0));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of(2, 2), clicked);

        // More entries at the same size: every entry gets a cell to draw in.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888));
        // Each change of entries is drawn before the tap, then x=280 near the right edge is
        // expected on the last entry: index 3 of four, then index 4 of five after addEntry.
        view.setEntries(new CharSequence[]{"C", "D", "E", "F"});
        view.draw(canvas);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 280, 30, 0));
        assertEquals(3, (int) clicked.get(2));
        view.addEntry("G");
        view.draw(canvas);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 280, 30, 0));
        assertEquals(4, (int) clicked.get(3));

        // Fewer entries than the checked index: the first is checked.
        view.setEntries(new CharSequence[]{"C", "D"});
        view.draw(canvas);
        // The checked index was 4 after the last tap; with only two entries left, Enter reports 0.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, (int) clicked.get(4));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radioButtonViewMadeInCodeShowsNewColoursAndTextSize() {
        // Built with the code-only constructor; the height is measured unconstrained before and
        // after setTextSize(44f), and the larger text must give a taller view.
        RadioButtonView view = new RadioButtonView(activity);
        view.setEntries(new CharSequence[]{"C", "D", "E"});
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(width, View.MeasureSpec.UNSPECIFIED);
        int height = view.getMeasuredHeight();
        view.setTextSize(44f);
        view.measure(width, View.MeasureSpec.UNSPECIFIED);
        assertTrue(view.getMeasuredHeight() > height);

        // Entry 0 is checked, so x=5 lies on the checked background and x=105, in the second of
        // three entries across 300 px, on the unchecked one; native graphics mode makes the drawn
        // pixels real and readable.
        view.setCheckedBackgroundColour(Color.RED);
        view.setUncheckedBackgroundColour(Color.GREEN);
        view.layout(0, 0, 300, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(300, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(105, 5));
    }

    @Test
    public void stopwatchCountsOnlyRunningTime() {
        List<Long> ticks = new ArrayList<>();
        // The test expects one listener tick per 1000 ms of running time: three ticks after 3000
        // ms.
        Stopwatch stopwatch = new Stopwatch(1000);
        // The stopwatch is started and then resumed twice, before and after the listener is set,
        // and the 3000 ms that follow are still counted only once.
        stopwatch.start();
        stopwatch.resume();
        stopwatch.setListener(ticks::add);
        stopwatch.resume();
        idle(3000);
        assertEquals(3000, stopwatch.getElapsedTime());
        assertEquals(3, ticks.size());
        // The 5000 ms spent paused are not counted, so 3000 + 2000 gives 5000.
        stopwatch.pause();
        idle(5000);
        stopwatch.resume();
        idle(2000);
        assertEquals(5000, stopwatch.getElapsedTime());

        // Added time is kept across a parcel.
        stopwatch.addTime(700);
        // The parcel is rewound to position 0 before reading, as createFromParcel reads from the
        // current position; 5000 plus the 700 added gives 5700.
        Parcel parcel = Parcel.obtain();
        stopwatch.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(5700, Stopwatch.CREATOR.createFromParcel(parcel).getElapsedTime());
    }

    /**
     * Moves the main looper's clock forward, running each task that falls due on the way, such as
     * the stopwatch's ticks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

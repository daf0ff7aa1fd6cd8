/*
 * Drives the scales, chords and fingering screens through MainActivity under Robolectric. The
 * tests check what the staff shows, which MIDI notes are sent and which choices survive leaving
 * and reopening a screen. start marks products as owned and launches SplashActivity, then
 * MainActivity, on the reference tab. open taps a list row and keeps the opened child view in
 * screen, which click, tap, text, staff and highlights then read, so start and open must come
 * first. App time moves only through idle, await, turn and untilNotes. notesOn reads
 * MidiDriver.messages from a size captured before an action, so each check counts only the notes
 * sent after it.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.woxthebox.draglistview.DragListView;

import app.ui.dialog.ViewIds;

import net.zennedor.android.keyview.InstrumentView;
import net.zennedor.android.staffview.StaffNote;
import net.zennedor.android.widget.EasyRecyclerView;
import net.zennedor.app.scarlettmusician.CryptoUtil;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.RadioButtonView;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;
import net.zennedor.app.scarlettmusician.piano.NoteNameFormatter;
import net.zennedor.app.scarlettmusician.referencedatabase.DatabaseManager;

import org.billthefarmer.mididriver.MidiDriver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The scales, chords and fingering screens, each opened from the reference list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferenceScreensTest {
    /**
     * Prefix of every product id; start appends the short names the tests pass, such as scales or
     * chords.
     */
    private static final String P = "net.zennedor.app.scarlettmusician.product.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start and torn down in close, so every test must call start before using any helper.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * View of the fragment in ReferenceFragment's container; each open call replaces it, and every
     * screen helper reads it.
     */
    private View screen;

    /** Owns the products (billing stand-in, and the flag a past purchase sync stored) and starts the app on the reference page. */
    private void start(String... products) throws Exception {
        // Preferences are written before either activity is built, so both read them at creation;
        // the tab value selects the reference page.
        SharedPreferences.Editor e = prefs.edit().putString("pref_key_ref_data_base_url", "http://127.0.0.1:9/")
                .putInt("version_code", 58).putInt(app.getString(R.string.pref_key_current_tab), 3);
        // Every known product is reset to unowned first, so only the names passed to this call
        // count as bought.
        for (String id : ReferenceListFragment.productIds) BillingProcessor.setOwnedForTest(id, false);
        for (String p : products) {
            BillingProcessor.setOwnedForTest(P + p, true);
            // The preference key and the encryption input are both the full product id, so each
            // owned product gets its own flag.
            e.putString(P + p, CryptoUtil.encrypt(P + p, "true"));
        }
        // commit rather than apply writes at once, before the activities below read the
        // preferences.
        e.commit();
        // Binding to the metronome service then fails, so the activities start without a running
        // audio service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the exact intent SplashActivity started, including whatever
        // extras it added.
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // idle(0) runs one 50 ms step and one draw, so the first layout is done before open looks
        // for list rows.
        idle(0);
    }

    @After
    public void close() {
        // Runs after every test and depends on start having set controller.
        controller.pause().stop().destroy();    // screens stop their timers and sound
    }

    /** Taps the list row with this title and returns the screen it opens. */
    private View open(String title) {
        // Only rows already laid out as children are checked, so the wanted title must be on
        // screen; a title that matches several rows clicks each of them.
        RecyclerView list = ((DragListView) main.findViewById(R.id.drag_list_view)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) row.performClick();
        }
        // 500 ms lets the fragment transaction finish before the new child fragment is looked up.
        idle(500);
        // The screens live in ReferenceFragment's child fragment manager under the container id,
        // not in the activity's own manager.
        Fragment reference = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReferenceFragment).findFirst().get();
        screen = reference.getChildFragmentManager().findFragmentById(R.id.container).getView();
        return screen;
    }

    private void back() {
        // Back plus 500 ms of idling returns to the list, so open can tap another row.
        main.onBackPressed();
        idle(500);
    }

    /** Lets ms of app time pass, drawing a frame every 50 ms as the screen would. */
    private void idle(int ms) {
        View decor = main.getWindow().getDecorView();
        // Each side is one pixel larger than the decor view, because Bitmap.createBitmap rejects a
        // zero width or height before the first layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth() + 1, decor.getHeight() + 1, Bitmap.Config.ARGB_8888));
        // The loop includes both ends, so idle(0) runs one 50 ms step and idle(500) runs eleven,
        // 550 ms in all.
        for (int t = 0; t <= ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    /** Waits in real time, for the worker threads and the 500 ms fingering flasher. */
    private void await(int ms) throws InterruptedException {
        // Each 50 ms real sleep is followed by one 50 ms step of app time, so real-time threads
        // and main-looper timers move together; await(100) sleeps twice.
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            idle(0);
        }
    }

    /** Turns a wheel by some steps with the keypad, as a user would. */
    private void turn(NumberPicker picker, int steps) {
        // The sign of steps picks the direction: positive sends DPAD_DOWN, negative DPAD_UP, and
        // zero sends no keys and only idles.
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // Eight 50 ms steps make 400 ms per key, each followed by computeScroll, so the
            // wheel's scroll animation settles and reports its value before the next key.
            for (int t = 0; t < 8; t++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                picker.computeScroll();
            }
        }
        idle(300);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(300);
    }

    /** Taps entry i of a RadioButtonView of n entries. */
    private void tap(int id, int i, int n) {
        RadioButtonView group = screen.findViewById(id);
        // Orientation 0 is horizontal, so entries sit side by side; otherwise they stack from top
        // to bottom.
        boolean across = group.getOrientation() == 0;
        // The touch lands in the centre of slot i: with a width of 700 and n of 7, entry 1 is hit
        // at x 150.
        float x = across ? (i + .5f) * group.getWidth() / n : group.getWidth() / 2f;
        float y = across ? group.getHeight() / 2f : (i + .5f) * group.getHeight() / n;
        // A down and an up at the same point and time form a tap for the view's touch handling.
        group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** The open dialog of the number picker and message builders. */
    private Dialog dialog() {
        // The builders' dialogs are DialogFragments tagged dialog in the activity's support
        // fragment manager, not in a screen's child manager.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Picks the value steps below the shown one in the picker dialog and presses OK. */
    private void pick(int steps) {
        Dialog dialog = dialog();
        turn(dialog.findViewById(ViewIds.picker), steps);
        dialog.findViewById(ViewIds.button_ok).performClick();
        idle(300);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The staff's note groups, each as its MIDI numbers joined by "+". */
    @SuppressWarnings("unchecked")
    private List<String> staff() {
        // The staff keeps its note groups in an EasyRecyclerView whose items are pairs of a note
        // list and an index.
        EasyRecyclerView notes = screen.findViewById(R.id.staff).findViewById(R.id.notes_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < notes.getItemCount(); i++) {
            StringBuilder group = new StringBuilder();
            for (StaffNote n : ((Pair<ArrayList<StaffNote>, Integer>) notes.getItem(i)).first) {
                // A C major chord reads 60+64+67, and a single note reads 60.
                group.append(group.length() > 0 ? "+" : "").append(n.getMidi());
            }
            out.add(group.toString());
        }
        return out;
    }

    /** The highlight (root index) of each staff group. */
    @SuppressWarnings("unchecked")
    private List<Integer> highlights() {
        EasyRecyclerView notes = screen.findViewById(R.id.staff).findViewById(R.id.notes_list);
        List<Integer> out = new ArrayList<>();
        // Keeps only the second value of each pair, which the tests compare against lists such as
        // -1, 0, -1.
        for (int i = 0; i < notes.getItemCount(); i++) out.add(((Pair<Object, Integer>) notes.getItem(i)).second);
        return out;
    }

    /** Notes switched on at the MIDI stand-in since message number from. */
    private static List<Integer> notesOn(int from) {
        List<Integer> out = new ArrayList<>();
        List<byte[]> sent = MidiDriver.messages;
        // The read holds the list's monitor while it walks the sublist from the mark to the
        // current end.
        synchronized (sent) {
            // A status byte whose high nibble is 0x9 is a MIDI Note On on any channel, and byte 1
            // is the note number.
            for (byte[] m : sent.subList(from, sent.size())) if ((m[0] & 0xF0) == 0x90) out.add((int) m[1]);
        }
        return out;
    }

    /** Runs the app's queued work task by task (the clock jumps to each) until n notes sounded since mark; returns the time. */
    private static long untilNotes(int mark, int n) {
        // runOneTask runs the next queued main-looper task and moves the clock to its time, so
        // notes arrive in scheduled order without a fixed wait; the 5000 limit ends the loop if
        // too few notes ever sound.
        for (int i = 0; i < 5000 && notesOn(mark).size() < n; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Subtracting two returned times gives the gap between notes, such as 400 ms between the
        // first and second scale notes.
        return SystemClock.uptimeMillis();
    }

    private static List<String> split(String s) {
        // Turns the comma lists used in assertions into strings, so 60,62 becomes 60 and 62.
        return List.of(s.split(","));
    }

    // ---- Scales

    private void openScales() throws Exception {
        open("Scales");
        // The loader is hidden once the scale data is ready; the wait is at most 200 rounds of
        // about 50 ms of real time, after which the assertions run regardless.
        for (int i = 0; i < 200 && screen.findViewById(R.id.loader).getVisibility() != View.GONE; i++) await(50);
        idle(300);
    }

    @Test
    public void scaleChoicesShowSequenceUpAndDownAndAreKept() throws Exception {
        start("scales");
        openScales();
        // C major on the default choices, up and back down: 15 notes.
        assertEquals(split("60,62,64,65,67,69,71,72,71,69,67,65,64,62,60"), staff());

        turn(screen.findViewById(R.id.picker_note), 1);        // D
        turn(screen.findViewById(R.id.picker_accidental), -1); // flat
        turn(screen.findViewById(R.id.picker_scale), 1);       // natural minor
        assertEquals(split("61,63,64,66,68,69,71,73,71,69,68,66,64,63,61"), staff());
        turn(screen.findViewById(R.id.picker_interval), 2);    // triads
        List<String> triads = split("61,64,68,73,68,64,61");
        assertEquals(triads, staff());

        // Leaving and reopening builds a new screen, so the same triads show only if the choices
        // were stored.
        back();
        openScales();
        assertEquals(triads, staff());
    }

    @Test
    public void scalePlaysStepByStepWithHighlightAndRepeats() throws Exception {
        start("scales");
        openScales();
        List<Integer> scale = List.of(60, 62, 64, 65, 67, 69, 71, 72, 71, 69, 67, 65, 64, 62, 60);
        // The message count before starting, so notesOn sees only the notes of this run.
        int mark = MidiDriver.messages.size();
        screen.findViewById(R.id.start_button).performClick();
        long first = untilNotes(mark, 1);
        assertEquals(400, untilNotes(mark, 2) - first, 20);      // a note every 400 ms
        // While the second note sounds, the second staff group is the only one with highlight 0.
        assertEquals(List.of(-1, 0, -1), highlights().subList(0, 3));
        // Fifteen notes at 400 ms take 6 s, so 7 s of app time covers the whole run and its end.
        idle(7000);
        assertEquals(scale, notesOn(mark));                     // stopped by itself at the end

        // With repeat on, the scale starts again after its last note.
        click(R.id.repeat_button);
        mark = MidiDriver.messages.size();
        click(R.id.start_button);
        // 17 notes are one full pass of 15 plus the first two notes of the next pass.
        untilNotes(mark, 17);
        List<Integer> played = notesOn(mark);
        assertEquals(scale, played.subList(0, 15));
        assertEquals(List.of(60, 62), played.subList(15, 17));  // and over again
        // A second press of start stops playback, so no note is added during the following second.
        click(R.id.start_button);
        int stopped = notesOn(mark).size();
        idle(1000);
        assertEquals(stopped, notesOn(mark).size());
    }

    @Test
    public void scaleClefAndTransposePickers() throws Exception {
        start("scales");
        openScales();
        click(R.id.clef_button);
        // One step in the clef picker selects bass.
        pick(1);
        idle(300);
        assertEquals("Bass", text(R.id.label_clef));
        assertEquals("81", staff().get(0));                     // C4 sits where A5 does on the treble staff

        click(R.id.transpose_button);
        // Two steps in the transpose picker select a B♭ instrument, so the written C, MIDI 60, is
        // sent as 58.
        pick(2);
        idle(300);
        assertEquals("C = B♭", text(R.id.label_transpose));
        int mark = MidiDriver.messages.size();
        screen.findViewById(R.id.start_button).performClick();
        // Only the first note is awaited, and the check covers that note alone.
        untilNotes(mark, 1);
        assertEquals(List.of(58), notesOn(mark));               // sounds a tone lower
    }

    // ---- Chords

    @Test
    public void chordChoicesPlayTheChordAndAddShowsIt() throws Exception {
        start("chords");
        open("Chords");
        // Marked before the taps because each tap plays the chosen chord at once; the check reads
        // only the last three notes.
        int mark = MidiDriver.messages.size();
        tap(R.id.note_group, 1, 7);        // D
        tap(R.id.accidental_group, 2, 3);  // sharp
        tap(R.id.mode_group, 1, 2);        // Number
        tap(R.id.chord_group, 12, 21);     // V: A#, C##, E#
        // The last three Note On messages are the chord played for the final tap.
        assertEquals(List.of(70, 74, 77), notesOn(mark).subList(notesOn(mark).size() - 3, notesOn(mark).size()));
        ((RadioButton) screen.findViewById(R.id.inversion_first)).performClick();
        idle(100);
        List<Integer> on = notesOn(mark);
        // The first inversion moves the root 70 up an octave to 82, while 74 and 77 stay.
        assertEquals(List.of(82, 74, 77), on.subList(on.size() - 3, on.size()));
        // Add puts the sounding chord on the staff as one group, inversion included.
        click(R.id.add_button);
        assertEquals(List.of("82+74+77"), staff());
    }

    @Test
    public void chordProgressionEditsAndPlaysAtChosenSpeed() throws Exception {
        start("chords");
        open("Chords");
        click(R.id.add_button);            // C E G
        tap(R.id.note_group, 3, 7);
        click(R.id.add_button);            // F A C
        tap(R.id.note_group, 4, 7);
        click(R.id.add_button);            // G B D
        // Delete removes the last chord added, G B D.
        click(R.id.delete_button);
        assertEquals(split("60+64+67,65+69+72"), staff());
        // Reset asks first, and cancel leaves both chords in place.
        click(R.id.reset_button);
        dialog().findViewById(ViewIds.button_cancel).performClick();
        idle(100);
        assertEquals(2, staff().size());

        ((SeekBar) screen.findViewById(R.id.volume_seekbar)).setProgress(0);
        // Volume progress 0 sets the driver volume to 0, yet Note On messages are still recorded,
        // so playback can still be checked.
        assertEquals(0, MidiDriver.volume);
        ((SeekBar) screen.findViewById(R.id.speed_seekbar)).setProgress(2800);   // fastest: 200 ms a chord
        idle(1000);
        int mark = MidiDriver.messages.size();
        screen.findViewById(R.id.start_button).performClick();
        // A chord's three notes arrive together, so three notes mean the first chord sounded.
        long first = untilNotes(mark, 3);
        assertEquals(List.of(60, 64, 67), notesOn(mark));
        assertEquals(List.of(-2, 0), highlights());
        // Six notes mean the second chord sounded; it starts 200 ms after the first, within 20.
        assertEquals(200, untilNotes(mark, 6) - first, 20);
        assertEquals(List.of(60, 64, 67, 65, 69, 72), notesOn(mark));
        idle(1000);
        assertEquals(6, notesOn(mark).size());                   // stopped at the end

        mark = MidiDriver.messages.size();
        screen.findViewById(R.id.start_button).performClick();
        untilNotes(mark, 3);
        screen.findViewById(R.id.start_button).performClick();   // pause on the first chord
        idle(1000);
        assertEquals(List.of(60, 64, 67), notesOn(mark));
        assertEquals(List.of(0, 0), highlights());
        screen.findViewById(R.id.start_button).performClick();   // plays again, from the first chord
        untilNotes(mark, 9);
        // Nine notes: the first chord from before the pause, then both chords again.
        assertEquals(List.of(60, 64, 67, 60, 64, 67, 65, 69, 72), notesOn(mark));

        // This time OK confirms the reset and clears the staff.
        click(R.id.reset_button);
        dialog().findViewById(ViewIds.button_ok).performClick();
        idle(100);
        assertEquals(List.of(), staff());
    }

    @Test
    public void chordProgressionSavedUnderNameLoadsBackAndChoicesAreKept() throws Exception {
        start("chords");
        open("Chords");
        tap(R.id.note_group, 1, 7);        // D F# A
        click(R.id.add_button);
        click(R.id.clef_button);
        // One step in the clef picker selects bass, as on the scales screen.
        pick(1);
        assertEquals("Bass", text(R.id.label_clef));
        assertEquals(List.of("83+87+89"), staff());              // drawn as on the bass staff
        // A second add puts the same D major chord on the staff again, so two groups are saved.
        click(R.id.add_button);

        click(R.id.save_button);
        // The save dialog lives in the chords screen's own child manager, so saveDialog is used
        // here instead of dialog.
        Dialog save = saveDialog();
        ((EditText) save.findViewById(R.id.name_input)).setText("");
        // An empty name is refused with a toast, and nothing is saved.
        save.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.set_list_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.name_input)).setText("Intro");
        save.findViewById(R.id.save_button).performClick();
        // The dialog is dismissed by hand after the successful save.
        save.dismiss();
        idle(300);
        // Clearing the staff lets the load below show that the chords come from storage.
        click(R.id.reset_button);
        dialog().findViewById(ViewIds.button_ok).performClick();
        idle(100);
        assertEquals(List.of(), staff());

        click(R.id.save_button);
        save = saveDialog();
        ((EditText) save.findViewById(R.id.name_input)).setText("Intro");
        // Saving again under the same name is refused, which also shows the first save was stored.
        save.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.set_list_name_exists, "Intro"), ShadowToast.getTextOfLatestToast());
        ViewGroup rows = save.findViewById(R.id.list);
        // The dialog lists the one saved progression, and tapping its row loads both chords back.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        idle(300);
        assertEquals(split("83+87+89,83+87+89"), staff());

        // Reopening the screen restores the bass clef and note index 1 from the stored choices.
        back();
        open("Chords");
        assertEquals("Bass", text(R.id.label_clef));
        assertEquals(1, ((RadioButtonView) screen.findViewById(R.id.note_group)).getCheckedIndex());
        click(R.id.save_button);
        // The saved list still holds exactly one entry, so the refused save added none.
        assertEquals(1, ((ViewGroup) saveDialog().findViewById(R.id.list)).getChildCount());
    }

    private Dialog saveDialog() {
        // Walks the fragment levels: the activity, ReferenceFragment, the chords screen in its
        // container, then that screen's child dialog tagged save_dialogue.
        Fragment reference = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReferenceFragment).findFirst().get();
        Fragment chords = reference.getChildFragmentManager().findFragmentById(R.id.container);
        return ((DialogFragment) chords.getChildFragmentManager().findFragmentByTag("save_dialogue")).getDialog();
    }

    // ---- Fingering charts

    private static String row(int instrument, int note, String keys, int basic, int sharp, String trills) {
        // Builds one INSERT ending in a semicolon, with flat and the other flags at 0 and slurs
        // empty, while keys and trills are quoted; statements from several calls can be joined and
        // split after each semicolon.
        return "INSERT INTO fingering (instrument_id, note_number, fingering, basic, sharp, flat, colourful,"
                + " better_pp, better_ff, clearer, harmonic, slurs, trills) VALUES (" + instrument + ", " + note
                + ", '" + keys + "', " + basic + ", " + sharp + ", 0, 0, 0, 0, 0, 0, '', '" + trills + "');";
    }

    /** Loads flute rows as a download does: the instrument's rows dropped, then one statement per call. */
    private static void loadFluteRows() {
        // DatabaseManager is a singleton, and init is called with the application before any DAO
        // is used.
        DatabaseManager database = DatabaseManager.getInstance();
        database.init(RuntimeEnvironment.getApplication());
        // Dropping instrument 73 first makes the rows below the only flute rows, whatever was
        // stored before.
        database.getFingeringDao().deleteById(73);
        // Three rows for note 81, one of them with trill note 83, and one row for note 69.
        String data = row(73, 81, "101040001000000000", 1, 0, "") + row(73, 81, "100000000000000000", 0, 1, "")
                + row(73, 81, "101010001000200000", 1, 0, "83") + row(73, 69, "111111000000000000", 1, 0, "");
        // The lookbehind (?<=;) splits right after each semicolon and keeps it, so every
        // executeSql call gets one whole statement.
        for (String query : data.split("(?<=;)")) database.executeSql(query);
    }

    /** The states of the flute's six finger holes as drawn: on, off or half (the theme's key colours). */
    private String holes(View item) {
        // Resolved from the activity's theme so they can be compared with the colour filters the
        // view sets on its paint.
        int on = ThemeUtils.getThemeAttributeValue(R.attr.colourKeyOn, main);
        int half = ThemeUtils.getThemeAttributeValue(R.attr.colourKeyHalf, main);
        StringBuilder out = new StringBuilder();
        ((InstrumentView) item.findViewById(R.id.instrument)).draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // The diagram is drawn into a Canvas subclass that records instead of painting,
                // and each drawCircle call appends one character in drawing order.
                Object filter = paint.getColorFilter();
                // PorterDuffColorFilter equality compares colour and mode, so a filter built from
                // the on colour with SRC_IN matches the view's paint; the half colour gives 4, and
                // any other filter or none gives 0.
                out.append(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN).equals(filter) ? "1"
                        : new PorterDuffColorFilter(half, PorterDuff.Mode.SRC_IN).equals(filter) ? "4" : "0");
            }
        });
        // The tests compare the result with six-character strings such as 114100.
        return out.toString();
    }

    private RecyclerView fingerings() {
        // The list of fingering diagrams on the current screen.
        return screen.findViewById(R.id.list);
    }

    @Test
    public void fingeringChartListsDiagramsWithDescriptionsOrEmptyText() throws Exception {
        // Rows go in before start, so the screen finds them when it opens.
        loadFluteRows();
        start("flute_fingering");
        open("Flute Fingerings");
        RecyclerView list = fingerings();
        // Note 81 has three stored rows; the row with a trill is not listed as a plain fingering,
        // which leaves two.
        assertEquals(2, list.getChildCount());
        String a5 = NoteNameFormatter.getInstance().formatNoteName(81).toString();
        // The expected title comes from NoteNameFormatter for note 81 rather than from a literal.
        assertEquals(a5, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Basic", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // The row with basic 0 and sharp 1 is described as an alternative, sharp fingering.
        assertEquals("Alternative, sharp", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertEquals("114100", holes(list.getChildAt(0)));
        assertEquals("100000", holes(list.getChildAt(1)));
        assertEquals(List.of("81"), staff());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_text).getVisibility());

        // The octave picker's bottom button moves 81 down to 69, which has one stored row.
        screen.findViewById(R.id.picker_octave).findViewById(R.id.button_bottom).performClick();
        idle(300);                                              // an octave lower
        assertEquals(List.of("69"), staff());
        assertEquals(1, fingerings().getAdapter().getItemCount());
        turn(screen.findViewById(R.id.picker_note), 1);         // a semitone lower: nothing stored
        assertEquals(List.of("68"), staff());
        // With no rows the list is empty, and the empty text shows in its place.
        assertEquals(0, fingerings().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void trillFlashesBetweenFingeringsAndSoundsBothNotesTransposed() throws Exception {
        loadFluteRows();
        start("flute_fingering");
        open("Flute Fingerings");
        ((RadioButton) screen.findViewById(R.id.radio_trill_whole)).performClick();
        idle(300);
        // A whole-tone trill on 81 adds 83 to the staff and lists only the row whose trill is 83.
        assertEquals(List.of("81", "83"), staff());
        assertEquals(1, fingerings().getChildCount());
        Set<Character> trillKey = new HashSet<>();
        Set<List<Integer>> lit = new HashSet<>();
        // Twelve samples of about 100 ms of real time span more than two 500 ms flashes, so both
        // states are seen.
        for (int i = 0; i < 12; i++) {
            await(100);
            String keys = holes(fingerings().getChildAt(0));
            // The first four holes stay covered in every sample, while character 5 is collected to
            // show that it changes.
            assertEquals("1111", keys.substring(0, 4));
            trillKey.add(keys.charAt(5));
            // Each sample's highlight pattern goes into a set, which keeps each distinct pattern
            // once.
            lit.add(highlights());
        }
        assertEquals(2, trillKey.size());                      // the trill key flashes
        assertTrue(lit.containsAll(Set.of(List.of(0, -1), List.of(-1, 0))));   // and so does the staff note

        int mark = MidiDriver.messages.size();
        // One press of mute lets the trill sound.
        click(R.id.mute_button);
        // 1100 ms of real time covers two flashes, so both notes are heard.
        await(1100);
        List<Integer> on = notesOn(mark);
        assertTrue(on.contains(81) && on.contains(83));

        click(R.id.transpose_button);                          // transposing mutes
        pick(2);
        assertEquals("C = B♭", text(R.id.transpose_label));
        // Sound is turned back on after the transpose muted it.
        click(R.id.mute_button);
        mark = MidiDriver.messages.size();
        await(1100);
        on = notesOn(mark);
        // With the B♭ transposition both notes sound two semitones lower, at 79 and 81, and the
        // untransposed 83 never sounds.
        assertTrue(on.contains(79) && on.contains(81) && !on.contains(83));
    }

    @Test
    public void fingeringChoicesAreKeptPerInstrument() throws Exception {
        loadFluteRows();
        // Both products are owned, so both fingering rows appear in the list.
        start("flute_fingering", "oboe_fingering");
        open("Flute Fingerings");
        turn(screen.findViewById(R.id.picker_note), 2);
        ((RadioButton) screen.findViewById(R.id.radio_trill_half)).performClick();
        idle(300);
        // Two steps down from 81 give 79, and the half-step trill adds 80.
        assertEquals(List.of("79", "80"), staff());
        back();
        // Oboe opens on its defaults, untouched by the flute choices.
        open("Oboe Fingerings");
        assertEquals(List.of("69"), staff());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_note)).isChecked());
        back();
        // Flute gets its own stored note and trill type back.
        open("Flute Fingerings");
        assertEquals(List.of("79", "80"), staff());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_trill_half)).isChecked());
    }
}

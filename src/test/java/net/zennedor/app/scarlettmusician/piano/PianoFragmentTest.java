/*
 * Drives MainActivity on the piano tab under Robolectric and checks what reaches the synth and the
 * screen when keys, the sustain pedal, the octave picker and the instrument dialog are used. Each
 * test calls launch, which seeds the default preferences, goes through SplashActivity and waits
 * until the synth has been sent a program change. touch and the pedal dispatch MotionEvents, and
 * midi reads the static MidiDriver.messages list back as hex strings so they can be compared.
 * Preferences persist when one test tears the activity down and launches again, while launch
 * clears the message list, so messages read after a relaunch come only from that start.
 */
package net.zennedor.app.scarlettmusician.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;


import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;

import app.ui.dialog.ViewIds;
import net.zennedor.android.widget.EasyRecyclerView;
import net.zennedor.android.widget.EasyViewPager;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;

import org.billthefarmer.mididriver.MidiDriver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PianoFragmentTest {

    /**
     * The default preferences are the ones the app reads, so anything a test writes before launch
     * is what the activity starts with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds the activity that is running; close tears down whatever launch built last, including
     * the second activity when a test relaunches.
     */
    private ActivityController<MainActivity> shown;
    private MainActivity main;

    /** Starts the app on the piano page and waits until the synth has its instrument. */
    private void launch() throws InterruptedException {
        // The list is static and outlives activities, so it is cleared here and only messages from
        // this start are looked at.
        MidiDriver.messages.clear();
        // commit writes synchronously, so SplashActivity already sees the values; the tab key
        // makes MainActivity open on the piano page.
        prefs.edit().putInt("version_code", 58).putInt(app.getString(R.string.pref_key_current_tab), 2).commit();
        // With this declaration, binding to the metronome service fails under Robolectric instead
        // of starting it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the exact intent the splash started, so it receives the same
        // extras as on a device.
        shown = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = shown.get();
        // A MIDI program change has status byte c0, so its first appearance marks the synth as
        // having an instrument.
        await(() -> midi().stream().anyMatch(m -> m.startsWith("c0")));
    }

    @After
    public void close() {
        if (shown != null) shown.pause().stop().destroy();
    }

    /** Background work (synth tasks, chord lookup) finishes and its results reach the screen. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // t counts milliseconds, so this polls for at most 20 s; the real sleep lets background
        // threads run, and idling the looper delivers what they posted. A timeout does not fail
        // here, so the caller's asserts report it.
        for (int t = 0; t < 20000 && !done.getAsBoolean(); t += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Runs 200 ms more of main-looper work so UI updates posted after the condition turned
        // true also land.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The MIDI messages the synth got, as hex. */
    private static List<String> midi() {
        List<String> out = new ArrayList<>();
        // Iterates under the list's monitor because background work may add to it during the read.
        synchronized (MidiDriver.messages) {
            for (byte[] m : MidiDriver.messages) {
                StringBuilder s = new StringBuilder();
                // %02x on a byte gives two lowercase hex digits, including for negative bytes;
                // substring(1) then drops the leading space, e.g. {0x90, 0x30, 0x7f} becomes "90
                // 30 7f".
                for (byte b : m) s.append(String.format(" %02x", b));
                out.add(s.substring(1));
            }
        }
        return out;
    }

    /** A finger goes down on (or up from) the lowest row of one of the twelve keys (key_1 = C). */
    private void touch(int action, int keyId) {
        View piano = main.findViewById(R.id.piano_view);
        Rect r = new Rect();
        // Uses the key's sub_key_1 view and its on-screen rectangle, so the touch lands at the
        // centre of that row.
        piano.findViewById(keyId).findViewById(R.id.sub_key_1).getGlobalVisibleRect(r);
        long now = SystemClock.uptimeMillis();
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, action, r.exactCenterX(), r.exactCenterY(), 0));
        // Runs the handlers the touch posted, so messages and text are in place before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The newest group of notes on the staff and its root, as the staff holds them for its clef. */
    private String staff() {
        EasyRecyclerView list = main.findViewById(R.id.staff).findViewById(R.id.notes_list);
        // The newest entry is the last item; its first part is the list of notes and its second
        // the root.
        Pair<?, ?> last = (Pair<?, ?>) list.getItem(list.getItemCount() - 1);
        return last.first + " root " + last.second;
    }

    @Test
    public void keyPlaysWithChosenInstrumentShowsItsNameAndPutsItOnTheStaff() throws InterruptedException {
        // Set before launch, so the program change at startup uses 5 and appears as "c0 05".
        prefs.edit().putInt(app.getString(R.string.pref_key_piano_instrument), 5).commit();
        launch();
        touch(MotionEvent.ACTION_DOWN, R.id.key_1);          // C3: the keyboard starts at octave 3
        touch(MotionEvent.ACTION_UP, R.id.key_1);
        List<String> sent = midi();
        // Taking the last "c0 05" skips anything sent earlier. Note-on 90 and note-off 80 carry
        // 0x30 = 48, which is C3 here, at velocity 0x7f = 127.
        assertEquals(List.of("c0 05", "90 30 7f", "80 30 7f"), sent.subList(sent.lastIndexOf("c0 05"), sent.size()));
        assertEquals(76, MidiDriver.volume);
        assertEquals("C3", text(R.id.note_text));
        // A single note gives no chord, so the chord label stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.chord_text).getVisibility());
        assertEquals("[C3] root 0", staff());
    }

    @Test
    public void heldKeysShowTheChordNameAndTheChordOnTheStaff() throws InterruptedException {
        launch();
        touch(MotionEvent.ACTION_DOWN, R.id.key_5);          // E3
        touch(MotionEvent.ACTION_DOWN, R.id.key_8);          // G3
        touch(MotionEvent.ACTION_DOWN, R.id.key_1);          // C3
        // Chord lookup runs in the background, hence the wait. Keys are pressed E, G, C, yet the
        // staff holds them low to high, and note_text shows the last key pressed.
        await(() -> main.findViewById(R.id.chord_text).getVisibility() == View.VISIBLE
                && text(R.id.chord_text).equals("major"));
        assertEquals("C3", text(R.id.note_text));
        assertEquals("[C3, E3, G3] root 0", staff());
    }

    @Test
    public void sustainPedalHoldsWhileTouched() throws InterruptedException {
        launch();
        View pedal = main.findViewById(R.id.sustain_button);
        long now = SystemClock.uptimeMillis();
        pedal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // b0 is a controller change on channel 0 and 0x40 = 64 is the sustain pedal; pressing
        // sends value 7f and releasing sends 00. The icon tint follows the pedal.
        assertEquals("b0 40 7f", midi().get(midi().size() - 1));
        assertEquals(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, main),
                ImageViewCompat.getImageTintList((android.widget.ImageView) pedal).getDefaultColor());
        // The release reuses the press's down time, with an event time 500 ms later, as one
        // gesture would.
        pedal.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("b0 40 00", midi().get(midi().size() - 1));
        assertEquals(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, main),
                ImageViewCompat.getImageTintList((android.widget.ImageView) pedal).getDefaultColor());
    }

    @Test
    public void octaveAndInstrumentPickersMoveKeyboardClefAndProgramAndAreKept() throws InterruptedException {
        launch();
        View octaveDown = main.findViewById(R.id.octave_picker).findViewById(R.id.button_bottom);
        View octaveUp = main.findViewById(R.id.octave_picker).findViewById(R.id.button_top);
        octaveDown.performClick();
        // One step down moves the range to O2 - O4, so key_1 becomes C2: 0x24 = 36, twelve below
        // 0x30.
        assertEquals("O2 - O4", text(R.id.number_view));
        touch(MotionEvent.ACTION_DOWN, R.id.key_1);
        touch(MotionEvent.ACTION_UP, R.id.key_1);
        assertTrue(midi().contains("90 24 7f"));              // C2
        assertEquals("[A3] root 0", staff());                 // C2 in the bass clef sits where A3 sits in the treble
        // Three steps up from O2 give O5, so key_1 sends 0x48 = 72 (C5), and the range O5 - O7 is
        // what the relaunch must restore.
        octaveUp.performClick();
        octaveUp.performClick();
        octaveUp.performClick();
        touch(MotionEvent.ACTION_DOWN, R.id.key_1);
        touch(MotionEvent.ACTION_UP, R.id.key_1);
        assertTrue(midi().contains("90 48 7f"));              // C5
        assertEquals("[C4] root 0", staff());                 // written an octave down under the treble-8 clef

        main.findViewById(R.id.instrument_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((NumberPicker) dialog.findViewById(ViewIds.picker)).setValue(40);
        dialog.findViewById(ViewIds.button_ok).performClick();
        String violin = app.getResources().getStringArray(R.array.piano_instrument_names)[40];
        assertEquals("c0 28", midi().get(midi().size() - 1));
        assertEquals(violin, text(R.id.instrument_button));

        // Relaunching in the same test keeps the preferences but clears the messages, so "c0 28"
        // at startup and the shown range prove that both choices were stored.
        shown.pause().stop().destroy();
        launch();
        assertTrue(midi().contains("c0 28"));
        assertEquals(violin, text(R.id.instrument_button));
        assertEquals("O5 - O7", text(R.id.number_view));
    }

    @Test
    public void pagerDoesNotSwipeWhileAKeyIsHeld() throws InterruptedException {
        launch();
        EasyViewPager pager = main.findViewById(R.id.main_pager);
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, R.id.key_3);
        // onTouchEvent returning false means the pager ignores the swipe while a key is down;
        // after release it handles the same event.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        touch(MotionEvent.ACTION_UP, R.id.key_3);
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}

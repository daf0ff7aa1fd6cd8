/*
 * Drives the tuner page of MainActivity end to end under Robolectric: a fake microphone source
 * feeds synthetic samples in real time to the detector threads, a shadow AudioTrack captures the
 * reference tone's waveform, and tabs and picker dialogs are worked by clicks. Each test launches
 * the app through the splash screen onto tab 1 and sets the sound with play, either before or
 * after the launch. Tests then alternate real sleeps with main-looper idling, so the detector's
 * background readings get posted to the views. The static state in the shadow and micOpen is
 * shared between the test and those threads, and close() resets part of it.
 */
package net.zennedor.app.scarlettmusician.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;

import com.github.anastr.speedviewlib.SpeedView;
import com.google.android.material.tabs.TabLayout;

import app.ui.dialog.ViewIds;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunerFragmentTest.FloatAudioTrack.class)
public class TunerFragmentTest {

    /**
     * ShadowAudioTrack lacks the float write the tone uses (API 21+); this one takes it and keeps it,
     * keeps the loop end, and refuses every track while refused is set.
     */
    @Implements(AudioTrack.class)
    public static class FloatAudioTrack extends ShadowAudioTrack {
        /**
         * Robolectric injects the AudioTrack this shadow belongs to, so each write can be tied to
         * the track the app holds.
         */
        @RealObject AudioTrack track;
        /**
         * These statics are shared across tracks and tests; close() resets written and refused,
         * while last and loopEnd are simply overwritten by later tracks.
         */
        static AudioTrack last;
        static float[] written;
        static int loopEnd;
        static boolean refused;

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            last = track;
            // Keeps a copy of just the slice that was passed, so later writes by the app cannot
            // change what the test measures.
            written = Arrays.copyOfRange(data, offset, offset + size);
            // Returning size reports that the whole slice was accepted.
            return size;
        }

        @Implementation
        protected int native_set_loop(int start, int end, int loopCount) {
            // Only the end frame is kept; a loop that ends at the buffer's length covers the whole
            // wave.
            loopEnd = end;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                int bytes, int mode, int[] session, Parcel source, long nativeTrack, boolean offload, int encapsulation,
                Object tuner, String opPackage) {
            // Returning ERROR from the native setup imitates a device that refuses to create the
            // track.
            return refused ? AudioTrack.ERROR : super.native_setup(self, attributes, rate, channelMask, indexMask, format,
                    bytes, mode, session, source, nativeTrack, offload, encapsulation, tuner, opPackage);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity main;
    private ActivityController<MainActivity> shown;
    /**
     * volatile because the detector threads read it inside the source while the test thread sets
     * it; once it is false, every read returns -1 and those threads can finish.
     */
    private static volatile boolean micOpen;

    private ActivityController<MainActivity> launch() {
        // With these keys prefilled, the app opens straight on tab index 1, the tuner page that
        // the tab tests leave and come back to.
        prefs.edit().putInt("version_code", 58).putInt(app.getString(R.string.pref_key_current_tab), 1).commit();
        // Makes binding to the metronome service fail, so launching the app does not bring that
        // service up.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash screen started, so it gets whatever
        // that intent carries.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        main = c.get();
        shown = c;
        // Runs the tasks posted during setup before any test reads the views.
        idle(0);
        return c;
    }

    /** Leaves the app as the user does, then lets the detector threads read to the end. */
    @After
    public void close() throws InterruptedException {
        if (shown != null) shown.pause().stop().destroy();
        // The fake source returns -1 on its next read, which ends the streams the detector threads
        // are reading.
        micOpen = false;
        FloatAudioTrack.refused = false;
        FloatAudioTrack.written = null;
        // Waits up to 3 s for each detector thread, so none is still reading when the next test
        // starts.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("TunerThread".equals(t.getName())) t.join(3000);
    }

    /**
     * The microphone hears, in real time, the sine of hz[k] from sample 4096 * at[k] on; a negative
     * hz is that sine in so much noise that the detector finds it with a probability of only 0.8 to 0.9.
     */
    private static void play(double[] hz, int... at) {
        micOpen = true;
        // A one-element array, so the anonymous source can advance a sample count kept across its
        // reads.
        long[] n = {0};
        // The fixed seed makes the noise, and so the detector's behaviour, the same on every run.
        Random noise = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Sleeps as long as len bytes of 16-bit mono sound last at 44100 Hz: 8192 bytes
                // are 4096 samples, and 8192 * 500 / 44100 = 92 ms, so the data arrives in real
                // time.
                try { Thread.sleep(len * 500L / 44100); } catch (InterruptedException e) { return -1; }
                if (!micOpen) return -1;
                // Two bytes make one sample; the i + 1 < len bound leaves an odd trailing byte
                // unwritten.
                for (int i = 0; i + 1 < len; i += 2, n[0]++) {
                    int k = 0;
                    while (k + 1 < at.length && n[0] >= 4096L * at[k + 1]) k++;
                    double sine = Math.sin(2 * Math.PI * Math.abs(hz[k]) * n[0] / 44100);
                    // Clean tones peak at 12000; noisy ones add a uniform -8000..7999 to a 16000
                    // sine and peak at 23999, still within a short.
                    short s = (short) (hz[k] >= 0 ? 12000 * sine : 16000 * sine + noise.nextInt(16000) - 8000);
                    // Low byte first, the little-endian order of 16-bit PCM.
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
    }

    private static void play(double hz) {
        // One segment that starts at sample 0; hz 0 makes every sample 0, which is silence.
        play(new double[]{hz}, 0);
    }

    private static void idle(int ms) {
        // Moves the main looper's clock on by ms and runs whatever falls due, with no real time
        // passing.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the detector thread post its readings until the screen shows what is awaited (or ms pass). */
    private static void listenUntil(int ms, BooleanSupplier shown) throws InterruptedException {
        // The predicate is checked before each step, so a condition that already holds returns at
        // once; each step gives the threads 50 ms of real time and then runs 50 ms of posted UI
        // work.
        for (int t = 0; t < ms && !shown.getAsBoolean(); t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Robolectric's ViewAnimator keeps the switcher on its first child, so each new name lands in note_2. */
    private String note() {
        return text(R.id.note_2);
    }

    private static float number(String shown) {
        // Takes the first space-separated token, so "446.00 Hz" gives 446.0 and "+23.5 cents"
        // gives 23.5.
        return Float.parseFloat(shown.split(" ")[0]);
    }

    private int light() {
        // The indicator's colour is read from its tint and compared against the theme's on and off
        // colours.
        return ImageViewCompat.getImageTintList(main.findViewById(R.id.indicator)).getDefaultColor();
    }

    /** Picks a value in the picker dialog the click opened and confirms it, with no time passing. */
    private void choose(int viewId, int value) {
        main.findViewById(viewId).performClick();
        // Runs the fragment transaction now, so the "dialog" fragment can be found without moving
        // the clock; this matters where a fade-out must still be in progress.
        main.getSupportFragmentManager().executePendingTransactions();
        android.app.Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((NumberPicker) dialog.findViewById(ViewIds.picker)).setValue(value);
        dialog.findViewById(ViewIds.button_ok).performClick();
    }

    /** Picks a value and lets the main looper run what that posted. */
    private void pick(int viewId, int value) {
        choose(viewId, value);
        idle(0);
    }

    /** Frequency of the wave the tone's AudioTrack was given, from its rising zero crossings. */
    private static double toneHz() {
        float[] w = FloatAudioTrack.written;
        int rises = 0;
        // Treats the buffer as a loop, so the step from its last sample back to its first also
        // counts, as it does when the track repeats.
        for (int i = 0; i < w.length; i++) if (w[(i + w.length - 1) % w.length] < 0 && w[i] >= 0) rises++;
        // r rises in n samples give r * 44100 / n Hz; for example, 10 rises in 1000 samples make
        // 441 Hz.
        return rises * 44100.0 / w.length;
    }

    private static void runAll(List<Runnable> tasks) {
        while (!tasks.isEmpty()) tasks.remove(0).run();
    }

    /** Detector threads still reading the microphone, once stopped ones have had time to end. */
    private static int listening() throws InterruptedException {
        // Gives stopped threads real time to leave their current read and die before the count is
        // taken.
        Thread.sleep(500);
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("TunerThread".equals(t.getName()) && t.isAlive()) n++;
        return n;
    }

    /** The system's permission screen, asked by the app, answers. */
    private void answer(int result) {
        // The permission request appears as an activity started for result; its intent is answered
        // with the framework's permission-result extras, naming RECORD_AUDIO with the given
        // result.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Delivers the result callback that was posted to the main looper.
        idle(0);
    }

    @Test
    public void deniedMicShowsRationaleWhoseOkAsksAgainAndGrantStartsDetection() throws InterruptedException {
        // The sound starts before launch, so detection could begin as soon as the permission
        // allows it.
        play(440);
        launch();
        // Launching must ask for the microphone and for nothing else.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        answer(PackageManager.PERMISSION_DENIED);
        // Always waits the full 600 ms, which gives any detection time to show; after a denial the
        // frequency must stay empty.
        listenUntil(600, () -> false);
        assertEquals("", text(R.id.frequency));

        // Back on the page after a refusal, Android wants the reason told first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        idle(0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tuner_permission_detail),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The rationale's neutral button is the one that asks again.
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        // Granted before the answer arrives, so the app's own permission check also passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(PackageManager.PERMISSION_GRANTED);   // asked again
        // Allows up to 20 s of real time for the detector to report 440 Hz as A4.
        listenUntil(20000, () -> "A4".equals(note()));
        assertEquals("A4", note());
    }

    @Test
    public void playedNoteShowsNameFrequencyCentsNeedleAndLightWithinChosenRange() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(446);   // 23.5 cents above A4 = 440
        launch();
        // Waits for the first frequency reading to appear.
        listenUntil(20000, () -> !text(R.id.frequency).isEmpty());
        idle(200);
        assertEquals("A4", note());
        assertEquals(446f, number(text(R.id.frequency)), 0.3f);
        float cents = number(text(R.id.error));
        // 1200 * log2(446 / 440) = 23.45 cents, and a sharp note must carry the plus sign.
        assertEquals(23.5f, cents, 1f);
        assertTrue(text(R.id.error).startsWith("+"));
        // The needle must show the same cents value as the text.
        assertEquals(cents, ((SpeedView) main.findViewById(R.id.arc_tuning)).getSpeed(), 0.5f);
        // Under the range in force at start, the light is off for a note 23.5 cents off.
        assertEquals(ThemeUtils.getThemeAttributeValue(R.attr.colourLightOff, main), light());

        // Picking 30 in the picker that the arc opens puts 23.5 cents inside the range, so the
        // light must turn on.
        pick(R.id.tuning_arc_click_area, 30);
        listenUntil(20000, () -> light() == ThemeUtils.getThemeAttributeValue(R.attr.colourLightOn, main));
        assertEquals(ThemeUtils.getThemeAttributeValue(R.attr.colourLightOn, main), light());
    }

    @Test
    public void referenceToneOnMovesUpAndDownAndOffFadesOut() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Silence, so no detection overwrites what the tone shows.
        play(0);
        launch();
        main.findViewById(R.id.tone).performClick();
        // 600 ms on the main looper let the tone's start-up run before the track is checked.
        idle(600);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, FloatAudioTrack.last.getPlayState());
        assertEquals(440, toneHz(), 1);
        // While the tone plays, the readouts show its exact note at 0 cents.
        assertEquals("A4 440.00 Hz +0.0 cents", note() + " " + text(R.id.frequency) + " " + text(R.id.error));

        main.findViewById(R.id.tone_up).performClick();
        // One semitone up: 440 * 2^(1/12) = 466.16, shown as A sharp / B flat 4.
        assertEquals(466.16, toneHz(), 1);
        assertEquals("A\u266F/B\u266D4", note());
        main.findViewById(R.id.tone_down).performClick();
        main.findViewById(R.id.tone_down).performClick();
        // Two steps down from A sharp land one below A: 440 * 2^(-1/12) = 415.30.
        assertEquals(415.30, toneHz(), 1);
        assertEquals("415.30 Hz", text(R.id.frequency));

        main.findViewById(R.id.tone).performClick();
        // The fade out steps every 5 ms; Robolectric's clock runs them in coarser steps.
        for (int t = 0; t < 3000 && FloatAudioTrack.last.getState() != AudioTrack.STATE_UNINITIALIZED; t += 100) idle(100);
        // The track ends released, in STATE_UNINITIALIZED, and the note label returns to its
        // default.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, FloatAudioTrack.last.getState());
        assertEquals(app.getString(R.string.tuner_default_note), note());
    }

    @Test
    public void toneSwitchedOnAgainWhileFadingOutLoopsItsWholeNewWave() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(0);
        launch();
        main.findViewById(R.id.tone).performClick();
        main.findViewById(R.id.tone_up).performClick();   // A#4
        main.findViewById(R.id.tone).performClick();
        choose(R.id.label_tune_frequency, 446);           // while it fades out
        // Switched back on before the fade ends.
        main.findViewById(R.id.tone).performClick();
        // The tone is still A sharp, but now on the new reference: 446 * 2^(1/12) = 472.5 Hz.
        assertEquals(446 * Math.pow(2, 1 / 12.0), toneHz(), 1);
        // The loop must span every sample of the new wave, not the length of the old buffer.
        assertEquals(FloatAudioTrack.written.length, FloatAudioTrack.loopEnd);
    }

    @Test
    public void toneTheDeviceRefusesATrackForPlaysNothingInsteadOfCrashing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(0);
        launch();
        // Every track built from here on fails its native setup.
        FloatAudioTrack.refused = true;
        main.findViewById(R.id.tone).performClick();
        idle(600);
        // No floats were written, so the tone played nothing, and the click did not throw.
        assertNull(FloatAudioTrack.written);
    }

    @Test
    public void leavingThePageStopsEveryDetectorWhileStartsAndStopsAreStillQueued() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(440);
        List<Runnable> background = new ArrayList<>();    // background tasks wait until run here
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        launch();
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        runAll(background);                               // listening, not yet handed to the page
        tabs.getTabAt(0).select();
        idle(0);
        runAll(background);
        // After leaving the page, no detector thread is alive.
        assertEquals(0, listening());

        tabs.getTabAt(1).select();
        runAll(background);
        idle(0);
        tabs.getTabAt(0).select();                        // away and back before the release runs
        tabs.getTabAt(1).select();
        runAll(background);
        idle(0);
        // After going away and back, exactly one detector is reading: neither none nor two.
        assertEquals(1, listening());

        main.findViewById(R.id.tone).performClick();
        main.findViewById(R.id.tone).performClick();      // listening would start again in 1 s
        tabs.getTabAt(0).select();
        // 1.5 s run past that pending restart while the page is already left, so it must not start
        // a detector.
        idle(1500);
        runAll(background);
        assertEquals(0, listening());
    }

    @Test
    public void referenceAAndTranspositionFollowDetectionAndToneAndAreKept() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(446);
        ActivityController<MainActivity> first = launch();
        // The reference A is set to 446, the pitch being played, so the note is exactly in tune.
        pick(R.id.label_tune_frequency, 446);
        pick(R.id.button_transpose, 3);    // an A instrument: its written note is 3 semitones up
        // 446 Hz is now A4, and 3 semitones up it is shown as C5.
        listenUntil(20000, () -> "C5".equals(note()));
        assertEquals("C5", note());        // A4 written for it, across the octave line
        assertEquals(0f, number(text(R.id.error)), 1f);

        // Destroying and relaunching makes the app read both settings back from storage, and the
        // labels and the tone must show them.
        first.pause().stop().destroy();
        launch();
        assertEquals("A = 446 Hz", text(R.id.label_tune_frequency));
        assertEquals("C = " + app.getResources().getStringArray(R.array.tuner_transpose_options)[3],
                text(R.id.label_transpose));
        main.findViewById(R.id.tone).performClick();
        // The tone sounds the reference A itself, 446 Hz, while the note is shown as C5 for the
        // instrument.
        assertEquals(446, toneHz(), 1);
        assertEquals("C5", note());
    }

    @Test
    public void unsteadyReadingsAreFilteredAndAJumpShowsDotsFirst() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(0);
        launch();
        // Records, in order, each text note_2 takes, dropping repeats of the previous one.
        List<String> shown = new ArrayList<>();
        ((TextView) main.findViewById(R.id.note_2)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) shown.add(s.toString());
            }
        });
        // Each segment is 12 * 4096 = 49152 samples, about 1.1 s; this new source counts its
        // samples from the moment it is installed.
        play(new double[]{-330, 440, 660}, 0, 12, 24);   // unsure E4, then A4, then E5, 12 buffers each
        // Waits for the last note of the sequence to show.
        listenUntil(20000, () -> "E5".equals(note()));
        // The unsure readings are dropped; each new note shows "..." until a second reading agrees.
        assertEquals(Arrays.asList("...", "A4", "...", "E5"), shown);
    }
}


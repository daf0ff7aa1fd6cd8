/*
 * Tests the metronome page through the whole app: each test launches the splash and MainActivity,
 * finds the MetronomeFragment, and plays the system's part where Robolectric does not, handing the
 * page its binder to MetronomeAudioService and delivering unbinds and notification intents. The
 * FloatTrack shadow sits under the service's AudioTrack and keeps the last float bar written, the
 * loop end, the volume and a settable playback head in static fields. Tests compare that bar with
 * one built from tones or clips at known frames, and move playback with playTo. Preferences
 * survive restart, so state saved by one activity is read by the next.
 */
package net.zennedor.app.scarlettmusician.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import audiolib.sound.dsp.synth.SampleUtils;
import audiolib.sound.dsp.synth.ToneSynth;

import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MetronomeTest.FloatTrack.class)
public class MetronomeTest {

    /** ShadowAudioTrack takes byte writes only; this keeps the float bar the engine loads. */
    @Implements(AudioTrack.class)
    public static class FloatTrack extends ShadowAudioTrack {
        /**
         * Static so the tests can read what the service's track received; each field keeps only
         * the latest call's value, so a rewritten bar replaces the old one. setUp resets bar,
         * loopEnd and volume to null or -1.
         */
        public static float[] bar;
        static int loopEnd;
        static float volume;
        static int head;
        /**
         * The AudioTrack this shadow belongs to; play stores it in last so playTo can post events
         * to the track that is playing.
         */
        @RealObject AudioTrack track;
        static AudioTrack last;

        @Implementation
        protected void play() {
            super.play();
            last = track;
            // Each play starts the head at frame 0, so playTo's frame counts run from the latest
            // start.
            head = 0;
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            return head;
        }

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            // Copies exactly the written range, offset to offset + size, and reports all of it
            // written.
            bar = Arrays.copyOfRange(data, offset, offset + size);
            return size;
        }

        @Implementation
        protected int native_set_loop(int start, int end, int count) {
            // Only the loop end is recorded; the tests expect it to equal the bar length, so the
            // whole bar loops.
            loopEnd = end;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left channel is kept; the tests look for 0 when muted and 1 when not.
            volume = left;
        }
    }

    /** A track the system fails to build. */
    @Implements(AudioTrack.class)
    public static class BrokenTrack extends FloatTrack {
        /**
         * Throws from the six-int constructor, so building the track fails; FloatTrack's other
         * methods remain, and bar stays null since nothing is written.
         */
        @Implementation
        protected void __constructor__(int stream, int rate, int channels, int encoding, int size, int mode) {
            throw new UnsupportedOperationException("Cannot create AudioTrack");
        }
    }

    /**
     * JUnit makes a new instance for each test, so these fields start fresh; prefs is the default
     * store, written before each launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MetronomeFragment page;
    private ServiceController<MetronomeAudioService> service;

    @Before
    public void setUp() {
        FloatTrack.bar = null;
        FloatTrack.loopEnd = -1;
        FloatTrack.volume = -1;
        // Stores a version code and tab 0; commit writes at once, so the activities built next
        // read these values.
        prefs.edit().putInt("version_code", 58).putInt(app.getString(R.string.pref_key_current_tab), 0).commit();
    }

    private void launch() {
        // Robolectric would connect the page's binding at once with no binder, so the service is
        // declared unbindable and connect hands the binder over itself.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // Idles so the fragment transactions the activity posted have run before its fragments are
        // searched.
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MetronomeFragment) page = (MetronomeFragment) f;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** The system's part: runs the service the page started and connects the page's binding to it. */
    private MetronomeAudioService connect() {
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built once and kept while it lives, so a second connect reuses it;
        // unbound clears the field when the service stopped itself.
        if (service == null) service = Robolectric.buildService(MetronomeAudioService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
        // The binding was declared unbindable, so the service's own onBind result goes to the
        // page's onServiceConnected, the call the system would make.
        page.onServiceConnected(new ComponentName(app, MetronomeAudioService.class), service.get().onBind(started));
        idle();
        return service.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String shown(int pickerId) {
        return ((TextView) main.findViewById(pickerId).findViewById(R.id.number_view)).getText().toString();
    }

    private Dialog builderDialog() {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Picks a value in the dialog that opens from a ScarlettNumberPicker's number. */
    private void pick(int pickerId, int value) {
        main.findViewById(pickerId).findViewById(R.id.number_view).performClick();
        idle();
        Dialog dialog = builderDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(value);
        // The value is set directly and confirmed with OK; the idle lets the page react before the
        // caller checks.
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
    }

    private List<BeatDotView> dots() {
        List<BeatDotView> dots = new ArrayList<>();
        // Dots are gathered line by line in order, so index i is beat i of the bar whichever line
        // it sits on.
        for (int id : new int[] {R.id.metronome_dots_line1, R.id.metronome_dots_line2, R.id.metronome_dots_line3, R.id.metronome_dots_line4}) {
            ViewGroup line = main.findViewById(id);
            for (int i = 0; i < line.getChildCount(); i++) dots.add((BeatDotView) line.getChildAt(i));
        }
        return dots;
    }

    /** Opens a beat's dialog, sets its sub-beats (as a turn of the wheel does) and one of the radios. */
    private Dialog beatDialog(int beat, int subBeats, int radio) {
        dots().get(beat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker);
        int old = picker.getValue();
        picker.setValue(subBeats);
        // NumberPicker.setValue does not call the value-change listener, so the listener is called
        // by hand with the old and new values, as a turn of the wheel would call it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, subBeats);
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        return dialog;
    }

    /** A bar of silence with each clip copied in at its frame. */
    private static float[] bar(int length, Object... clipsAt) {
        float[] out = new float[length];
        // Arguments come in pairs of clip and start frame: bar(88200, accent, 0, beat, 22050) puts
        // accent at frame 0 and beat at 22050 in an otherwise silent bar; a clip running past the
        // end makes arraycopy throw.
        for (int i = 0; i < clipsAt.length; i += 2) {
            float[] clip = (float[]) clipsAt[i];
            System.arraycopy(clip, 0, out, (Integer) clipsAt[i + 1], clip.length);
        }
        return out;
    }

    private float[] clip(int raw) {
        // Bars are compared with a tolerance of 0, so expected clips are loaded through
        // SampleUtils to match the engine's samples to the exact value.
        return SampleUtils.getInstance().loadSamples(raw, app);
    }

    private int tint(int id) {
        // The default colour of the button's image tint, used to tell an active button from an
        // inactive one.
        return ImageViewCompat.getImageTintList((ImageView) main.findViewById(id)).getDefaultColor();
    }

    private int colour(int attr) {
        // Resolves a theme attribute against the activity, so expected colours follow the theme in
        // use.
        return ThemeUtils.getThemeAttributeValue(attr, main);
    }

    private Notification notification() {
        // The service's notification is looked up by id 22; null means none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(22);
    }

    private View notificationView() {
        // Inflates the notification's RemoteViews into real views so their text can be read and
        // their buttons clicked.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** The system's part when the page unbinds: the service hears it, and stops if it asked to. */
    private void unbound() {
        // Asserts the page really unbound before telling the service; a service that called
        // stopSelf is destroyed and dropped, so the next connect builds a fresh one.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(page));
        service.get().onUnbind(new Intent(app, MetronomeAudioService.class));
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The track has played this many frames: it sends its periodic position event, as the native side does. */
    private void playTo(int frames) {
        // head is set before the event, so a read of the playback position during it returns these
        // frames.
        FloatTrack.head = frames;
        // The track is passed inside a WeakReference, the form in which the native callback hands
        // it over.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(FloatTrack.last)), ClassParameter.from(int.class, 4),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        idle();
    }

    private void restart() {
        // Takes the old activity through its teardown before launching a new one; preferences are
        // not cleared, so whatever the page saved comes back.
        controller.pause().stop().destroy();
        launch();
    }

    // Start: 4 beats of 22050 frames at 120 bpm (beat 3 in 2 sub-beats), an accent tone, beat and sub
    // tones; the beats are shown as they play; stop ends the service.
    @Test
    public void startPlaysSynthesisedBarAndStopEndsService() {
        // Sound choice "0" gives the synthesised tones, which the test rebuilds with ToneSynth to
        // compare sample for sample.
        prefs.edit().putString(app.getString(R.string.pref_key_metronome_sound), "0").commit();
        launch();
        // Beat 3, index 2, gets 2 sub-beats before start, so the first bar written already holds
        // its sub.
        beatDialog(2, 2, R.id.metronome_dialog_radio_normal).findViewById(R.id.button_ok).performClick();
        click(R.id.metronome_start_button);
        MetronomeAudioService audio = connect();

        assertTrue(audio.isPlaying());
        float[] accent = ToneSynth.sineTone(2200, .05f, 44100, .02f);
        float[] beat = ToneSynth.sineTone(1800, .05f, 44100, .02f);
        float[] sub = ToneSynth.sineTone(1500, .05f, 44100, .02f);
        // At 120 bpm a beat is 44100 × 60 / 120 = 22050 frames, so beats start at 0, 22050, 44100
        // and 66150 and the bar is 88200 long; beat 3's sub lands half a beat in, at 44100 + 11025
        // = 55125.
        assertArrayEquals(bar(88200, accent, 0, beat, 22050, beat, 44100, sub, 55125, beat, 66150), FloatTrack.bar, 0f);
        assertEquals(88200, FloatTrack.loopEnd);
        assertEquals("Bar 1", text(R.id.bar_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.metronome_dot_glow).getVisibility());
        assertTrue(dots().get(0).getBeatObject().getActive());
        // At frame 66150 the fourth beat is the active one and the first is no longer active.
        playTo(3 * 22050);
        assertTrue(dots().get(3).getBeatObject().getActive());
        assertFalse(dots().get(0).getBeatObject().getActive());
        // Reaching 88200, one full bar, moves the count on to Bar 2.
        playTo(4 * 22050);
        assertEquals("Bar 2", text(R.id.bar_count));

        // Unticking the first box silences the beat itself, accented or not.
        Dialog dialog = beatDialog(0, 1, R.id.metronome_dialog_radio_accent);
        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.pattern_list)).getChildAt(0)).setChecked(false);
        dialog.findViewById(R.id.button_ok).performClick();
        // With beat 1's first box unticked, the accent at frame 0 is gone while the rest of the
        // bar stays as before.
        assertArrayEquals(bar(88200, beat, 22050, beat, 44100, sub, 55125, beat, 66150), FloatTrack.bar, 0f);

        // A second press stops; unbound finds the service stopped itself, so it is destroyed and
        // service becomes null.
        click(R.id.metronome_start_button);
        unbound();
        assertNull(service);
        assertFalse(audio.isStarted());
        assertNull(notification());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.metronome_dot_glow).getVisibility());
    }

    // Sample sounds: the beat dialog's sub-beats, pattern and accent/normal/mute rewrite the playing bar.
    @Test
    public void beatDialogChangesWhatSoundsWhilePlaying() {
        launch();
        click(R.id.metronome_start_button);
        connect();
        float[] accent = clip(R.raw.sound_metronome_1_accent);
        float[] beat = clip(R.raw.sound_metronome_1_beat);
        float[] sub = clip(R.raw.sound_metronome_1_sub);
        // The default sound uses clips: the same four beat positions as the tone bar, with the
        // accent clip on beat 1.
        assertArrayEquals(bar(88200, accent, 0, beat, 22050, beat, 44100, beat, 66150), FloatTrack.bar, 0f);

        // Beat 3 in 3 sub-beats gets three pattern boxes; unticking the third keeps the beat at
        // 44100 and the second sub at 44100 + 22050 / 3 = 51450, and leaves 58800 silent.
        Dialog dialog = beatDialog(2, 3, R.id.metronome_dialog_radio_normal);
        assertEquals("Beat 3", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ViewGroup pattern = dialog.findViewById(R.id.pattern_list);
        assertEquals(3, pattern.getChildCount());
        ((CheckBox) pattern.getChildAt(2)).setChecked(false);
        dialog.findViewById(R.id.button_ok).performClick();
        // Muting beat 4 drops the clip at 66150 and blanks its dot's label; beat 2 set to accent
        // plays the accent clip at 22050.
        beatDialog(3, 1, R.id.metronome_dialog_radio_mute).findViewById(R.id.button_ok).performClick();
        beatDialog(1, 1, R.id.metronome_dialog_radio_accent).findViewById(R.id.button_ok).performClick();
        // Cancel changes nothing.
        beatDialog(0, 4, R.id.metronome_dialog_radio_mute).findViewById(R.id.button_cancel).performClick();
        idle();

        // Beat 1 keeps its accent at 0 because the cancelled dialog changed nothing; beat 3's dot
        // shows its count, 3, and the muted beat 4 shows nothing.
        assertArrayEquals(bar(88200, accent, 0, accent, 22050, beat, 44100, sub, 44100 + 7350), FloatTrack.bar, 0f);
        assertEquals("3", ((TextView) dots().get(2).getChildAt(1)).getText().toString());
        assertEquals("", ((TextView) dots().get(3).getChildAt(1)).getText().toString());
    }

    // A track that can't be built leaves the metronome stopped instead of crashing the start.
    @Test
    @Config(shadows = BrokenTrack.class)
    public void startWithoutATrackStaysStopped() {
        launch();
        click(R.id.metronome_start_button);
        // The service still starts and connects but is not playing, and no bar is ever written.
        assertFalse(connect().isPlaying());
        assertNull(FloatTrack.bar);
    }

    // Both pickers reconfigure the running service: the bar follows the tempo and the beat count.
    @Test
    public void tempoAndBeatsPickersChangeThePlayingBar() {
        launch();
        click(R.id.metronome_start_button);
        MetronomeAudioService audio = connect();

        pick(R.id.metronome_bpm_picker, 60);
        // At 60 bpm each beat is one second, 44100 frames, so four beats write 176400 frames and
        // the interval reads back as 1000 ms.
        assertEquals(4 * 44100, FloatTrack.bar.length);
        assertEquals(1000, audio.getBeatIntervalMillis());
        assertEquals("Larghetto", text(R.id.metronome_tempo_marking));

        // The lower button steps the beat count from 4 to 3: the bar shrinks to 132300 frames, one
        // dot goes, and playback goes on.
        main.findViewById(R.id.metronome_beats_picker).findViewById(R.id.button_bottom).performClick();
        idle();
        assertEquals(3 * 44100, FloatTrack.bar.length);
        assertEquals(3, dots().size());
        assertEquals("3 beats", shown(R.id.metronome_beats_picker));
        assertTrue(audio.isPlaying());
    }

    // Tap tempo averages the gaps between taps; a pause of over 3 s starts a new count. The page's
    // clock reads (System.currentTimeMillis) follow Robolectric's clock, which a click may move on a
    // little, hence the margins.
    @Test
    @Config(instrumentedPackages = "net.zennedor.app.scarlettmusician.metronome.MetronomeFragment")
    public void tapTempoSetsTempoFromTapGaps() {
        launch();
        // The first tap, soon after the page opens, only starts the count.
        tap(1000);
        assertEquals("120 bpm", shown(R.id.metronome_bpm_picker));
        // Three gaps of 400 ms average to 60000 / 400 = 150 bpm; the margin of 10 allows for the
        // clock moving on during clicks.
        tap(400);
        tap(400);
        tap(400);
        assertEquals(150, bpm(), 10);
        // A 5000 ms gap is over 3 s, so that tap restarts the count; one more tap 1000 ms later
        // gives 60000 / 1000 = 60 bpm.
        tap(5000);
        tap(1000);
        assertEquals(60, bpm(), 5);
    }

    private int bpm() {
        return Integer.parseInt(shown(R.id.metronome_bpm_picker).replace(" bpm", ""));
    }

    private void tap(int afterMillis) {
        // The looper clock moves on before the tap, so the gap since the last tap is afterMillis
        // plus whatever the clicks add.
        ShadowLooper.idleMainLooper(afterMillis, TimeUnit.MILLISECONDS);
        click(R.id.tap_button);
    }

    // Marking i covers [bpm[i], bpm[i+1]); the range ends 10 and 800 and a boundary each side.
    @Test
    public void tempoMarkingAtRangeEdges() {
        launch();
        // The bpm string doubles as the assertion message, so a failure names the tempo that
        // failed.
        String[][] cases = {{"10", "Larghissimo"}, {"24", "Larghissimo"}, {"25", "Grave"}, {"199", "Presto"},
                {"200", "Prestissimo"}, {"800", "Prestissimo"}};
        for (String[] c : cases) {
            pick(R.id.metronome_bpm_picker, Integer.parseInt(c[0]));
            assertEquals(c[0], c[1], text(R.id.metronome_tempo_marking));
        }
    }

    // With flash on, an accented beat lights the screen for 75 ms; a normal beat does not.
    @Test
    public void flashLightsOnAccentedBeats() {
        launch();
        View flash = main.findViewById(R.id.flash);
        // Flash is turned on before start, and its button's tint shows the active colour.
        click(R.id.button_flash);
        assertEquals(colour(R.attr.colourButtonActive), tint(R.id.button_flash));
        main.findViewById(R.id.metronome_start_button).performClick();
        connect();
        // Beat 1 is accented, so the flash is lit once playback starts and cleared again after 75
        // ms.
        assertEquals(colour(R.attr.colourDotAccentOn), ((ColorDrawable) flash.getBackground()).getColor());
        ShadowLooper.idleMainLooper(75, TimeUnit.MILLISECONDS);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) flash.getBackground()).getColor());

        // Makes beat 3 an accent too; the 75 ms idle clears any flash before the next checks.
        beatDialog(2, 1, R.id.metronome_dialog_radio_accent).findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper(75, TimeUnit.MILLISECONDS);

        // Frame 22050 starts beat 2, a normal beat, so nothing lights; 44100 starts beat 3, now
        // accented, so it flashes.
        playTo(22050);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) flash.getBackground()).getColor());
        playTo(2 * 22050);
        assertEquals(colour(R.attr.colourDotAccentOn), ((ColorDrawable) flash.getBackground()).getColor());
    }

    private void chooseSweep(int type) {
        click(R.id.button_sweep);
        Dialog dialog = builderDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(type);
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
    }

    // Sweep type 1 restarts the bar's sweep every beat, 2 once a bar over the whole bar, 0 hides it.
    @Test
    public void sweepBarFollowsSweepType() {
        launch();
        View sweep = main.findViewById(R.id.sweep_bar);
        // A one-element array, since the anonymous listener cannot assign a local; it counts how
        // many sweep animations have started.
        int[] sweeps = {0};
        sweep.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                sweeps[0]++;
            }
        });
        // Type 1 sweeps once a beat for 500 ms, one beat at 120 bpm; starting plays beat 1 and
        // frame 22050 starts beat 2, so two sweeps have started.
        chooseSweep(1);
        click(R.id.metronome_start_button);
        connect();
        assertEquals(View.VISIBLE, sweep.getVisibility());
        assertEquals(500, sweep.animate().getDuration());
        playTo(22050);
        assertEquals(2, sweeps[0]);

        // Type 2 sweeps once a bar: beat 3 at 44100 starts none, and the next bar at 88200 starts
        // the third, lasting 2000 ms, four beats of 500 ms.
        chooseSweep(2);
        playTo(2 * 22050);
        assertEquals(2, sweeps[0]);
        playTo(4 * 22050);
        assertEquals(3, sweeps[0]);
        assertEquals(2000, sweep.animate().getDuration());

        chooseSweep(0);
        assertEquals(View.GONE, sweep.getVisibility());
    }

    // Mute sets the track volume to 0 and back, and playback goes on; a mute set before start holds.
    @Test
    public void muteSilencesWithoutStopping() {
        launch();
        // Mute is pressed before start, and the track reports volume 0 as soon as the service is
        // connected.
        click(R.id.mute_button);
        click(R.id.metronome_start_button);
        MetronomeAudioService audio = connect();
        assertEquals(0f, FloatTrack.volume, 0f);

        // Each press toggles the running track between 1 and 0, and the service keeps playing.
        click(R.id.mute_button);
        assertEquals(1f, FloatTrack.volume, 0f);
        click(R.id.mute_button);
        assertEquals(0f, FloatTrack.volume, 0f);
        assertTrue(audio.isPlaying());
    }

    // Reset zeroes the bar count and time; reset to defaults asks first and acts on OK only.
    @Test
    public void resetAndResetToDefaults() {
        launch();
        click(R.id.metronome_start_button);
        connect();
        // Two seconds on the looper clock show as 00:02; reset zeroes the time and the bar count
        // while playing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(R.id.elapsed_time));
        click(R.id.reset_button);
        assertEquals("00:00", text(R.id.elapsed_time));
        assertEquals("Bar 1", text(R.id.bar_count));

        pick(R.id.metronome_bpm_picker, 90);
        beatDialog(0, 2, R.id.metronome_dialog_radio_normal).findViewById(R.id.button_ok).performClick();
        // A long press opens a confirmation; Cancel leaves the picked 90 bpm and beat 1's two
        // sub-beats in place.
        main.findViewById(R.id.reset_button).performLongClick();
        idle();
        builderDialog().findViewById(R.id.button_cancel).performClick();
        idle();
        assertEquals("90 bpm", shown(R.id.metronome_bpm_picker));
        assertEquals("2", ((TextView) dots().get(0).getChildAt(1)).getText().toString());

        main.findViewById(R.id.reset_button).performLongClick();
        idle();
        builderDialog().findViewById(R.id.button_ok).performClick();
        idle();
        // OK brings back the defaults: 120 bpm and four beats with the accent on beat 1, and the
        // playing bar is rewritten to match.
        float[] accent = clip(R.raw.sound_metronome_1_accent);
        float[] beat = clip(R.raw.sound_metronome_1_beat);
        assertArrayEquals(bar(88200, accent, 0, beat, 22050, beat, 44100, beat, 66150), FloatTrack.bar, 0f);
        assertEquals("120 bpm", shown(R.id.metronome_bpm_picker));
    }

    // Set lists: save under a name (not empty, not taken), kept across restarts, load, delete.
    @Test
    public void setListsSaveLoadDeleteAndPersist() {
        launch();
        click(R.id.set_list_button);
        Dialog dialog = setListDialog();
        // With no saved lists the prompt shows, and an empty name is refused with a toast.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.prompt).getVisibility());
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.set_list_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.name_input)).setText("Warmup");
        dialog.findViewById(R.id.save_button).performClick();
        ((EditText) dialog.findViewById(R.id.name_input)).setText("Warmup");
        dialog.findViewById(R.id.save_button).performClick();
        // Saving Warmup a second time is refused and leaves a single row.
        assertEquals(String.format(app.getString(R.string.set_list_name_exists), "Warmup"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.list)).getChildCount());
        dialog.findViewById(R.id.close_button).performClick();
        idle();

        // 90 bpm is picked after saving and the app restarts; the row still reads 120 bpm, the
        // state it was saved with, and loading it brings 120 back.
        pick(R.id.metronome_bpm_picker, 90);
        restart();
        click(R.id.set_list_button);
        ViewGroup list = setListDialog().findViewById(R.id.list);
        assertEquals("Warmup\n4 beats - 120 bpm", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        assertEquals("120 bpm", shown(R.id.metronome_bpm_picker));

        click(R.id.set_list_button);
        list = setListDialog().findViewById(R.id.list);
        // The long press shows the row's delete button; after deleting and closing, the stored
        // set-list string is "[]".
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals(0, list.getChildCount());
        setListDialog().findViewById(R.id.close_button).performClick();
        idle();
        assertEquals("[]", prefs.getString(app.getString(R.string.pref_key_set_list), null));
    }

    private Dialog setListDialog() {
        // Idles first so the transaction showing the set-list dialog has run and findFragmentByTag
        // can find it.
        idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("set_list_dialog")).getDialog();
    }

    // The notification shows "Bar N - mm:ss"; its buttons pause/resume, close and return to the app.
    @Test
    public void notificationShowsBarAndTimeAndItsButtonsWork() {
        launch();
        click(R.id.metronome_start_button);
        MetronomeAudioService audio = connect();
        // One second of looper time shows as 00:01; after a full bar and another second the
        // notification reads Bar 2 - 00:02.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View views = notificationView();
        assertEquals("Metronome", ((TextView) views.findViewById(R.id.title)).getText().toString());
        assertEquals("Bar 1 - 00:01", ((TextView) views.findViewById(R.id.details)).getText().toString());
        playTo(4 * 22050);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Bar 2 - 00:02", ((TextView) notificationView().findViewById(R.id.details)).getText().toString());

        // With the app in the background, play/pause pauses and resumes the service.
        controller.pause();
        // Pausing the activity and calling onUnbind put the page in the background, leaving the
        // notification's buttons to drive the service.
        service.get().onUnbind(new Intent());
        press(R.id.play_pause_button);
        assertFalse(audio.isPlaying());
        assertTrue(notification() != null);
        press(R.id.play_pause_button);
        assertTrue(audio.isPlaying());

        // The content area starts MainActivity with main_set_tab set to 0.
        press(R.id.content);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("main_set_tab", -1));

        // Close stops playback, has the service call stopSelf and removes the notification.
        press(R.id.close_button);
        assertFalse(audio.isPlaying());
        assertTrue(shadowOf(audio).isStoppedBySelf());
        assertNull(notification());
    }

    /** Taps a notification button: the system hands its intent to the service. */
    private void press(int id) {
        // Clicking a button in the inflated views fires its intent, which Robolectric records as a
        // started service; it is then delivered with startCommand, start id 2.
        notificationView().findViewById(id).performClick();
        idle();
        Intent sent = shadowOf(app).getNextStartedService();
        service.withIntent(sent).startCommand(0, 2);
        idle();
    }

    // Tempo, beats, sub-beats, flash and sweep type come back after the app is closed and opened.
    @Test
    public void stateKeptAcrossRestarts() {
        launch();
        // Sets each kind of saved state before the restart: tempo, beat count, beat 2's mute and
        // sub-beats, flash, and sweep type 2.
        pick(R.id.metronome_bpm_picker, 90);
        pick(R.id.metronome_beats_picker, 3);
        beatDialog(1, 2, R.id.metronome_dialog_radio_mute).findViewById(R.id.button_ok).performClick();
        click(R.id.button_flash);
        chooseSweep(2);

        restart();
        assertEquals("90 bpm", shown(R.id.metronome_bpm_picker));
        assertEquals(3, dots().size());
        assertTrue(dots().get(1).getBeatObject().getMuted());
        assertEquals(2, dots().get(1).getBeatObject().getSubBeats());
        // Beat 1 is still accented after restart, and sweep type 2 shows as an active sweep
        // button.
        assertTrue(dots().get(0).getBeatObject().getAccented());
        assertEquals(colour(R.attr.colourButtonActive), tint(R.id.button_flash));
        assertEquals(colour(R.attr.colourButtonActive), tint(R.id.button_sweep));
    }

    // The longest bar (16 beats at 10 bpm) fills the 96 s track exactly and still loops whole.
    @Test
    public void longestBarFitsTheTrackAndLoops() {
        launch();
        pick(R.id.metronome_bpm_picker, 10);
        pick(R.id.metronome_beats_picker, 16);
        click(R.id.metronome_start_button);
        connect();
        // At 10 bpm a beat is 6 s, 264600 frames; 16 beats make 96 s, 4233600 frames, and the loop
        // ends at the last frame, so the whole bar loops.
        assertEquals(16 * 6 * 44100, FloatTrack.bar.length);
        assertEquals(FloatTrack.bar.length, FloatTrack.loopEnd);
    }
}

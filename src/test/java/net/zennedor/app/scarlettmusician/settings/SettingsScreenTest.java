/*
 * Drives SettingsActivity under Robolectric, sometimes opened from a running MainActivity, and
 * checks each kind of preference: number and item pickers, switches, the orientation and language
 * lists, and the theme and sound grids. tap finds a preference's row in the platform
 * PreferenceFragment list and returns the dialog shown in the support fragment manager, or null
 * for a switch that toggles in place. Each change is checked in the stored preference, in its
 * summary and in the result intent that back returns with code 2201. Some tests hand that result
 * to MainActivity and check that it applies the change or restarts through SplashActivity.
 */
package net.zennedor.app.scarlettmusician.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import app.ui.dialog.ViewIds;

import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.SplashActivity;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.BeatObject;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;
import net.zennedor.app.scarlettmusician.metronome.MetronomeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity settings;

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen with the intent MainActivity starts it with. */
    private ActivityController<SettingsActivity> open(Intent intent) {
        // Makes binding to the metronome service fail, so the screen opens without a running
        // metronome.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = controller.get();
        idle();
        return controller;
    }

    private ActivityController<SettingsActivity> open() {
        return open(new Intent(app, SettingsActivity.class));
    }

    /** Starts the app as the launcher does: SplashActivity, then the intent it sends. */
    private ActivityController<MainActivity> launch(Intent intent) {
        // Written before the splash screen reads the preferences.
        prefs.edit().putInt("version_code", 58).commit();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        // Checks that the intent, whether from the launcher or from a finishing MainActivity,
        // starts the splash screen.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // MainActivity is built from the splash screen's own next intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return main;
    }

    private ActivityController<MainActivity> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private PreferenceFragment fragment() {
        // The settings list is a platform PreferenceFragment in the framework fragment manager,
        // while the dialogs live in the support manager.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("fragment_settings");
    }

    private Preference pref(int key) {
        return fragment().findPreference(app.getString(key));
    }

    private String summary(int key) {
        return String.valueOf(pref(key).getSummary());
    }

    /** Taps the preference's row in the settings list and returns the dialog it opens, if any. */
    private Dialog tap(int key) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by Preference identity, and the click goes through the list with a
            // null view, like a tap at that position.
            if (adapter.getItem(i) == pref(key)) list.performItemClick(null, i, i);
        }
        idle();
        // Null means no dialog was shown, as for a switch that toggles on the tap.
        DialogFragment shown = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        return shown == null ? null : shown.getDialog();
    }

    private static void ok(Dialog dialog) {
        dialog.findViewById(ViewIds.button_ok).performClick();
        idle();
    }

    /** Leaves the settings screen through its back arrow; returns the result it hands back. */
    private Intent back() {
        // The back arrow must set result code 2201, which the tests pass on to MainActivity.
        settings.findViewById(R.id.settings_toolbar_back).performClick();
        assertEquals(2201, shadowOf(settings).getResultCode());
        return shadowOf(settings).getResultIntent();
    }

    private static View gridCell(Dialog dialog, int index) {
        return findGrid(dialog.getWindow().getDecorView()).getChildAt(index);
    }

    private static GridLayout findGrid(View view) {
        // Depth-first search that returns the first GridLayout found, or null when the tree has
        // none.
        if (view instanceof GridLayout) return (GridLayout) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) return grid;
        }
        return null;
    }

    @Test
    public void numberPickerPicksWithinBoundsAndTunerPageTakesIt() {
        // Tab 1 opens MainActivity on the page whose tuning label is checked at the end.
        prefs.edit().putInt(app.getString(R.string.pref_key_tuning_freq), 442)
                .putInt(app.getString(R.string.pref_key_current_tab), 1).commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Main is paused while settings is in front, so the later resume applies the result.
        controller.pause();
        open(started.intent);
        String hz = app.getString(R.string.tuner_frequency_unit);
        assertEquals("442 " + hz, summary(R.string.pref_key_tuning_freq));

        Dialog dialog = tap(R.string.pref_key_tuning_freq);
        NumberPicker picker = dialog.findViewById(ViewIds.picker);
        assertEquals(400, picker.getMinValue());
        assertEquals(460, picker.getMaxValue());
        assertEquals(442, picker.getValue());
        // 460 is the upper bound, so the value is kept as set.
        picker.setValue(460);
        ok(dialog);

        assertEquals(460, prefs.getInt(app.getString(R.string.pref_key_tuning_freq), 0));
        assertEquals("460 " + hz, summary(R.string.pref_key_tuning_freq));
        Intent result = back();
        assertTrue(result.getBooleanExtra("tuner_changed", false));
        // With a default of true, this passes only if the extra is present and false.
        assertFalse(result.getBooleanExtra("language_changed", true));

        // The result is delivered before resume, after which the tuner label shows the new
        // frequency.
        shadowOf(main).receiveResult(started.intent, 2201, result);
        controller.resume();
        idle();
        assertEquals("A = 460 " + hz, ((TextView) main.findViewById(R.id.label_tune_frequency)).getText().toString());
    }

    @Test
    public void itemPickerStoresIndexOfPickedEntry() {
        prefs.edit().putInt(app.getString(R.string.pref_key_piano_instrument), 5).commit();
        open();
        String[] names = app.getResources().getStringArray(R.array.piano_instrument_names);
        assertEquals(names[5], summary(R.string.pref_key_piano_instrument));

        Dialog dialog = tap(R.string.pref_key_piano_instrument);
        NumberPicker picker = dialog.findViewById(ViewIds.picker);
        // Picker values are indices into the instrument names, from 0 to the length minus one.
        assertEquals(names.length - 1, picker.getMaxValue());
        assertEquals(names[5], picker.getDisplayedValues()[picker.getValue()]);
        // Index 40 is stored as an int and shown as names[40].
        picker.setValue(40);
        ok(dialog);

        assertEquals(40, prefs.getInt(app.getString(R.string.pref_key_piano_instrument), 0));
        assertEquals(names[40], summary(R.string.pref_key_piano_instrument));
        assertTrue(back().getBooleanExtra("piano_changed", false));
    }

    @Test
    public void switchTogglesAndReportsMetronome() {
        open();
        // With a default of true, this passes only if a false value is stored.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_flash), true));
        assertEquals(app.getString(R.string.pref_metronome_flash_summary), summary(R.string.pref_key_flash));

        // A switch toggles on the tap itself, with no dialog.
        assertNull(tap(R.string.pref_key_flash));

        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_flash), false));
        assertTrue(back().getBooleanExtra("metronome_changed", false));
    }

    @Test
    public void orientationListAppliesAtOnce() {
        ActivityController<SettingsActivity> controller = open();
        assertEquals("Automatic", summary(R.string.pref_key_screen_orientation));

        Dialog dialog = tap(R.string.pref_key_screen_orientation);
        RadioGroup group = dialog.findViewById(ViewIds.radio_group);
        // Three entries, where child 2 is landscape, stored as the string 2.
        assertEquals(3, group.getChildCount());
        group.getChildAt(2).performClick();
        ok(dialog);

        assertEquals("2", prefs.getString(app.getString(R.string.pref_key_screen_orientation), ""));
        assertEquals("Landscape", summary(R.string.pref_key_screen_orientation));
        // The orientation is applied to the open settings screen at once.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getRequestedOrientation());

        // The turn recreates the screen: one list again, and later changes keep the earlier flag,
        // which makes MainActivity restart and take the orientation.
        controller.recreate();
        // After recreate the activity is a new object, so settings is read again; a single
        // SettingsFragment shows the list was not added twice.
        settings = controller.get();
        idle();
        int lists = 0;
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) if (f instanceof SettingsFragment) lists++;
        assertEquals(1, lists);
        assertNull(tap(R.string.pref_key_flash));
        assertTrue(back().getBooleanExtra("language_changed", false));
    }

    @Test
    public void themeGridRestylesSettingsScreen() {
        open();
        assertEquals("Scarlett", summary(R.string.pref_key_theme));

        Dialog dialog = tap(R.string.pref_key_theme);
        // Cell 1 of the theme grid is Night.
        gridCell(dialog, 1).performClick();
        ok(dialog);

        assertEquals("ThemeNight", prefs.getString(app.getString(R.string.pref_key_theme), ""));
        assertEquals("Night", summary(R.string.pref_key_theme));
        // The expected colours come from the ThemeNight style itself and are compared with the
        // toolbar and list backgrounds.
        int toolbar = ThemeUtils.getThemeColour(R.style.ThemeNight, R.attr.colourToolbar, app);
        int background = ThemeUtils.getThemeColour(R.style.ThemeNight, R.attr.colourBackground, app);
        assertEquals(toolbar, ((ColorDrawable) settings.findViewById(R.id.settings_toolbar).getBackground()).getColor());
        // The list was rebuilt in the new theme.
        assertEquals(background, ((ColorDrawable) fragment().getView().getBackground()).getColor());
        assertTrue(back().getBooleanExtra("theme_changed", false));
    }

    /** The pitch of the bar's first click, from its zero crossings over 40 ms. */
    private static int firstClickHz() {
        // 1764 samples cover 40 ms at 44,100 samples a second; each cycle crosses zero twice, so
        // 144 crossings give 72 cycles in 0.04 s, which is 1800 Hz.
        int crossings = 0;
        for (int i = 1; i < 1764; i++) if ((MetronomeTest.FloatTrack.bar[i - 1] < 0) != (MetronomeTest.FloatTrack.bar[i] < 0)) crossings++;
        return Math.round(crossings / 2f / 0.04f);
    }

    @Test
    @Config(shadows = MetronomeTest.FloatTrack.class)
    public void soundGridAndFrequenciesChangePlayingMetronome() {
        // The host's part: a started, playing metronome service that a flags-0 binding reaches.
        MetronomeAudioService service = Robolectric.buildService(MetronomeAudioService.class).create().get();
        // The service is configured and started before settings opens, so the screen meets a
        // metronome that is already playing.
        service.configure(2200, 1800, 1500, 0.05f, 120, new ArrayList<>(Collections.singletonList(new BeatObject())), 3);
        service.startMetronome();
        service.seekToBeat(0);
        assertTrue(service.isPlaying());
        // Kept by reference, so the inequality below holds only if a new array with different
        // contents replaces it.
        float[] clip = MetronomeTest.FloatTrack.bar;
        ComponentName name = new ComponentName(app, MetronomeAudioService.class);
        // bindService for this component now hands back the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // The activity manager now reports this service as running.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        idle();
        String[] sounds = app.getResources().getStringArray(R.array.metronome_sounds);
        assertEquals(sounds[3], summary(R.string.pref_key_metronome_sound));
        // With sound 3 selected, the beat frequency entry is disabled.
        assertFalse(pref(R.string.pref_key_beat_freq).isEnabled());

        Dialog dialog = tap(R.string.pref_key_metronome_sound);
        // The grid has one cell per sound name.
        assertEquals(sounds.length, findGrid(dialog.getWindow().getDecorView()).getChildCount());
        gridCell(dialog, 0).performClick();
        ok(dialog);
        assertEquals("0", prefs.getString(app.getString(R.string.pref_key_metronome_sound), ""));
        assertEquals(sounds[0], summary(R.string.pref_key_metronome_sound));
        assertFalse(Arrays.equals(clip, MetronomeTest.FloatTrack.bar));
        // The new clip's first click is near 1800 Hz, within 30.
        assertEquals(1800, firstClickHz(), 30);

        // A tone sound uses the frequencies, so their entries open now.
        dialog = tap(R.string.pref_key_beat_freq);
        ((NumberPicker) dialog.findViewById(ViewIds.picker)).setValue(2500);
        ok(dialog);
        assertEquals("2500 " + app.getString(R.string.tuner_frequency_unit), summary(R.string.pref_key_beat_freq));

        // The changed frequency reaches the playing service at once, while it keeps playing.
        assertEquals(2500, firstClickHz(), 30);
        assertTrue(service.isPlaying());
        assertTrue(back().getBooleanExtra("metronome_changed", false));
    }

    @Test
    public void languageRedrawsTitleAndRestartsMainInIt() {
        MainActivity main = launch().get();
        main.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        open(started.intent);

        Dialog dialog = tap(R.string.pref_key_lang);
        ((RadioGroup) dialog.findViewById(ViewIds.radio_group)).getChildAt(1).performClick();
        ok(dialog);

        // Entry 1 of the language list stores de.
        assertEquals("de", prefs.getString(app.getString(R.string.pref_key_lang), ""));
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Deutsch", summary(R.string.pref_key_lang));
        // The toolbar title is redrawn in German without leaving settings.
        assertEquals("Einstellungen", ((TextView) settings.findViewById(R.id.settings_toolbar_title)).getText().toString());

        // Handing the result to MainActivity makes it finish, and its next started activity is the
        // splash intent, which launch checks.
        shadowOf(main).receiveResult(started.intent, 2201, back());
        assertTrue(main.isFinishing());
        MainActivity restarted = launch(shadowOf(main).getNextStartedActivity()).get();
        // The relaunched app runs in the German locale.
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void drawerHandleSwitchRestartsMainWithoutHandle() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        assertNotNull(main.findViewById(R.id.drawer_button));
        main.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Main is paused and stopped, as when settings covers it.
        controller.pause().stop();
        open(started.intent);

        // The drawer handle switch toggles in place and turns the handle off.
        assertNull(tap(R.string.pref_key_drawer_tab));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_drawer_tab), true));

        shadowOf(main).receiveResult(started.intent, 2201, back());
        assertTrue(main.isFinishing());
        MainActivity restarted = launch(shadowOf(main).getNextStartedActivity()).get();
        // The restarted main has no drawer button once the handle setting is off.
        assertNull(restarted.findViewById(R.id.drawer_button));
    }
}

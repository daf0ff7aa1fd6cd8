/*
 * Drives the main screen under Robolectric, starting it the way the launcher does. SplashActivity
 * runs and finishes, and the intent it starts builds MainActivity. The version code and current
 * tab written before launch decide the first screen: the drawer and theme picker, an update
 * message, or the stored page. Helpers read state back by walking view trees for text, drawing
 * frames until the drawer settles, and polling the MIDI driver's static flag. Later cases follow
 * clicks into SettingsActivity and AboutActivity, handing results back by hand between pause and
 * resume.
 */
package net.zennedor.app.scarlettmusician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import net.zennedor.android.widget.EasyViewPager;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;
import net.zennedor.app.scarlettmusician.settings.SettingsActivity;

import org.billthefarmer.mididriver.MidiDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the app the way the launcher does: SplashActivity, then the intent it sends. */
    private ActivityController<MainActivity> launch() {
        // Android connects a binding made without BIND_AUTO_CREATE only once the service runs;
        // Robolectric would connect at once with no binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        // The splash must already be finishing and must have started the next activity.
        // MainActivity is built from that exact intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idling runs work posted during startup, such as opening dialogs, before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Commits synchronously so the values are stored before launch reads them.
     */
    private void storeVersion(int version, int page) {
        prefs.edit().putInt("version_code", version)
                .putInt(app.getString(R.string.pref_key_current_tab), page).commit();
    }

    /**
     * Walks the tree depth first and joins every TextView's text, each followed by a newline, so
     * two labels "A" and "B" give "A\nB\n". Other leaf views add nothing.
     */
    public static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Only dialog fragments whose dialog exists count. With none, the result is "", which the
     * same-version case relies on.
     */
    private static String dialogText(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                out.append(text(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return out.toString();
    }

    /** The drawer slides as frames are drawn, so a few frames are drawn first. */
    private static boolean drawerOpen(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, since Bitmap.createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms each give the slide up to a second of animation.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        return ((DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(Gravity.LEFT);
    }

    private static void awaitMidi(boolean running) throws InterruptedException {
        // Polls the static flag for up to 300 × 10 ms = 3 s rather than reading it once, because
        // it may change after the page is told.
        for (int i = 0; i < 300 && MidiDriver.running != running; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(running, MidiDriver.running);
    }

    @Test
    public void firstLaunchOpensDrawerAndThemePicker() {
        MainActivity main = launch().get();

        // No stored version counts as a first launch, and the stored code becomes 58.
        assertTrue(drawerOpen(main));
        assertTrue(dialogText(main).contains(app.getString(R.string.pref_look_theme)));
        assertEquals(58, prefs.getInt("version_code", -1));
    }

    @Test
    public void olderVersionShowsUpdateMessageAndDropsOldState() {
        // A stored version of 38 is older than the current 58.
        storeVersion(38, 0);
        prefs.edit().putString(app.getString(R.string.pref_key_set_list), "[]").commit();

        MainActivity main = launch().get();

        assertTrue(dialogText(main).contains("New in v2.1.2"));
        // The stored set list is removed during the upgrade.
        assertFalse(prefs.contains(app.getString(R.string.pref_key_set_list)));
        assertFalse(drawerOpen(main));
        assertEquals(58, prefs.getInt("version_code", -1));
    }

    @Test
    public void sameVersionGoesStraightToStoredPage() {
        storeVersion(58, 2);

        MainActivity main = launch().get();

        // The pager and the tab strip both land on the stored page 2.
        assertEquals(2, ((EasyViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.main_tab_layout)).getSelectedTabPosition());
        // The same version brings no dialog at all.
        assertEquals("", dialogText(main));
        assertFalse(drawerOpen(main));
    }

    @Test
    public void tapOnClosedDrawersHandleOpensIt() {
        storeVersion(58, 0);
        MainActivity main = launch().get();
        float[] centre = handleCentre(main);
        float x = centre[0], y = centre[1];
        // A positive x shows the handle has been laid out away from the left edge.
        assertTrue(x > 0);

        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The coordinates come from getLocationInWindow, so the events go to the decor view,
            // which is the window's root.
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }

        assertTrue(drawerOpen(main));
    }

    @Test
    public void edgeDragOverClosedDrawersHandleOpensIt() {
        storeVersion(58, 0);
        MainActivity main = launch().get();
        float y = handleCentre(main)[1], density = app.getResources().getDisplayMetrics().density;
        View decor = main.getWindow().getDecorView();

        // The drag starts 3 dp from the left edge at the handle's height. Ten moves of 25 dp over
        // 300 ms end at 3 + 10 × 25 = 253 dp. Multiplying by density turns dp into pixels.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3 * density, y, 0));
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(0, i * 30, MotionEvent.ACTION_MOVE, (3 + i * 25) * density, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 253 * density, y, 0));

        assertTrue(drawerOpen(main));
    }

    private static float[] handleCentre(MainActivity main) {
        View handle = main.findViewById(R.id.drawer_button);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // Centre = window position of the top-left corner plus half the size.
        return new float[]{at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f};
    }

    @Test
    public void drawerEntryAndTabShowPageAndTellPages() throws InterruptedException {
        storeVersion(58, 1);
        MainActivity main = launch().get();
        EasyViewPager pager = main.findViewById(R.id.main_pager);

        // The start is page 1, so reaching 2 shows the drawer entry chose the piano page.
        main.findViewById(R.id.piano).performClick();
        assertEquals(2, pager.getCurrentItem());
        awaitMidi(true);      // the piano page was told it is shown

        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        awaitMidi(false);     // and then that it is hidden
    }

    @Test
    public void settingsResultIsAppliedOnReturn() {
        storeVersion(58, 1);
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();

        main.findViewById(R.id.settings).performClick();
        // Settings must be started for a result with request code 2001.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2001, started.requestCode);

        // While MainActivity waits, the settings screen changes the stored piano instrument.
        controller.pause();
        prefs.edit().putInt(app.getString(R.string.pref_key_piano_instrument), 5)
                .putInt(app.getString(R.string.pref_key_transpose), 2).commit();
        // Result code 2201 with piano_changed and tuner_changed set makes the activity reload
        // those settings from the stored preferences.
        shadowOf(main).receiveResult(started.intent, 2201,
                new Intent().putExtra("piano_changed", true).putExtra("tuner_changed", true));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.piano_instrument_names)[5],
                ((TextView) main.findViewById(R.id.instrument_button)).getText().toString());
        // A stored transpose of 2 is shown as "C = B♭".
        assertEquals("C = B♭", ((TextView) main.findViewById(R.id.label_transpose)).getText().toString());

        controller.pause();
        prefs.edit().putString(app.getString(R.string.pref_key_theme), "ThemeNight").commit();
        // A second round changes only the theme.
        shadowOf(main).receiveResult(started.intent, 2201, new Intent().putExtra("theme_changed", true));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        int nightToolbar = ThemeUtils.getThemeColour(R.style.ThemeNight, R.attr.colourToolbar, main);
        // The tab container's background takes the night theme's toolbar colour.
        assertEquals(nightToolbar, ((ColorDrawable) main.findViewById(R.id.tab_container).getBackground()).getColor());
        // Each page's view was inflated again in the new theme.
        int nightBackground = ThemeUtils.getThemeColour(R.style.ThemeNight, R.attr.colourBackground, main);
        EasyViewPager pager = main.findViewById(R.id.main_pager);
        for (int page = 0; page < 3; page++) {
            // All three pages are checked, so every page's view must have been rebuilt.
            assertEquals(nightBackground, ((ColorDrawable) ((Fragment) pager.getItem(page)).getView().getBackground()).getColor());
        }
    }

    @Test
    public void settingsScreenReportsWhatChanged() {
        // The settings screen is started on its own, with the same unbindable service as in
        // launch.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MetronomeAudioService.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        prefs.edit().putInt(app.getString(R.string.pref_key_tuning_freq), 442).commit();
        // Idling after the commit lets the screen's preference listener note the change before
        // back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.settings_toolbar_back).performClick();

        assertTrue(settings.isFinishing());
        // Back finishes with 2201 and extras naming what changed.
        assertEquals(2201, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("tuner_changed", false));
        // Each default is the opposite of the expected value, so an absent extra also fails.
        assertFalse(result.getBooleanExtra("theme_changed", true));
        assertFalse(result.getBooleanExtra("metronome_changed", true));
    }

    @Test
    public void aboutOpensAboutActivityWithVersion() {
        storeVersion(58, 0);
        MainActivity main = launch().get();

        main.findViewById(R.id.about).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The About entry starts AboutActivity.
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // Built from the started intent, its text must contain the version name 2.1.2.
        assertTrue(text(about.getWindow().getDecorView()).contains("2.1.2"));
    }

    @Test
    public void quitFinishes() {
        storeVersion(58, 0);
        MainActivity main = launch().get();

        // The quit entry finishes the main activity.
        main.findViewById(R.id.quit).performClick();

        assertTrue(main.isFinishing());
    }
}

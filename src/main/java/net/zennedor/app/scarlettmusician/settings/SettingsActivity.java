/*
 * Hosts the settings screen: it applies the stored language before the base context is attached,
 * and applies the stored orientation and theme before the layout is inflated. It then sets up
 * edge-to-edge system bars, a status-bar spacer, a custom toolbar and a SettingsFragment. The
 * fragment reports changes through a listener. The activity ORs them into five flags, repaints the
 * toolbar colours on a theme change and reloads the title on a language change. The flags are
 * saved across recreation in the instance state bundle, and finish() returns them to the caller as
 * result extras under code 2201.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;

import net.zennedor.app.scarlettmusician.LocaleUtils;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Accumulated change flags: they are only ever OR-ed or restored, so once one is true it stays
     * true for the life of the screen, including across recreation.
     */
    private boolean themeChanged = false;
    private boolean languageChanged = false;
    private boolean metronomeChanged = false;
    private boolean tunerChanged = false;
    private boolean pianoChanged = false;
    private View status_space;
    private Toolbar toolbar;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Colour for the toolbar title and back icon. It starts at 0, which is fully transparent, and
     * is first read in initSystemBars, so initToolbar must run after that method or both views are
     * tinted invisible.
     */
    private int toolbarTextColour = 0;

    /**
     * The stored language is applied to the incoming context before super attaches it, so this
     * order must not be swapped.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    /**
     * Reads the language code of the context's first locale, using getLocales() from API 24 and
     * the older locale field before that. That code is the fallback for "pref_lang", and the
     * result goes to LocaleUtils.setLocale. For example, a device in French with nothing saved
     * gives "fr", while a saved "en" takes priority.
     */
    private void applyLocale(Context context)
    {
        String currentLanguage = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            currentLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        else
            currentLanguage = context.getResources().getConfiguration().locale.getLanguage();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String newLocale = prefs.getString("pref_lang", currentLanguage);

        LocaleUtils.setLocale(context, newLocale);
    }

    /**
     * The extras use the same keys as the saved state. The toolbar back button also ends here, so
     * leaving by that button still delivers the flags.
     */
    @Override
    public void finish(){

        Intent intent = new Intent();
        intent.putExtra("theme_changed", themeChanged);
        intent.putExtra("language_changed", languageChanged);
        intent.putExtra("metronome_changed", metronomeChanged);
        intent.putExtra("tuner_changed", tunerChanged);
        intent.putExtra("piano_changed", pianoChanged);
        setResult(2201, intent);

        super.finish();
    }

    /**
     * Because initSystemBars makes the status bar transparent from API 21, this spacer's colour is
     * what shows behind it. Its height is set to the status-bar height only when ThemeUtils
     * reports the window as fullscreen.
     */
    private void initStatusSpace(){
        this.status_space = this.findViewById(R.id.status_space);

        if(ThemeUtils.isFullscreen(getWindow())){
            this.status_space.getLayoutParams().height = ThemeUtils.getStatusBarHeight(this);
        }
        this.status_space.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this));
    }

    /**
     * Re-applies the stored theme, then re-reads the toolbar colours through ThemeUtils. It
     * repaints the spacer, toolbar, back icon and title in place, without recreating the activity.
     */
    public void refreshColours(){
        applyTheme();

        int primaryColourInt = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this);

        //UI colour changes
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.status_space.setBackgroundColor(primaryColourInt);
        }

        // A light toolbar colour gets the light-status-bar flag so the status icons are drawn
        // dark; a dark colour clears it. The current flags are read first, and only this one bit
        // is changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ThemeUtils.isLightColour(primaryColourInt)) {
                int lFlags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(lFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else{
                int lFlags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        this.toolbarTextColour = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbarText, this);

        this.toolbar.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(this.toolbarTextColour));
        titleView.setTextColor(this.toolbarTextColour);
    }

    /**
     * Re-applies the stored language to the base context before reloading the title string from
     * resources.
     */
    public void refreshTitle() {
        applyLocale(getBaseContext());
        titleView.setText(getResources().getString(R.string.settings_title));
    }

    /**
     * Builds the system UI flags from zero rather than merging them. From API 16, layout stable
     * and fullscreen let the content draw behind the status bar. On API 19–20 the status bar is
     * made translucent, and from API 21 transparent. From API 23 the light-status-bar flag is
     * added for a light toolbar colour.
     */
    private void initSystemBars(){
        int primaryColourInt = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this);
        this.toolbarTextColour = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbarText, this);

        int uiFlags=0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            uiFlags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If we're using a light status bar colour, update UI flag to inverse text colour
            if (ThemeUtils.isLightColour(primaryColourInt)) {
                uiFlags = uiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * If no support action bar is available, it returns before the back button and title views are
     * looked up or wired.
     */
    private void initToolbar(){
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        toolbar = findViewById(R.id.settings_toolbar);
        this.setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();

        if(actionBar == null)
            return;

        actionBar.setCustomView(R.layout.toolbar_settings);
        actionBar.setDisplayShowCustomEnabled(true);
        // An empty title leaves only the custom view's title visible.
        actionBar.setTitle("");

        backButton = findViewById(R.id.settings_toolbar_back);
        titleView = findViewById(R.id.settings_toolbar_title);
        titleView.setTextColor(toolbarTextColour);
        Resources r = getResources();
        int mainToolbarHeight = (int) r.getDimension(R.dimen.main_toolbar_height);
        // SRC_IN keeps the icon's shape and alpha but replaces its colour with the toolbar text
        // colour.
        ImageViewCompat.setImageTintMode(backButton, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(backButton,ColorStateList.valueOf(this.toolbarTextColour));
        backButton.setOnClickListener((view) ->{ finish(); });
    }

    /**
     * Creates a fresh SettingsFragment, wires its change callback to applySettingsChanges, and
     * places it in the main container under the tag "fragment_settings" using the platform
     * FragmentManager.
     */
    private void addSettingsFragment(){
        LinearLayout settingsLayout = findViewById(R.id.settings_main_container);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();

        // The five callback parameters arrive in the same order as the activity's flags.
        SettingsFragment.SettingsChangeListener settingsChangeListener = 
            (themeChange, languageChange, metronomeChange, tunerChange, pianoChange) -> { 
                applySettingsChanges(themeChange, languageChange, metronomeChange, tunerChange, pianoChange); 
            };

        settingsFragment.setChangeListener(settingsChangeListener);
        // Replace: after a recreation, the restored list gives way to the new one.
        fragmentTransaction.replace(settingsLayout.getId(), settingsFragment, "fragment_settings");
        fragmentTransaction.commit();
    }

    /**
     * The flags are restored first, so changes reported later are OR-ed on top of them.
     * Orientation and theme are set before setContentView so the layout inflates with the stored
     * theme. The action-bar feature must be requested before any content is set. super.onCreate
     * runs only after all of this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        if(savedInstanceState != null){
            themeChanged = savedInstanceState.getBoolean("theme_changed", false);
            languageChanged = savedInstanceState.getBoolean("language_changed", false);
            metronomeChanged = savedInstanceState.getBoolean("metronome_changed", false);
            tunerChanged = savedInstanceState.getBoolean("tuner_changed", false);
            pianoChanged = savedInstanceState.getBoolean("piano_changed", false);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The orientation is stored as a string; the default "0" parses to 0, and a stored "1"
        // parses to 1 before going to OrientationHelper.
        String orientation = preferences.getString(getBaseContext().getString(R.string.pref_key_screen_orientation), Integer.toString(0));
        int orientationValue = Integer.parseInt(orientation);
        ThemeUtils.OrientationHelper.applyOrientationMode(orientationValue, this);

        applyTheme();

        super.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_settings);

        initSystemBars();

        initStatusSpace();

        initToolbar();

        addSettingsFragment();

        super.onCreate(savedInstanceState);
    }

    /**
     * The stored theme code defaults to the first entry of theme_codes and is resolved as a style
     * name in this package. A name with no matching style resolves to 0.
     */
    private void applyTheme(){
        Resources res = getResources();
        String[] themeCodes = res.getStringArray(R.array.theme_codes);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String selectedThemeCode = preferences.getString(getString(R.string.pref_key_theme), themeCodes[0]);

        //get the theme identifier from the selected theme result
        int themeId = res.getIdentifier(selectedThemeCode, "style", getPackageName());
        setTheme(themeId);
    }

    /**
     * Writes the same keys that onCreate restores and finish() returns.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("theme_changed", themeChanged);
        savedInstanceState.putBoolean("language_changed", languageChanged);
        savedInstanceState.putBoolean("metronome_changed", metronomeChanged);
        savedInstanceState.putBoolean("tuner_changed", tunerChanged);
        savedInstanceState.putBoolean("piano_changed", pianoChanged);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void applySettingsChanges(boolean themeChange, boolean languageChange, boolean metronomeChange, boolean tunerChange, boolean pianoChange){
        // Only theme and language need a visible refresh on this screen; the other flags are just
        // passed back.
        // Or-ed in: a fragment made after a recreation reports only its own changes, and the
        // flags restored from before must not be lost.
        this.themeChanged |= themeChange;
        this.languageChanged |= languageChange;
        this.metronomeChanged |= metronomeChange;
        this.tunerChanged |= tunerChange;
        this.pianoChanged |= pianoChange;

        // Tests the accumulated flag, not the parameter, so after one theme change every later
        // report repaints the colours again; the same holds for language and the title.
        if(this.themeChanged){
            refreshColours();
        }

        if(this.languageChanged){
            refreshTitle();
        }
    }
}

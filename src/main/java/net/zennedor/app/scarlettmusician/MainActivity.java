/*
 * Hosts four tool fragments in a swipeable pager, with a tab strip, a slide-out drawer, immersive
 * fullscreen handling and saved preferences. attachBaseContext loads the preferences before the
 * context is wrapped with the stored language. onCreate then applies orientation and theme,
 * inflates the layout, builds the pager and tabs, and registers a one-shot layout listener that
 * builds the drawer. Page changes reach each fragment through PlaybackControl's onPageHidden and
 * onPageShown, with currentTab holding the page being left. Results from the settings screen set
 * flags that onResume consumes: refreshPending for reattachFragments, and one flag per tool for
 * applyPendingChanges.
 */
package net.zennedor.app.scarlettmusician;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.ui.dialog.MessageDialogBuilder;
import widgets.common.ui.transform.InsetTransformation;
import lib.android.common.transform.ShadowTransformation;
import widgets.common.ui.transform.TintTransformation;
import net.zennedor.android.widget.EasyViewPager;
import net.zennedor.app.scarlettmusician.metronome.MetronomeFragment;
import net.zennedor.app.scarlettmusician.piano.PianoFragment;
import net.zennedor.app.scarlettmusician.referencechords.ReferenceFragment;
import net.zennedor.app.scarlettmusician.referencedatabase.DatabaseManager;
import net.zennedor.app.scarlettmusician.settings.SettingsActivity;
import net.zennedor.app.scarlettmusician.settings.ThemePreference;
import net.zennedor.app.scarlettmusician.tuner.TunerFragment;

public class MainActivity extends AppCompatActivity {

    // Views
    private EasyViewPager pager;
    /**
     * Slid up by its own height in hideToolbar and back to zero in showToolbar; refreshTheme also
     * repaints its background.
     */
    private LinearLayout tabContainer;
    private TabLayout tabLayout;
    private View rootView;
    private DrawerLayout drawerLayout;
    private ConstraintLayout drawerView;

    // Fragments
    private MetronomeFragment metronomeFragment;
    private TunerFragment tunerFragment;
    private PianoFragment pianoFragment;
    private ReferenceFragment referenceFragment;

    // State variables
    private boolean uiVisible = true;
    /**
     * Tracks whether focus was lost, so that only a loss followed by a regain re-hides the system
     * UI.
     */
    private boolean hasWindowFocus = true;
    /**
     * Stored in preferences as a string and parsed to an int in loadPreferences.
     */
    private int screenOrientation = 0;
    /**
     * Saved and restored through preferences. The page change listener reads it as the page being
     * left, so it must match the pager's selected page until that listener updates it.
     */
    private int currentTab = 0;
    private String language = "en";
    /**
     * When false, addDrawerTabs and setupDrawerButton return at once, so the views with ids
     * drawer_button and drawer_arrow are never created.
     */
    private boolean drawerTabEnabled = true;

    // Pending refresh state
    private boolean refreshPending = false;
    /**
     * Set from the settings result in onActivityResult and cleared by applyPendingChanges, so each
     * change is applied once, on the next resume.
     */
    private boolean metronomeChanged = false;
    private boolean tunerChanged = false;
    private boolean pianoChanged = false;

    // Theme state
    private ThemePreference themePreference;

    // Handler for auto-hiding system UI
    private final Handler handler = new Handler();

    // Runnable to hide system UI after delay
    private final Runnable hideRunnable = () -> hideSystemUi();

    // Layout ready listener
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        // Kept in a field so that onLayoutReady can remove this same instance and run only once.
        onLayoutReady();
    };

    // Touch listener to show UI on user interaction
    private final View.OnTouchListener touchListener = (v, e) -> {
        // Any touch on the pager brings the bars back, and lifting the finger schedules them to
        // hide again.
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                // Removing any pending hide first keeps one hide queued, timed from the latest
                // release: tapping at 0 ms and again at 300 ms hides at 800 ms, not 500 ms.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 500);
                return false;

            // DOWN and MOVE fall through to default with no break, so the pager still receives the
            // event after the UI is shown.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                if (!uiVisible) {
                    showSystemUi();
                }

            default:
                return false;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The license checker is started here and released in onDestroy.
        LicenseManager.getInstance(newBase).getChecker().initialize();
        // Must run before the wrap below, because it sets the language field that the wrap reads.
        loadPreferences(newBase);
        // Writing the loaded values back stores the defaults computed in loadPreferences, such as
        // the device language, when no value had been saved yet.
        savePreferences(newBase);
        super.attachBaseContext(LocaleUtils.wrap(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme in applyTheme comes before setContentView in inflateLayout, because views take
        // their styled attributes from the theme in force when they are inflated.
        ThemeUtils.OrientationHelper.applyOrientationMode(screenOrientation, this);
        applyTheme();
        inflateLayout();
        setupWindowFlags();
        // Needs rootView, which inflateLayout sets.
        configureBackground(rootView);
        applyStatusBarInset();
        // The pager must be filled before setupTabs, since setupWithViewPager makes one tab per
        // page and setupTabs then reads tabs 0 to 3.
        setupPager();
        setupTabs();
        initReferenceDatabase();
    }

    @Override
    protected void onDestroy() {
        LicenseManager.getInstance(getApplicationContext()).getChecker().release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Persists currentTab and the other state fields, so the next launch reopens the same
        // page.
        savePreferences(getBaseContext());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattachment after a theme change runs before the per-tool reloads. The bars are shown
        // now and hidden again 3 seconds later.
        reattachFragments();
        applyPendingChanges();
        showSystemUi();
        handler.postDelayed(hideRunnable, 3000);
        // Restores the stored page and tells it that it is shown.
        selectPage(currentTab);
    }

    @Override
    protected void onStop() {
        // Leaves the drawer closed when the activity comes back into view.
        closeDrawer();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent carrying main_set_tab switches to that page with animation and closes the
        // drawer.
        if (intent.hasExtra("main_set_tab")) {
            selectTab(intent.getIntExtra("main_set_tab", 0));
        }
        super.onNewIntent(intent);
    }

    /**
     * Back reaches the reference fragment only when it exists, is added and tab 3 is
     * showing. Default handling runs when the fragment returns false.
     */
    @Override
    public void onBackPressed() {
        // Not ready
        if (referenceFragment == null) {
            super.onBackPressed();
            return;
        }

        if (!referenceFragment.isAdded()) {
            super.onBackPressed();
            return;
        }

        // Reference chart isn't current fragment
        if (currentTab != 3) {
            super.onBackPressed();
            return;
        }

        // Let the reference fragment handle back first
        if (!referenceFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus after losing it, for example when a dialog closes, hides the bars again,
        // because the dialog may have brought them back.
        if (hasFocus && !hasWindowFocus) {
            hideSystemUi();
            hasWindowFocus = true;
        } else {
            hasWindowFocus = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Static so it can be applied to any view, and refreshTheme calls it again after a theme
     * switch. On API 16 and above it paints a top-to-bottom gradient from colourBackground to
     * colourBackgroundSubtle; older versions get only the subtle colour.
     */
    public static void configureBackground(View view) {
        Context context = view.getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int topColour = ThemeUtils.getThemeAttributeValue(R.attr.colourBackground, context);
            int bottomColour = ThemeUtils.getThemeAttributeValue(R.attr.colourBackgroundSubtle, context);
            view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{topColour, bottomColour}));
        } else {
            view.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourBackgroundSubtle, context));
        }

        // Report touch releases as clicks
        view.setOnTouchListener((v, event) -> {
            // Returning false leaves the event unconsumed, so other handling of the touch still
            // runs.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
    }

    /**
     * Enters fullscreen and also slides the tab strip away, so hiding the bars hides the toolbar
     * too.
     */
    private void hideSystemUi() {
        uiVisible = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Below API 16 only the navigation bar can be hidden through these flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode keeps the bars hidden while the user interacts, until they swipe from
            // an edge.
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        int toolbarColour = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this);

        // Example: on a light toolbar on API 23 or above, LIGHT_STATUS_BAR is added, so the status
        // bar text is dark when the bar appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ThemeUtils.isLightColour(toolbarColour)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // Dark status bar text on light toolbars
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
        hideToolbar();
    }

    @SuppressLint("InlinedApi")
    private void showSystemUi() {
        uiVisible = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Dark status bar text on light toolbars
        int toolbarColour = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this);
        boolean isLight = ThemeUtils.isLightColour(toolbarColour);

        int flags = isLight
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR           // Keep dark status bar text
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(flags);
        showToolbar();
    }

    private void hideToolbar() {
        // Cancelling first stops a running show animation from competing with this one.
        tabContainer.animate().cancel();
        // Moving by minus the measured height places the strip just above its own top edge, out of
        // view.
        tabContainer.animate().translationY(-tabContainer.getHeight())
                .setInterpolator(new AccelerateInterpolator(2.0f))
                .setDuration(getResources().getInteger(R.integer.animation_time)).start();
    }

    private void showToolbar() {
        tabContainer.animate().cancel();
        tabContainer.animate().translationY(0f)
                .setInterpolator(new DecelerateInterpolator(2.0f))
                .setDuration(getResources().getInteger(R.integer.animation_time)).start();
    }

    /**
     * Runs on the first global layout pass; the listener is removed first because global layout
     * fires again on each later layout.
     */
    private void onLayoutReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        // Order matters: addDrawerTabs adds views to the drawer that setupDrawer inflated, and
        // setupDrawerButton finds them by id and restyles the tab with its shadow.
        setupDrawer();
        addDrawerTabs();
        setupDrawerButton();
        showUpdateMessage();

        // When the launching intent asks for a hint, the drawer opens and the theme picker is
        // shown over it.
        if (getIntent().getBooleanExtra("open_drawer_as_hint", false)) {
            openDrawer();
            showThemeDialog();
        }
    }

    private void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Fall back to English if the device language isn't supported
        String defaultLocale = new ArrayList<>(Arrays.asList(
                context.getResources().getStringArray(R.array.pref_lang_codes)))
                .indexOf(Locale.getDefault().getLanguage()) < 0 ? "en" : Locale.getDefault().getLanguage();

        // The orientation is stored as a string. A stored value that isn't an integer makes
        // parseInt throw NumberFormatException.
        screenOrientation = Integer.parseInt(prefs.getString(
                context.getString(R.string.pref_key_screen_orientation), Integer.toString(0)));
        currentTab = prefs.getInt(context.getString(R.string.pref_key_current_tab), 0);
        language = prefs.getString(context.getString(R.string.pref_key_lang), defaultLocale);
        drawerTabEnabled = prefs.getBoolean(context.getString(R.string.pref_key_drawer_tab), true);
    }

    private void savePreferences(Context context) {
        // apply() writes in the background, so it doesn't block onPause.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_screen_orientation), Integer.toString(screenOrientation))
                .putInt(context.getString(R.string.pref_key_current_tab), currentTab)
                .putString(context.getString(R.string.pref_key_lang), language)
                .putBoolean(context.getString(R.string.pref_key_drawer_tab), drawerTabEnabled)
                .apply();
    }

    private void inflateLayout() {
        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.root);
        // The listener added here is the one onLayoutReady removes, which defers drawer setup
        // until the layout has been laid out.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void setupWindowFlags() {
        // Lays content out under the status and navigation bars. On API 16 and above
        // HIDE_NAVIGATION is also set at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // API 19 and 20 make the bars translucent with window flags; from API 21 they are made
        // transparent by colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, content may extend into a display cutout along the short edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyStatusBarInset() {
        // In fullscreen the content starts under the status bar, so the status_space view is given
        // that height to push content below it.
        if (ThemeUtils.isFullscreen(getWindow())) {
            findViewById(R.id.status_space).getLayoutParams().height = ThemeUtils.getStatusBarHeight(this);
        }
    }

    private void setupPager() {
        // Attach order sets page indices: metronome 0, tuner 1, piano 2, reference 3. The fragment
        // tags, tab icons, drawer entries and the back check for tab 3 all rely on these indices.
        pager = findViewById(R.id.main_pager);
        attachMetronomeFragment(pager);
        attachTunerFragment(pager);
        attachPianoFragment(pager);
        attachReferenceFragment(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentTab still holds the previous page here, so it is updated only after the
                // old page has been told it is hidden. Every page is cast to PlaybackControl, so
                // each fragment added to the pager must implement it. A restored pager selects the
                // stored page again; selectPage tells that page once, on resume.
                if (position == currentTab) return;
                PlaybackControl oldPage = (PlaybackControl) pager.getItem(currentTab);
                PlaybackControl newPage = (PlaybackControl) pager.getItem(position);
                oldPage.onPageHidden();
                newPage.onPageShown();
                currentTab = position;
            }

            @Override public void onPageScrollStateChanged(int position) {}
            @Override public void onPageScrolled(int position, float offset, int offsetPixels) {}
        });
    }

    private void attachMetronomeFragment(EasyViewPager pager) {
        // The position passed here must equal the page index this fragment ends up with, or a
        // restored fragment is looked up under the wrong tag.
        metronomeFragment = (MetronomeFragment) getOrCreateFragment(0, MetronomeFragment.class);
        pager.addFragment(metronomeFragment);
    }

    private void attachTunerFragment(EasyViewPager pager) {
        tunerFragment = (TunerFragment) getOrCreateFragment(1, TunerFragment.class);
        pager.addFragment(tunerFragment);
    }

    private void attachPianoFragment(final EasyViewPager pager) {
        pianoFragment = (PianoFragment) getOrCreateFragment(2, PianoFragment.class);
        // While a key is held, swiping is off, so a drag across the keys doesn't turn the page. It
        // is switched back on when the key is released.
        pianoFragment.setKeyListener(new PianoFragment.NoteKeyListener() {
            @Override
            public void releaseNote() {
                pager.enableSwipe();
            }

            @Override
            public void pressNote() {
                pager.disableSwipe();
            }
        });
        pager.addFragment(pianoFragment);
    }

    private void attachReferenceFragment(EasyViewPager pager) {
        referenceFragment = (ReferenceFragment) getOrCreateFragment(3, ReferenceFragment.class);
        pager.addFragment(referenceFragment);
    }

    /**
     * After the activity is recreated, the fragment manager may already hold a restored fragment
     * for this position, and that one is reused. Otherwise a new one is made through the class's
     * public no-argument constructor.
     */
    private Fragment getOrCreateFragment(int position, Class<?> fragmentClass) {
        Fragment fragment;

        try {
            fragment = findPagerFragment(position);

            if (fragment == null) {
                Constructor<?> constructor = fragmentClass.getConstructor();
                fragment = (Fragment) constructor.newInstance();
            }
        } catch (Exception e) {
            // Any failure, such as a missing public no-argument constructor, prints the stack
            // trace and is rethrown unchecked, which stops onCreate.
            e.printStackTrace();
            throw new RuntimeException();
        }

        return fragment;
    }

    private Fragment findPagerFragment(int position) {
        // Builds the tag in the form that androidx FragmentPagerAdapter gives its fragments: the
        // pager's id followed by the position. Example: position 2 gives "android:switcher:<pager
        // id>:2".
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + position);
    }

    private void setupTabs() {
        tabContainer = findViewById(R.id.tab_container);
        tabLayout = findViewById(R.id.main_tab_layout);

        // Creates the tabs from the pager's pages and keeps tab selection and page selection in
        // step.
        tabLayout.setupWithViewPager(pager);
        // Pager touches drive the show and auto-hide behaviour of touchListener.
        pager.setOnTouchListener(touchListener);

        setTabIcon(tabLayout.getTabAt(0), R.drawable.ic_metronome);
        setTabIcon(tabLayout.getTabAt(1), R.drawable.ic_fork);
        setTabIcon(tabLayout.getTabAt(2), R.drawable.ic_piano);
        setTabIcon(tabLayout.getTabAt(3), R.drawable.ic_book);
    }

    private void setTabIcon(TabLayout.Tab tab, int drawableResId) {
        // Gives each tab a custom layout whose icon view Glide fills; refreshTheme later reaches
        // that view to tint it.
        tab.setCustomView(R.layout.layout_tab);
        AppCompatImageView imageView = tab.getCustomView().findViewById(R.id.icon);
        RequestBuilder<Drawable> req = Glide.with(this).load(drawableResId);
        req.transition(new DrawableTransitionOptions().crossFade());
        req.into(imageView);
    }

    private void initReferenceDatabase() {
        // Initialised with the application context, so the database manager doesn't keep a
        // reference to this activity.
        DatabaseManager.getInstance().init(getApplicationContext());
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer);
        drawerView = findViewById(R.id.drawer_view);

        // Inflates into drawerView, which refreshTheme empties before calling this again, so the
        // contents aren't duplicated.
        LayoutInflater.from(this).inflate(R.layout.drawer_main, drawerView);

        // Attach listeners
        drawerLayout.findViewById(R.id.metronome).setOnClickListener(v -> selectTab(0));
        drawerLayout.findViewById(R.id.tuner).setOnClickListener(v -> selectTab(1));
        drawerLayout.findViewById(R.id.piano).setOnClickListener(v -> selectTab(2));
        drawerLayout.findViewById(R.id.reference).setOnClickListener(v -> selectTab(3));
        drawerLayout.findViewById(R.id.settings).setOnClickListener(this::openSettings);
        drawerLayout.findViewById(R.id.about).setOnClickListener(this::openAbout);
        drawerLayout.findViewById(R.id.quit).setOnClickListener(this::quitApp);

        // Attach icons
        Glide.with(this).load(R.drawable.ic_metronome).into((AppCompatImageView) drawerLayout.findViewById(R.id.metronome_icon));
        Glide.with(this).load(R.drawable.ic_fork).into((AppCompatImageView) drawerLayout.findViewById(R.id.tuner_icon));
        Glide.with(this).load(R.drawable.ic_piano).into((AppCompatImageView) drawerLayout.findViewById(R.id.piano_icon));
        Glide.with(this).load(R.drawable.ic_book).into((AppCompatImageView) drawerLayout.findViewById(R.id.reference_icon));
        Glide.with(this).load(R.drawable.ic_gear).into((AppCompatImageView) drawerLayout.findViewById(R.id.settings_icon));
        Glide.with(this).load(R.drawable.ic_about).into((AppCompatImageView) drawerLayout.findViewById(R.id.about_icon));
        Glide.with(this).load(R.drawable.ic_quit).into((AppCompatImageView) drawerLayout.findViewById(R.id.quit_icon));

        // Set, not added: refreshTheme runs this again, and the listener set before is replaced.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
            @Override public void onDrawerOpened(View drawerView) { hideSystemUi(); }
            @Override public void onDrawerClosed(View drawerView) {}
            @Override public void onDrawerStateChanged(int newState) {}
        });

        // Prevent touches from passing through
        drawerView.setOnTouchListener((v, event) -> true);

        // Set width to golden ratio
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        // Example: a screen 1080 px wide gives Math.round(667.44) = 667 px for the drawer.
        params.width = Math.round(ThemeUtils.getScreenWidth(this) * 0.618f);
        drawerView.setLayoutParams(params);
    }

    private void addDrawerTabs() {
        // The tab and arrow are created in code, and their ids must be set before ConstraintSet
        // and findViewById can refer to them.
        if (!drawerTabEnabled) return;

        // Background tab
        AppCompatImageView drawerTab = new AppCompatImageView(getApplicationContext());
        drawerTab.setScaleType(ImageView.ScaleType.FIT_XY);
        drawerTab.setId(R.id.drawer_button);
        int tabWidth = getResources().getDimensionPixelSize(R.dimen.drawer_tab_width);
        // Height starts as WRAP_CONTENT; styleDrawerTab later sets fixed width and height.
        drawerTab.setLayoutParams(new ConstraintLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Index 1 places the tab above the drawer's first child, and the button goes in at 2,
        // above the tab. ConstraintSet works by view id, and setupDrawerButton finds them by these ids.
        drawerView.addView(drawerTab, 1);

        // Arrow / Play button
        AppCompatImageView drawerButton = new AppCompatImageView(getApplicationContext());
        drawerButton.setId(R.id.drawer_arrow);
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.drawer_arrow_width);
        // A height of 0 means match-constraint, so the percent height set below decides the size.
        ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams(buttonWidth, 0);
        buttonParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.drawer_arrow_margin);
        drawerButton.setLayoutParams(buttonParams);
        drawerView.addView(drawerButton, 2);

        // Constrain using ConstraintSet
        ConstraintSet set = new ConstraintSet();
        set.clone(drawerView);
        set.connect(drawerTab.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(drawerTab.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        // Joining the tab's left side to the parent's right side places the tab just outside the
        // drawer's right edge.
        set.connect(drawerTab.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.connect(drawerButton.getId(), ConstraintSet.TOP, drawerTab.getId(), ConstraintSet.TOP);
        set.connect(drawerButton.getId(), ConstraintSet.BOTTOM, drawerTab.getId(), ConstraintSet.BOTTOM);
        set.connect(drawerButton.getId(), ConstraintSet.LEFT, drawerTab.getId(), ConstraintSet.LEFT);
        // Percent height is measured against the parent. Example: a drawer 1200 px tall gives a
        // 396 px button, centred on the tab by its top and bottom constraints.
        set.constrainPercentHeight(drawerButton.getId(), 0.33f);
        set.applyTo(drawerView);

        styleDrawerTab(drawerTab, false);
        styleDrawerButton(drawerButton);
    }

    private void styleDrawerButton(AppCompatImageView button) {
        // SRC_IN keeps the icon's shape and fills it with colourButton.
        int colour = ThemeUtils.getThemeAttributeValue(R.attr.colourButton, this);
        ImageViewCompat.setImageTintMode(button, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(colour));

        RequestBuilder<Drawable> req = Glide.with(getApplicationContext()).load(R.drawable.ic_play);
        req.transition(DrawableTransitionOptions.withCrossFade());
        req.into(button);
    }

    @SuppressLint("CheckResult")
    private void styleDrawerTab(AppCompatImageView imageView, boolean isDrawerOpen) {
        int backgroundColour = ThemeUtils.getThemeAttributeValue(R.attr.colourText, this);
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.ui_margin_half);
        // Example: if drawer_tab_width is 24 px, drawer_tab_height is 100 px and padding is 8 px,
        // the tab is 40 px by 132 px.
        int tabWidth = getResources().getDimensionPixelSize(R.dimen.drawer_tab_width) + paddingPx * 2;
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.drawer_tab_height) + paddingPx * 4;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

        params.width = tabWidth;
        params.height = tabHeight;
        // Padding is zeroed because the inset transformation below makes the space inside the
        // bitmap itself.
        imageView.setPadding(0, 0, 0, 0);
        imageView.setLayoutParams(params);

        TintTransformation tint = new TintTransformation(getApplicationContext());
        tint.setColour(backgroundColour);
        tint.setMode(PorterDuff.Mode.SRC_IN);

        InsetTransformation inset = new InsetTransformation();
        // The left inset is 0, so the tab meets the drawer's edge; the other three sides are inset
        // by twice the padding.
        inset.setInsets(0, paddingPx * 2, paddingPx * 2, paddingPx * 2);

        RequestOptions transformation = new RequestOptions();
        if (isDrawerOpen) {
            // Black at alpha 64 of 255, about 25 percent opacity. Its blur radius is twice the
            // padding and its offset equals the padding.
            int shadowColour = Color.argb(64, 0, 0, 0);
            ShadowTransformation shadow = new ShadowTransformation(getApplicationContext());
            shadow.setRadius(paddingPx * 2);
            shadow.setOffset(paddingPx);
            shadow.setColor(shadowColour);
            shadow.setSides(ShadowTransformation.RIGHT | ShadowTransformation.BOTTOM);

            transformation.transform(tint, inset, shadow);
        } else {
            transformation.transform(tint, inset);
        }

        RequestBuilder<Drawable> reqBuilder = Glide.with(getApplicationContext()).load(R.drawable.ic_rounded_tab);
        reqBuilder.transition(DrawableTransitionOptions.withCrossFade());
        reqBuilder.apply(transformation).into(imageView);
    }

    private void setupDrawerButton() {
        // Without this check, findViewById would find no views, because addDrawerTabs created
        // none.
        if (!drawerTabEnabled) return;

        AppCompatImageView drawerTab = findViewById(R.id.drawer_button);
        AppCompatImageView drawerButton = findViewById(R.id.drawer_arrow);
        // Restyles the tab that addDrawerTabs styled without a shadow, this time with the shadow.
        styleDrawerTab(drawerTab, true);

        styleDrawerButton(drawerButton);
        drawerTab.setOnClickListener(v -> openDrawer());
    }

    private void openSettings(View view) {
        closeDrawer();
        // Request code 2001 is matched in onActivityResult together with result code 2201 to read
        // the settings changes.
        startActivityForResult(new Intent(this, SettingsActivity.class), 2001);
    }

    private void openAbout(View view) {
        closeDrawer();
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void quitApp(View view) {
        // Finishes only this activity.
        this.finish();
    }

    private void showUpdateMessage() {
        Intent intent = getIntent();

        // Shown only when the launching intent has an update_message extra, using that text as the
        // dialog body.
        if (intent.hasExtra("update_message")) {
            final MessageDialogBuilder builder = new MessageDialogBuilder(this);
            builder.setOkText(R.string.ok);
            builder.setTitle("What's New");
            builder.setMessage(intent.getStringExtra("update_message"));
            ThemeUtils.applyThemeStyle(builder, this);
            builder.show();
        }
    }

    private void applyTheme() {
        String[] themeCodes = getResources().getStringArray(R.array.theme_codes);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The stored theme code is a style resource name; the first entry of theme_codes is used
        // when none is stored.
        String theme = prefs.getString(getString(R.string.pref_key_theme), themeCodes[0]);
        // getIdentifier resolves the style by name at run time within this package.
        setTheme(getResources().getIdentifier(theme, "style", getPackageName()));
    }

    /**
     * Applies a new theme to the existing views without recreating the activity. It sets the
     * theme, recolours the tab strip, background and tab icons, and rebuilds the drawer from
     * scratch.
     */
    private void refreshTheme() {
        applyTheme();
        setupWindowFlags();

        int attrColour = ThemeUtils.getThemeAttributeValue(R.attr.colourToolbarText, this);
        tabContainer.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, this));
        configureBackground(rootView);
        setupDrawerButton();

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            AppCompatImageView imageView = tabLayout.getTabAt(i).getCustomView().findViewById(R.id.icon);
            // Tints only the icon views. The custom views from setTabIcon are reused, not inflated
            // again.
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(attrColour));
        }

        tabLayout.setSelectedTabIndicatorColor(ThemeUtils.getThemeAttributeValue(R.attr.colourAccent, this));
        // Removes the inflated drawer contents and the code-made tab and arrow, so the three calls
        // below can rebuild them with the new theme colours.
        drawerView.removeAllViews();
        setupDrawer();
        addDrawerTabs();
        setupDrawerButton();

        // Fragment reattachment is deferred to reattachFragments, which onResume calls, or which
        // applyThemeChange calls straight away.
        refreshPending = true;
    }

    @SuppressLint("ApplySharedPref")
    private void applyThemeChange() {
        // Saves the chosen theme so that applyTheme in refreshTheme reads the new value back from
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putString(getString(R.string.pref_key_theme), themePreference.getValue())
                .commit();
        refreshTheme();
        // Runs at once because this path comes from a dialog, with no resume to follow.
        // refreshTheme has just set refreshPending.
        reattachFragments();
    }

    private void restartActivity() {
        // Restarting from the package's launch intent sends the new instance through
        // attachBaseContext, which wraps it with the new language.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Builds the theme preference in code from the theme_codes and theme_names arrays, with the
     * stored theme as its value. Choosing an entry calls applyThemeChange.
     */
    private void showThemeDialog() {
        themePreference = new ThemePreference(this);
        String[] themeCodes = getResources().getStringArray(R.array.theme_codes);
        themePreference.setEntries(getResources().getStringArray(R.array.theme_names));
        themePreference.setEntryValues(themeCodes);
        themePreference.setDefaultValue(themeCodes[0]);
        themePreference.setKey(getString(R.string.pref_key_theme));
        themePreference.setValue(
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .getString(getString(R.string.pref_key_theme), themeCodes[0]));
        themePreference.setListener(dialog -> applyThemeChange());
        themePreference.showDialog(null);
    }

    private void applyPendingChanges() {
        // Each tool reloads only when the settings result reported a change for it.
        if (metronomeChanged) {
            metronomeFragment.restoreState();
            metronomeChanged = false;
        }

        if (tunerChanged) {
            tunerFragment.reloadPreferences();
            tunerChanged = false;
        }

        if (pianoChanged) {
            pianoFragment.reloadSettings();
            pianoChanged = false;
        }
    }

    private void reattachFragments() {
        // Each fragment is null-checked because this can run before the pager has created them.
        if (refreshPending) {
            if (metronomeFragment != null) {
                metronomeFragment.reattachFragment();
            }

            if (tunerFragment != null) {
                tunerFragment.reattachFragment();
            }

            if (pianoFragment != null) {
                pianoFragment.reattachFragment();
            }

            if (referenceFragment != null) {
                referenceFragment.reattach();
            }
        }

        // Cleared whether or not it was set, so one refresh leads to one reattachment.
        refreshPending = false;
    }

    @SuppressLint("RtlHardcoded")
    private void closeDrawer() {
        // The drawer is built only in onLayoutReady, so this can be called before it exists, as
        // onStop or selectTab may do.
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @SuppressLint("RtlHardcoded")
    public void openDrawer() {
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // Only the settings request with result 2201 carries change flags. Every other result is
        // passed to the license checker.
        if (request == 2001 && result == 2201) {
            boolean themeChanged = intent.getBooleanExtra("theme_changed", false);
            boolean languageChanged = intent.getBooleanExtra("language_changed", false);
            // These are stored rather than applied, because onResume runs after this callback and
            // consumes them in applyPendingChanges.
            metronomeChanged = intent.getBooleanExtra("metronome_changed", false);
            tunerChanged = intent.getBooleanExtra("tuner_changed", false);
            pianoChanged = intent.getBooleanExtra("piano_changed", false);

            // Handle theme or language changes
            if (themeChanged) { refreshTheme(); }
            // A language change restarts the activity even after a theme refresh, since the locale
            // is applied only in attachBaseContext.
            if (languageChanged) { restartActivity(); }
        } else {
            LicenseManager.getInstance(getApplicationContext()).getChecker().handleActivityResult(request, result, intent);
        }
    }

    private void selectPage(int position) {
        // Reads the pager's actual page, not currentTab, which may hold a stored value the pager
        // never selected.
        int oldPage = pager.getCurrentItem();

        // A page that is already current gets no page change, so it is told here that it is shown.
        if (position == oldPage) {
            ((PlaybackControl) pager.getItem(position)).onPageShown();
            return;
        }

        // Jumps without animation. The page change listener tells the page left (read from
        // currentTab) that it is hidden and the new page that it is shown.
        currentTab = oldPage;
        pager.setCurrentItem(position, false);
    }

    private void selectTab(int position) {
        // Closes the drawer first. The animated page change then goes through the page change
        // listener, which notifies both pages and updates currentTab.
        closeDrawer();
        pager.setCurrentItem(position, true);
    }
}

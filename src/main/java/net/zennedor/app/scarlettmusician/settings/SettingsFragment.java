/*
 * Shows the app's settings screen as a preference fragment and keeps each preference's title,
 * summary and enabled state in step with its stored value. onCreateView loads resource keys and
 * string arrays, then refreshes every preference. After that, SharedPreferences change callbacks
 * refresh only the changed preference, set a per-area changed flag and report all flags to an
 * optional listener. When the metronome service is already running, the fragment binds to it so
 * sound and frequency changes reach a playing metronome at once. Theme, drawer, orientation and
 * language changes detach the fragment, and onDestroyView reattaches it so its views are rebuilt.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zennedor.app.scarlettmusician.LocaleUtils;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeAudioService;

/**
 * Serves both as the listener for stored preference changes and as the connection callback for
 * binding MetronomeAudioService, so this same instance is passed to both registration calls.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		ServiceConnection {
	/**
	 * Preference keys read from string resources in loadKeysAndValues; they stay null until
	 * onCreateView first runs, so every lookup and key comparison depends on that call having
	 * happened.
	 */
	private String flashKey;
	private String sweepTypeKey;
	private String metronomeSoundKey;
	private String accentFreqKey;
	private String beatFreqKey;
	private String subFreqKey;
	private String tuningFreqKey;
	private String tuneRangeKey;
	private String transposeKey;
	private String toneTypeKey;
	private String pianoInstrumentKey;
	private String pianoOctaveDirectionKey;
	private String themeKey;
	private String drawerTabKey;
	private String screenOrientationKey;
	private String langKey;
	private String contactKey;
	/**
	 * Unit suffixes for number summaries: frequencyUnit serves the three metronome frequencies and
	 * the tuning frequency, and errorUnit serves the tune range.
	 */
	private String frequencyUnit;
	private String errorUnit;
	
	private String[] screenOrientationOptions;
	
	private String[] themeNames;

	/**
	 * Each icon-name array is handed to a SoundPreference together with its matching sound array.
	 */
	private String[] metronomeSounds;
	private String[] metronomeIconNames;

	private String[] tunerToneSounds;
	private String[] tunerToneIconNames;
	
	/**
	 * langOptions and flagCodes are paired by index in updateLangPref, so flagCodes needs at least
	 * as many items as langOptions.
	 */
	private String[] langOptions;
	private String[] flagCodes;
	
	
	
	/**
	 * Once set by onSharedPreferenceChanged, these flags stay true for the fragment's life; only
	 * drawerChanged is cleared, in onCreate. Each listener call therefore reports every area
	 * changed so far, not just the latest key, e.g. a flash change followed by a theme change
	 * reports both metronomeChanged and themeChanged.
	 */
	private boolean themeChanged = false, drawerChanged = false, metronomeChanged = false, tunerChanged = false, pianoChanged=false;
	/**
	 * Set only in onServiceConnected and cleared on disconnect; while it is null, live updates to
	 * the metronome are skipped.
	 */
	private MetronomeAudioService metronomeService;
	/**
	 * Holds the result of bindService and decides whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	
	/**
	 * Receives the accumulated changed flags after every preference change.
	 */
	public interface SettingsChangeListener {
		public void onPreferencesChanged(boolean themeChanged, boolean drawerTab, boolean metronomeChanged, boolean tunerChanged, boolean pianoChanged);
	}
	private SettingsChangeListener changeListener=null;
	
	/**
	 * Flags 0 omit BIND_AUTO_CREATE, so this binding never starts the service itself; onCreate
	 * calls it only when the service is already running.
	 */
	private void bindMetronomeService() {
		if(getActivity()==null) return;
		Intent i = new Intent(getActivity(),MetronomeAudioService.class);
		serviceBound = getActivity().bindService(i, this, 0);
	}
	private void unbindMetronomeService() {
		if(getActivity()==null) return;
		// A binding is released whether or not its connection was delivered, ignored or lost.
		if(!serviceBound) return;
		getActivity().unbindService(this);
		serviceBound = false;
	}
	/**
	 * Each update method sets the title, and entries where needed, from resources and shows the
	 * current value as the summary. The methods rerun during setup and on every change, so
	 * repeating a call must give the same result.
	 */
	private void updateSweepPref() {
		ItemPickerPreference pref = (ItemPickerPreference)findPreference(sweepTypeKey);
		pref.setTitle(R.string.pref_metronome_sweep);
		pref.setDialogTitle(R.string.pref_metronome_sweep);
		pref.setEntries(R.array.metronome_sweep_types);
		pref.setSummary(pref.getEntry());
	}
	private void updateFlashPref() {
		SwitchPreference pref = (SwitchPreference)findPreference(flashKey);
		pref.setTitle(R.string.pref_metronome_flash);
		pref.setSummary(R.string.pref_metronome_flash_summary);
	}

	/**
	 * Category keys are literal strings that must match the preference XML; a missing key makes
	 * findPreference return null, and the setTitle call then throws.
	 */
	private void updateLookCategory() {
		PreferenceCategory pref = (PreferenceCategory)findPreference("pref_cat_look");
		pref.setTitle(R.string.pref_look_category);
	}
	private void updateGeneralCategory() {
		PreferenceCategory pref = (PreferenceCategory)findPreference("pref_cat_general");
		pref.setTitle(R.string.pref_general_category);
	}
	private void updateMetronomeCategory() {
		PreferenceCategory pref = (PreferenceCategory)findPreference("pref_cat_metronome");
		pref.setTitle(R.string.pref_metronome_category);
	}
	private void updateContactPref() {
		Preference pref = getPreferenceScreen().findPreference(contactKey);
		pref.setTitle(R.string.pref_contact);
		pref.setSummary(R.string.pref_contact_summary);
	}
	private void updateHintPref() {
		Preference pref =  findPreference("pref_hint");
		pref.setSummary(R.string.pref_hint);
	}
	private void updateDrawerTabPref() {
		SwitchPreference pref = (SwitchPreference)findPreference(drawerTabKey);
		pref.setTitle(R.string.pref_look_drawer_tab);
		pref.setSummary(R.string.pref_look_drawer_tab_summary);
	}
	private void updateOrientationPref() {
		ListPreference pref = (ListPreference)findPreference(screenOrientationKey);
		pref.setTitle(R.string.pref_look_screen_orientation);
		pref.setEntries(screenOrientationOptions);
		pref.setSummary(pref.getEntry());
		// The summary is set before this check, so a fragment without an activity still updates
		// its text but does not apply the orientation.
		if(getActivity()==null) return;
		 
		// The stored value must parse as an integer: "1" is passed on as 1, while a non-numeric
		// value throws NumberFormatException.
		ThemeUtils.OrientationHelper.applyOrientationMode(Integer.parseInt(pref.getValue()), getActivity());
	}
	private void updateLangPref() {
		ListPreference pref = (ListPreference)getPreferenceScreen().findPreference(langKey);
		pref.setTitle(R.string.pref_lang_label);
		
		// An unknown or unset value gives -1, which falls back to the first option so the summary
		// still shows something; this requires langOptions to be non-empty.
		int entryIndex = pref.findIndexOfValue(pref.getValue());
		if(entryIndex<0) entryIndex=0;
		
		String[] fullOptions = new String[langOptions.length];
		
		// Each entry becomes the flag for its code, a space and the language label, e.g. the flag
		// for flagCodes[2] followed by langOptions[2]. Only the displayed entries get the prefix;
		// the stored values are not touched here.
		for(int i=0;i<langOptions.length;i++) {
			fullOptions[i]=LocaleUtils.getFlag(flagCodes[i])+" "+langOptions[i];
		}
		pref.setSummary(fullOptions[entryIndex]);
		pref.setEntries(fullOptions);
	}
	
	// Only the sounds with values below 3 use the configurable frequencies.
	private boolean isSimpleSound() {
		// parseInt throws on a non-numeric stored value; value "2" counts as simple and "3" does
		// not.
		SoundPreference pref = (SoundPreference)findPreference(metronomeSoundKey);
		if(Integer.parseInt(pref.getValue())<3)
			return true;
		else return false;
	}
	/**
	 * seamless is false during setup and true from the change listener, and only in that case does
	 * the new sound go to the service. The three frequency preferences are refreshed without
	 * pushing their values, because a sound change can enable or disable them.
	 */
	private void updateMetronomeSound(boolean seamless) {
		SoundPreference pref = (SoundPreference)findPreference(metronomeSoundKey);
		pref.setIconNames(metronomeIconNames);
		pref.setTitle(R.string.pref_metronome_sound);
		pref.setEntries(metronomeSounds);
		pref.setSummary(pref.getEntry());
		updateAccentFreq(false);
		updateBeatFreq(false);
		updateSubFreq(false);
		// Pushes the value only to a bound service that is both started and playing; otherwise the
		// value stays in storage and only the summary changes.
		if(!seamless) return;
		if(metronomeService==null) return;
		if(!metronomeService.isStarted()) return;
		if(!metronomeService.isPlaying()) return;
		
		metronomeService.setSoundType(Integer.valueOf(pref.getValue()));
	}
	/**
	 * Enables the picker only for simple sounds and returns that state, so callers can stop before
	 * sending a frequency the current sound would not use.
	 */
	private boolean updateFreqEnabled(NumberPickerPreference pref) {
		if(isSimpleSound()) {
			pref.setEnabled(true);
			return true;
		} else {
			pref.setEnabled(false);
			return false;
		}
	}
	private void updateAccentFreq(boolean seamless) {
		NumberPickerPreference pref = (NumberPickerPreference)findPreference(accentFreqKey);
		pref.setTitle(R.string.pref_metronome_freq_accent);
		// The summary is updated even when the picker ends up disabled. With sound value 4, for
		// example, the stored frequency still shows, but updateFreqEnabled returns false and
		// nothing is sent, even when seamless is true.
		pref.setSummary(pref.getValue()+" "+frequencyUnit);
		if(!updateFreqEnabled(pref)) return;
		if(!seamless) return;
		if(metronomeService==null) return;
		if(!metronomeService.isStarted()) return;
		if(!metronomeService.isPlaying()) return;
		
		metronomeService.setAccentFrequency(pref.getValue());

	}
	private void updateBeatFreq(boolean seamless) {
		NumberPickerPreference pref = (NumberPickerPreference)findPreference(beatFreqKey);
		pref.setTitle(R.string.pref_metronome_freq_beat);
		pref.setSummary(pref.getValue()+" "+frequencyUnit);
		if(!updateFreqEnabled(pref)) return;
		if(!seamless) return;
		if(metronomeService==null) return;
		if(!metronomeService.isStarted()) return;
		if(!metronomeService.isPlaying()) return;
		
		metronomeService.setBeatFrequency(pref.getValue());

	}
	private void updateSubFreq(boolean seamless) {
		NumberPickerPreference pref = (NumberPickerPreference)findPreference(subFreqKey);
		pref.setTitle(R.string.pref_metronome_freq_subbeat);
		pref.setSummary(pref.getValue()+" "+frequencyUnit);
		if(!updateFreqEnabled(pref)) return;
		if(!seamless) return;
		if(metronomeService==null) return;
		if(!metronomeService.isStarted()) return;
		if(!metronomeService.isPlaying()) return;

		metronomeService.setSubFrequency(pref.getValue());
	}	
	/**
	 * Tuner settings have no live push; only the summary changes, and the tunerChanged flag
	 * informs the listener.
	 */
	private void updateTuningFreq() {
		NumberPickerPreference pref = (NumberPickerPreference)findPreference(tuningFreqKey);
		pref.setTitle(R.string.pref_tuner_freq);
		pref.setSummary(pref.getValue()+" "+frequencyUnit);
	}
	private void updateTunerRange() {
		NumberPickerPreference pref = (NumberPickerPreference)findPreference(tuneRangeKey);
		pref.setTitle(R.string.pref_tuner_range);
		pref.setSummary(pref.getValue()+" "+errorUnit);
	}
	private void updateTransposePref() {
		ItemPickerPreference pref = (ItemPickerPreference)findPreference(transposeKey);
		pref.setTitle(R.string.tuner_transpose);
		pref.setSummary(pref.getEntry());
	}
	private void updatePianoInstrument() {
		ItemPickerPreference pref = (ItemPickerPreference)findPreference(pianoInstrumentKey);
		pref.setTitle(R.string.piano_pick_instrument);
		pref.setDialogTitle(R.string.piano_pick_instrument);
		pref.setEntries(R.array.piano_instrument_names);
		pref.setSummary(pref.getEntry());
	}
	private void updatePianoOctavePref() {
		SwitchPreference pref = (SwitchPreference)findPreference(pianoOctaveDirectionKey);
		pref.setTitle(R.string.pref_piano_octave_direction);
		pref.setSummary(R.string.pref_piano_octave_direction_summary);
	}
	private void updateToneType() {
		SoundPreference pref = (SoundPreference)findPreference(toneTypeKey);
		pref.setIconNames(tunerToneIconNames);
		pref.setTitle(R.string.pref_tuner_tone_type);
		pref.setEntries(tunerToneSounds);
		pref.setSummary(pref.getEntry());
	}
	private void updateThemePref() {
		ThemePreference pref = (ThemePreference)getPreferenceScreen().findPreference(themeKey);
		pref.setTitle(R.string.pref_look_theme);
		pref.setEntries(themeNames);
		pref.setSummary(pref.getEntry());
	}
	/**
	 * Must run before any update method, because those look preferences up by the keys filled in
	 * here.
	 */
	private void loadKeysAndValues(Context c) {

		flashKey = c.getString(R.string.pref_key_flash);
		sweepTypeKey = c.getString(R.string.pref_key_metronome_sweep_type);
		metronomeSoundKey = c.getString(R.string.pref_key_metronome_sound);
		accentFreqKey = c.getString(R.string.pref_key_accent_freq);
		beatFreqKey = c.getString(R.string.pref_key_beat_freq);
		subFreqKey = c.getString(R.string.pref_key_sub_freq);
		tuningFreqKey = c.getString(R.string.pref_key_tuning_freq);
		tuneRangeKey = c.getString(R.string.pref_key_tune_range);
		transposeKey = c.getString(R.string.pref_key_transpose);
		toneTypeKey = c.getString(R.string.pref_key_tone_type);
		pianoInstrumentKey = c.getString(R.string.pref_key_piano_instrument);
		pianoOctaveDirectionKey = c.getString(R.string.pref_key_piano_octave_direction);
		themeKey = c.getString(R.string.pref_key_theme);
		drawerTabKey = c.getString(R.string.pref_key_drawer_tab);
		screenOrientationKey = c.getString(R.string.pref_key_screen_orientation);
		langKey = c.getString(R.string.pref_key_lang);
		contactKey = c.getString(R.string.pref_key_contact);

		metronomeSounds = c.getResources().getStringArray(R.array.metronome_sounds);
		metronomeIconNames = c.getResources().getStringArray(R.array.metronome_icon_names);

		tunerToneSounds = c.getResources().getStringArray(R.array.tuner_tone_sounds);
		tunerToneIconNames = c.getResources().getStringArray(R.array.tuner_tone_icon_names);

		themeNames = c.getResources().getStringArray(R.array.theme_names);
		
		screenOrientationOptions = c.getResources().getStringArray(R.array.pref_look_screen_orientation_options);
		
		flagCodes = c.getResources().getStringArray(R.array.pref_flag_codes);
		langOptions = c.getResources().getStringArray(R.array.pref_lang_options);

		frequencyUnit = c.getString(R.string.tuner_frequency_unit);
		errorUnit = c.getString(R.string.tuner_error_unit);
	}
	/**
	 * Runs on every view creation, including each rebuild after detachFragment, so keys and arrays
	 * are reloaded from the view's context and every summary is refreshed.
	 */
	private void setupPreferences(View v) {
		loadKeysAndValues(v.getContext());
		updateHintPref();
		updateMetronomeCategory();
		updateTunerCategory();
		updateLookCategory();
		updateGeneralCategory();
		updateFlashPref();
		updateSweepPref();
		updateMetronomeSound(false);
		updateAccentFreq(false);
		updateBeatFreq(false);
		updateSubFreq(false);
		updateTuningFreq();
		updateTunerRange();
		updateTransposePref();
		updateToneType();
		updatePianoInstrument();
		updatePianoOctavePref();
		updateThemePref();
		updateDrawerTabPref();
		updateOrientationPref();
		updateLangPref();
		updateContactPref();
	}
	private void updateTunerCategory() {
		PreferenceCategory pref = (PreferenceCategory)findPreference("pref_cat_tuner");
		pref.setTitle(R.string.text_tab_tuner);
	}
	@Override
	public void onAttach (Context context) {
		super.onAttach(context);
		
	}
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// PreferenceFragment builds the list view, and setup runs only once that view exists; the
		// preferences themselves were already added in onCreate.
		View view = super.onCreateView(inflater,container,savedInstanceState);
		if(view==null) return null;
		setupPreferences(view);
		// The background colour comes from the colourBackground theme attribute, resolved against
		// the activity, so a rebuild after a theme change picks up the new value.
		view.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourBackground,getActivity()));

		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the drawer flag for a fresh instance; the other flags start false from their
		// initialisers.
		drawerChanged=false;
		
		// The hierarchy must be loaded before registering, so that getPreferenceScreen() returns a
		// screen. The listener is registered before onCreateView loads the keys, and until then
		// every key.equals comparison is made against null and matches nothing.
		addPreferencesFromResource(R.xml.pref_main);
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);	
		if(ThemeUtils.isServiceRunning(getActivity(), MetronomeAudioService.class))
			bindMetronomeService();
		
	}
    @Override
    public void onDestroy() {
    	// Undoes the registration made in onCreate, so changes no longer reach a destroyed
    	// fragment.
    	getPreferenceScreen().getSharedPreferences()
    	.unregisterOnSharedPreferenceChangeListener(this);
    	unbindMetronomeService();
    	super.onDestroy();
    }
    @Override
    public void onDestroyView() {
    	// When the detach from detachFragment runs, the view is torn down here, and committing an
    	// attach recreates it through onCreateView. Clearing the flag stops later teardowns, such
    	// as a normal close, from attaching again.
    	if(reattachPending) {
    		getFragmentManager().beginTransaction().attach(this).commit();
    		reattachPending=false;
    	}
    	super.onDestroyView();
    }
    private boolean reattachPending=false;
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A connection that arrives after the fragment has left its activity is ignored, leaving
		// metronomeService null.
		if(getActivity()==null) return;
		// The cast needs the service to return its LocalBinder, which holds only for a binding
		// within the same process.
		metronomeService = ((MetronomeAudioService.LocalBinder)service).getService();

		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Live pushes stop until a new connection arrives.
		metronomeService = null;
		
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch refreshes the changed preference's display and marks its area. Sound and the
		// three frequencies also push to a playing service, while flash and sweep only update
		// their display.
		if(key.equals(flashKey)) {
			updateFlashPref();
			metronomeChanged=true;
		} else if(key.equals(sweepTypeKey)) {
			updateSweepPref();
			metronomeChanged=true;
		} else if(key.equals(metronomeSoundKey)) {
			updateMetronomeSound(true);
			metronomeChanged=true;
		} else if(key.equals(accentFreqKey)) {
			updateAccentFreq(true);
			metronomeChanged=true;
		} else if(key.equals(beatFreqKey)) {
			updateBeatFreq(true);
			metronomeChanged=true;
		} else if(key.equals(subFreqKey)) {
			updateSubFreq(true);
			metronomeChanged=true;
		} else if(key.equals(tuningFreqKey)) {
			updateTuningFreq();
			tunerChanged=true;
		} else if(key.equals(tuneRangeKey)) {
			updateTunerRange();
			tunerChanged=true;
		} else if(key.equals(transposeKey)) {
			updateTransposePref();
			tunerChanged=true;
		} else if(key.equals(toneTypeKey)) {
			updateToneType();
			tunerChanged=true;
		} else if(key.equals(pianoInstrumentKey)) {
			updatePianoInstrument();
			pianoChanged=true;
		} else if(key.equals(pianoOctaveDirectionKey)) {
			updatePianoOctavePref();
			pianoChanged=true;
		} else if(key.equals(themeKey)) {
			// Theme and language changes call refreshColours on the host, which must be a
			// SettingsActivity or the cast throws, and then detach so the view is rebuilt with the
			// new look.
			updateThemePref();
			themeChanged=true;
			if(getActivity()!=null)
				((SettingsActivity)getActivity()).refreshColours();
			detachFragment();

		} else if(key.equals(drawerTabKey)) {
			updateDrawerTabPref();
			drawerChanged=true;
			detachFragment();

		} else if(key.equals(screenOrientationKey)) {
			// Orientation and language changes are reported through drawerChanged; neither has a
			// flag of its own.
			updateOrientationPref();
			drawerChanged=true;
			detachFragment();

		}  else if(key.equals(langKey)) {
			updateLangPref();
			drawerChanged=true;
			if(getActivity()!=null)
				((SettingsActivity)getActivity()).refreshColours();
			detachFragment();
		}

        // Runs after every key, including unmatched ones, so the listener can receive the same
        // flags as on its previous call.
        if(changeListener !=null)
		    changeListener.onPreferencesChanged(themeChanged, drawerChanged,metronomeChanged,tunerChanged,pianoChanged);
	}
	// Detaches this fragment so its views get rebuilt; onDestroyView attaches it again.
	public void detachFragment() {
		// A fragment that is not added has no manager, so nothing is detached and no reattach is
		// left pending.
		FragmentManager mgr = getFragmentManager();
		if(mgr==null) return;
		// commit is asynchronous, and the flag set right after it is already true when
		// onDestroyView runs for this detach.
		mgr.beginTransaction().detach(this).commit();
		reattachPending=true;
	}
	/**
	 * Only one listener is kept: a new call replaces the previous one, and null stops
	 * notifications.
	 */
	public void setChangeListener(SettingsChangeListener scl) {
		changeListener = scl;
	}
}

/*
 * Builds, sounds and notates reference chords. Root, accidental, chord list, octave and inversion
 * choices rebuild `currentChord` from static major-scale spelling tables and play it briefly
 * through the shared `NotePlayer`. Chords can be appended to a progression drawn on a `StaffView`,
 * removed from the end, cleared, saved under names through `SetListDialog`, and played back one
 * step at a time on a `Handler` with a user-set delay. Settings and saved progressions live in
 * default `SharedPreferences`, as ints and Gson JSON, read in `onCreate` and written in `onCreate`
 * and `onDestroy`. The progression list and the staff's notes are kept in step, so the staff's
 * note count doubles as the progression size.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import app.ui.dialog.DialogBuilder;
import app.ui.dialog.MessageDialogBuilder;
import app.ui.dialog.NumberPickerBuilder;
import app.alnorex.Note;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hearsilent.discreteslider.DiscreteSlider;

import java.lang.reflect.Type;
import java.util.ArrayList;

import net.zennedor.android.staffview.StaffView;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.NamedItem;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.RadioButtonView;
import net.zennedor.app.scarlettmusician.SetListDialog;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeFragment;
import net.zennedor.app.scarlettmusician.piano.NotePlayer;

public class ReferenceChordsFragment extends Fragment implements PlaybackControl {
	/**
	 * Built once by `buildTables` in the static initializer and shared by every instance. There
	 * are 21 rows, one per root and accidental, each holding the seven major-scale notes from that
	 * root with octaves relative to the root (0 or 1).
	 */
	private static ArrayList<ArrayList<Note>> spellings;
	/**
	 * Chord types shown in "Type" mode (`chordMode` 0): 28 entries, each a list of major-scale
	 * degrees with a per-note accidental shift.
	 */
	private static ArrayList<ChordType> majorMinorChordTypes;
	/**
	 * Chord types shown in "Number" mode: 21 triads built on the degrees of the root's major
	 * scale, where the alterations choose the major, minor or diminished form.
	 */
	private static ArrayList<ChordType> romanNumeralChordTypes;
	
	static { buildTables(); }
	
	/**
	 * `startButton`, `chordGroup`, `staffView` and `clefLabel` are found in `onCreateView`, so the
	 * methods that use them need the view to exist.
	 */
	private AppCompatImageView startButton;
	private RadioButtonView chordGroup;
	private StaffView staffView;
	private AppCompatTextView clefLabel;
	
	/**
	 * MIDI program sent to the player before each chord; it is read from the piano's preference
	 * key and never written here.
	 */
	private int instrument = 0;
	/**
	 * Must stay within 0 to 6 (C through B, the order of the spelling rows), so that 3 * rootNote
	 * + accidental lands on one of the 21 rows.
	 */
	private int rootNote = 0;
	/**
	 * 0 flat, 1 natural, 2 sharp, matching the order of the accidental buttons.
	 */
	private int accidental = 1;
	/**
	 * 0 selects `majorMinorChordTypes`, any other value `romanNumeralChordTypes`.
	 */
	private int chordMode = 0;
	/**
	 * Indexes the list chosen by `chordMode`; the two lists differ in length (28 and 21), so the
	 * index is reset whenever the mode changes.
	 */
	private int chordIndex = 0;
	/**
	 * Added to every note's octave after the chord is built; the slider shows it as 6 - progress.
	 */
	private int octave = 4;
	/**
	 * Number of lowest chord notes raised one octave: 0 root position, 1 first inversion, 2 second
	 * inversion.
	 */
	private int inversion = 0;
	/**
	 * Index into `ref_scale_clef_names`, also passed to `staffView`.
	 */
	private int clef = 0;
	/**
	 * Button state returned by `MetronomeFragment.animateToPause`/`animateToPlay`; this class
	 * treats 0 as stopped.
	 */
	private int playing = 0;
	/**
	 * Delay in milliseconds between playback steps, read anew at every step.
	 */
	private int speed = 1000;
	private int volume = 76;
	private ArrayList<Note> currentChord = new ArrayList<>();
	/**
	 * Chords in staff order; entry i is also the staff's note group i, which `deleteChord` and
	 * playback depend on.
	 */
	private ArrayList<ArrayList<Note>> progression = new ArrayList<>();
	private ArrayList<NamedChords> savedProgressions = new ArrayList<>();
	/**
	 * Index of the sounding step; -1 before the first step of a run.
	 */
	private int playIndex = -1;
	private Gson gson = new Gson();
	
	/**
	 * The no-argument `Handler` binds to the looper of the thread that creates the fragment, so
	 * steps run on that thread.
	 */
	private Handler playHandler = new Handler();
	/**
	 * Re-posted by `playNextStep` while steps remain, so one run is a chain of posts.
	 */
	private Runnable playRunnable = () -> {
		playNextStep();
	};
	private Handler previewHandler = new Handler();
	/**
	 * Reads `currentChord` when it runs, so it silences whichever chord is current at that moment.
	 */
	private Runnable previewRunnable = () -> {
		stopNotes(currentChord);
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reference_chords, container, false);
		MainActivity.configureBackground(view.findViewById(R.id.root));
		// `setupStaff` runs before `setupClefButton` because `setClef` redraws on `staffView`;
		// `setupChordGroups` fills `chordGroup` before anything checks an entry.
		setupStaff(view);
		setupChordGroups(view);
		setupInversion(view);
		setupOctaveSlider(view);
		setupActionButtons(view);
		setupSaveButton(view);
		setupStartButton(view);
		setupClefButton(view);
		setupVolumeSeekBar(view);
		setupSpeedSeekBar(view);
		// Builds and sounds the chord for the restored settings, so showing the view plays it for
		// 800 ms.
		updateChord();
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Saves before the superclass call, while the fragment's context is still available to
		// savePrefs. Playback stops first, so no step is left posted for a destroyed fragment.
		stopPlayback();
		savePrefs();
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loading comes before `super.onCreate`; `loadPrefs` keeps the field defaults when no
		// activity is attached. Saving at once writes every key back, so all of them exist from
		// the first run on.
		loadPrefs();
		savePrefs();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPageHidden() {
		// Ends any run and stops the shared player when the page leaves view; `onPageShown`
		// restarts it and reapplies the volume.
		stopPlayback();
		NotePlayer.getInstance().stop();
	}
	
	@Override
	public void onPageShown() {
		NotePlayer.getInstance().start();
		NotePlayer.getInstance().setVolume(volume);
	}
	
	/**
	 * Row order is C, D, E, F, G, A, B, each as flat, natural, sharp. For example, row 3 * 4 + 1 =
	 * 13 is G natural: G A B C1 D1 E1 F#1, where the digit is the octave offset from the root.
	 */
	private static void buildTables() {
		// Major-scale spellings for each root, indexed by note * 3 + accidental; '-' marks a flat
		ArrayList<String[]> tempSpellings = new ArrayList<>();
		tempSpellings.add(new String[] {"C-0", "D-0", "E-0", "F-0", "G-0", "A-0", "B-0"});
		tempSpellings.add(new String[] {"C0", "D0", "E0", "F0", "G0", "A0", "B0"});
		tempSpellings.add(new String[] {"C#0", "D#0", "E#0", "F#0", "G#0", "A#0", "B#0"});
		tempSpellings.add(new String[] {"D-0", "E-0", "F0", "G-0", "A-0", "B-0", "C1"});
		tempSpellings.add(new String[] {"D0", "E0", "F#0", "G0", "A0", "B0", "C#1"});
		tempSpellings.add(new String[] {"D#0", "E#0", "F##0", "G#0", "A#0", "B#0", "C##1"});
		tempSpellings.add(new String[] {"E-0", "F0", "G0", "A-0", "B-0", "C1", "D1"});
		tempSpellings.add(new String[] {"E0", "F#0", "G#0", "A0", "B0", "C#1", "D#1"});
		tempSpellings.add(new String[] {"E#0", "F##0", "G##0", "A#0", "B#0", "C##1", "D##1"});
		tempSpellings.add(new String[] {"F-0", "G-0", "A-0", "B--0", "C-1", "D-1", "E-1"});
		tempSpellings.add(new String[] {"F0", "G0", "A0", "B-0", "C1", "D1", "E1"});
		tempSpellings.add(new String[] {"F#0", "G#0", "A#0", "B0", "C#1", "D#1", "E#1"});
		tempSpellings.add(new String[] {"G-0", "A-0", "B-0", "C-1", "D-1", "E-1", "F1"});
		tempSpellings.add(new String[] {"G0", "A0", "B0", "C1", "D1", "E1", "F#1"});
		tempSpellings.add(new String[] {"G#0", "A#0", "B#0", "C#1", "D#1", "E#1", "F##1"});
		tempSpellings.add(new String[] {"A-0", "B-0", "C1", "D-1", "E-1", "F1", "G1"});
		tempSpellings.add(new String[] {"A0", "B0", "C#1", "D1", "E1", "F#1", "G#1"});
		tempSpellings.add(new String[] {"A#0", "B#0", "C##1", "D#1", "E#1", "F##1", "G##1"});
		tempSpellings.add(new String[] {"B-0", "C1", "D1", "E-1", "F1", "G1", "A1"});
		tempSpellings.add(new String[] {"B0", "C#1", "D#1", "E1", "F#1", "G#1", "A#1"});
		tempSpellings.add(new String[] {"B#0", "C##1", "D##1", "E#1", "F##1", "G##1", "A##1"});
		
		// Each row is parsed into `Note` objects once, so `buildChord` only looks notes up.
		spellings = new ArrayList<>();
		for (String[] arr: tempSpellings) {
			ArrayList<Note> notes = new ArrayList<>();
			for (String s: arr) {
				notes.add(new Note(s));
			}
			
			spellings.add(notes);
		}
		
		majorMinorChordTypes = new ArrayList<>();
		// Alterations are added to the accidental of the major-scale note. For C min, degrees 1,
		// 3, 5 give C E G, and -1 on the third turns E into E flat.
		majorMinorChordTypes.add(new ChordType("maj", new int[] {1, 3, 5}, new int[]{0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min", new int[] {1, 3, 5}, new int[]{0, -1, 0}));
		majorMinorChordTypes.add(new ChordType("aug", new int[] {1, 3, 5}, new int[]{0, 0, 1}));
		majorMinorChordTypes.add(new ChordType("dim", new int[] {1, 3, 5}, new int[]{0, -1, -1}));
		majorMinorChordTypes.add(new ChordType("sus2", new int[] {1, 2, 5}, new int[]{0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("sus4", new int[] {1, 4, 5}, new int[]{0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("maj6", new int[] {1, 3, 5, 6}, new int[]{0, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min6", new int[] {1, 3, 5, 6}, new int[]{0, -1, 0, 0}));
		majorMinorChordTypes.add(new ChordType("maj7", new int[] {1, 3, 5, 7}, new int[]{0, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min7", new int[] {1, 3, 5, 7}, new int[]{0, -1, 0, -1}));
		majorMinorChordTypes.add(new ChordType("aug7", new int[] {1, 3, 5, 7}, new int[]{0, 0, 1, -1}));
		majorMinorChordTypes.add(new ChordType("augM7", new int[] {1, 3, 5, 7}, new int[]{0, 0, 1, 0}));
		// The seventh is lowered twice: from C the major-scale B becomes B double flat.
		majorMinorChordTypes.add(new ChordType("dim7", new int[] {1, 3, 5, 7}, new int[]{0, -1, -1, -2}));
		majorMinorChordTypes.add(new ChordType("dimM7", new int[] {1, 3, 5, 7}, new int[]{0, -1, -1, 0}));
		majorMinorChordTypes.add(new ChordType("half-dim7", new int[] {1, 3, 5, 7}, new int[]{0, -1, -1, -1}));
		majorMinorChordTypes.add(new ChordType("min-maj7", new int[] {1, 3, 5, 7}, new int[]{0, -1, 0, 0}));
		majorMinorChordTypes.add(new ChordType("dom7", new int[] {1, 3, 5, 7}, new int[]{0, 0, 0, -1}));
		majorMinorChordTypes.add(new ChordType("dom7b5", new int[] {1, 3, 5, 7}, new int[]{0, 0, -1, -1}));
		// Degrees above 7 reach into the next octave: for C, degree 9 is D one octave up (see
		// `buildChord`).
		majorMinorChordTypes.add(new ChordType("maj9", new int[] {1, 3, 5, 7, 9}, new int[]{0, 0, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min9", new int[] {1, 3, 5, 7, 9}, new int[]{0, -1, 0, -1, 0}));
		majorMinorChordTypes.add(new ChordType("dom9", new int[] {1, 3, 5, 7, 9}, new int[]{0, 0, 0, -1, 0}));
		majorMinorChordTypes.add(new ChordType("domm9", new int[] {1, 3, 5, 7, 9}, new int[]{0, 0, 0, -1, -1}));
		majorMinorChordTypes.add(new ChordType("maj11", new int[] {1, 3, 5, 7, 9, 11}, new int[]{0, 0, 0, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min11", new int[] {1, 3, 5, 7, 9, 11}, new int[]{0, -1, 0, -1, 0, 0}));
		majorMinorChordTypes.add(new ChordType("dom11", new int[] {1, 3, 5, 7, 9, 11}, new int[]{0, 0, 0, -1, 0, 0}));
		majorMinorChordTypes.add(new ChordType("maj13", new int[] {1, 3, 5, 7, 9, 11, 13}, new int[]{0, 0, 0, 0, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("min13", new int[] {1, 3, 5, 7, 9, 11, 13}, new int[]{0, -1, 0, -1, 0, 0, 0}));
		majorMinorChordTypes.add(new ChordType("dom13", new int[] {1, 3, 5, 7, 9, 11, 13}, new int[]{0, 0, 0, -1, 0, 0, 0}));
		
		romanNumeralChordTypes = new ArrayList<>();
		// Degrees are counted from the root's major scale, so the numeral picks the chord's own
		// root. For C, II is 2, 4, 6 = D F A, and +1 on F gives D F# A, a major triad.
		romanNumeralChordTypes.add(new ChordType("I", new int[] {1, 3, 5}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("i", new int[] {1, 3, 5}, new int[]{0, -1, 0}));
		romanNumeralChordTypes.add(new ChordType("i°", new int[] {1, 3, 5}, new int[]{0, -1, -1}));
		romanNumeralChordTypes.add(new ChordType("II", new int[] {2, 4, 6}, new int[]{0, 1, 0}));
		romanNumeralChordTypes.add(new ChordType("ii", new int[] {2, 4, 6}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("ii°", new int[] {2, 4, 6}, new int[]{0, 0, -1}));
		romanNumeralChordTypes.add(new ChordType("III", new int[] {3, 5, 7}, new int[]{0, 1, 0}));
		romanNumeralChordTypes.add(new ChordType("iii", new int[] {3, 5, 7}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("iii°", new int[] {3, 5, 7}, new int[]{0, 0, -1}));
		romanNumeralChordTypes.add(new ChordType("IV", new int[] {4, 6, 8}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("iv", new int[] {4, 6, 8}, new int[]{0, -1, 0}));
		romanNumeralChordTypes.add(new ChordType("iv°", new int[] {4, 6, 8}, new int[]{0, -1, -1}));
		romanNumeralChordTypes.add(new ChordType("V", new int[] {5, 7, 9}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("v", new int[] {5, 7, 9}, new int[]{0, -1, 0}));
		romanNumeralChordTypes.add(new ChordType("v°", new int[] {5, 7, 9}, new int[]{0, -1, -1}));
		romanNumeralChordTypes.add(new ChordType("VI", new int[] {6, 8, 10}, new int[]{0, 1, 0}));
		romanNumeralChordTypes.add(new ChordType("vi", new int[] {6, 8, 10}, new int[]{0, 0, 0}));
		romanNumeralChordTypes.add(new ChordType("vi°", new int[] {6, 8, 10}, new int[]{0, 0, -1}));
		// On C, 7, 9, 11 are B D F; +1 on the third and fifth gives B D# F#, and vii° leaves B D F
		// unaltered.
		romanNumeralChordTypes.add(new ChordType("VII", new int[] {7, 9, 11}, new int[]{0, 1, 1}));
		romanNumeralChordTypes.add(new ChordType("vii", new int[] {7, 9, 11}, new int[]{0, 0, 1}));
		romanNumeralChordTypes.add(new ChordType("vii°", new int[] {7, 9, 11}, new int[]{0, 0, 0}));
	}
	
	private void loadPrefs() {
		// Returns with the fields unchanged when the fragment is not attached.
		if (getActivity() == null) { return; }
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		rootNote = prefs.getInt("pref_key_reference_chords_note", rootNote);
		accidental = prefs.getInt("pref_key_reference_chords_accidental", accidental);
		chordMode = prefs.getInt("pref_key_reference_chords_type", chordMode);
		chordIndex = prefs.getInt("pref_key_reference_chords_chord", chordIndex);
		octave = prefs.getInt("pref_key_reference_chords_octave", octave);
		inversion = prefs.getInt("pref_key_reference_chords_inversion", inversion);
		clef = prefs.getInt("pref_key_reference_chords_clef", clef);
		speed = prefs.getInt("pref_key_reference_chords_speed", speed);
		volume = prefs.getInt("pref_key_reference_chords_volume", volume);
		// This key comes from a string resource rather than the `reference_chords` prefix used by
		// the others.
		instrument = prefs.getInt(getString(R.string.pref_key_piano_instrument), instrument);
		
		Type namedChordsArrayType = new TypeToken<ArrayList<NamedChords>>(){}.getType();
		// The default is the JSON of the current empty list, so a first run parses to an empty
		// list rather than null.
		savedProgressions = gson.fromJson(prefs.getString("pref_key_reference_chords_saved", gson.toJson(savedProgressions)), namedChordsArrayType);
	}
	
	private void savePrefs() {
		// `apply` writes in the background. The list is stored as JSON so `loadPrefs` can rebuild
		// it with the `TypeToken` type.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putInt("pref_key_reference_chords_note", rootNote)
				.putInt("pref_key_reference_chords_accidental", accidental)
				.putInt("pref_key_reference_chords_type", chordMode)
				.putInt("pref_key_reference_chords_chord", chordIndex)
				.putInt("pref_key_reference_chords_octave", octave)
				.putInt("pref_key_reference_chords_inversion", inversion)
				.putInt("pref_key_reference_chords_clef", clef)
				.putInt("pref_key_reference_chords_speed", speed)
				.putInt("pref_key_reference_chords_volume", volume)
				.putString("pref_key_reference_chords_saved", gson.toJson(savedProgressions))
				.apply();
	}
	
	private void setupStaff(View v) {
		staffView = v.findViewById(R.id.staff);
		
		staffView.setAccidentalColour(ThemeUtils.getThemeAttributeValue(R.attr.colourText, v.getContext()));
		staffView.setNoteColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteHead, v.getContext()));
		staffView.setRootColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteRoot, v.getContext()));
		staffView.setLineColour(ThemeUtils.getThemeAttributeValue(R.attr.colourSeparator, v.getContext()));
		staffView.setLineWidth(getResources().getDimensionPixelSize(R.dimen.ui_separator_width));
		staffView.setStaffEndPadding(getResources().getDimensionPixelSize(R.dimen.ui_margin));
		
		// Starts at clef 0; `setupClefButton` later applies the saved clef through `setClef`.
		staffView.setClef(0);
	}
	
	private void setupChordGroups(View v) {
		if (getContext() == null) { return; }
		
		RadioButtonView noteGroup = v.findViewById(R.id.note_group);
		// The clicked entry index is passed straight to `setRoot`, whose index must match the
		// spelling row order.
		noteGroup.setOnClickListener((RadioButtonView.OnEntryClickListener) index -> setRoot(index));
		noteGroup.setCheckedIndex(rootNote);
		
		RadioButtonView accidentalGroup = v.findViewById(R.id.accidental_group);
		accidentalGroup.addEntry("♭");
		accidentalGroup.addEntry("♮");
		accidentalGroup.addEntry("♯");
		accidentalGroup.setTypeface(ResourcesCompat.getFont(getContext(), R.font.noto_symbols_light));
		accidentalGroup.setOnClickListener((RadioButtonView.OnEntryClickListener) index -> setAccidental(index));
		accidentalGroup.setCheckedIndex(accidental);
		
		RadioButtonView modeGroup = v.findViewById(R.id.mode_group);
		modeGroup.addEntry("Type");
		modeGroup.addEntry("Number");
		modeGroup.setOnClickListener((RadioButtonView.OnEntryClickListener) index -> setChordMode(index));
		modeGroup.setCheckedIndex(chordMode);
		
		chordGroup = v.findViewById(R.id.chord_group);
		chordGroup.setOrientation(LinearLayout.VERTICAL);
		// The list matching the saved mode is filled before `chordIndex` is checked, so the
		// checked entry comes from the right list.
		if (chordMode == 0) {
			populateChordGroup(chordGroup, majorMinorChordTypes);
		} else {
			populateChordGroup(chordGroup, romanNumeralChordTypes);
		}
		
		chordGroup.setOnClickListener((RadioButtonView.OnEntryClickListener) index -> {
			setChordIndex(index);
		});
		chordGroup.setCheckedIndex(chordIndex);
	}
	
	private void setupInversion(View v) {
		RadioGroup inversionGroup = v.findViewById(R.id.inversion_group);
		// Maps the three radio ids to inversion 0, 1 and 2; any other id is ignored.
		inversionGroup.setOnCheckedChangeListener((radioGroup, checkedID) -> {
			switch (checkedID) {
				case R.id.inversion_root:
					setInversion(0);
					break;
				case R.id.inversion_first:
					setInversion(1);
					break;
				case R.id.inversion_second:
					setInversion(2);
					break;
			}
		});
		
		// The listener is already set, so checking a button that differs from the layout's checked
		// one may call `setInversion`. A saved value outside 0 to 2 leaves the group as laid out.
		switch (inversion) {
			case 0:
				inversionGroup.check(R.id.inversion_root);
				break;
			case 1:
				inversionGroup.check(R.id.inversion_first);
				break;
			case 2:
				inversionGroup.check(R.id.inversion_second);
				break;
		}
	}
	
	private void setupOctaveSlider(View v) {
		DiscreteSlider slider = v.findViewById(R.id.octave_slider);
		slider.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {
			@Override
			public String getLabel(int progress) {
				// Progress is inverted: progress 0 is labelled octave 6, and the default octave 4
				// sits at progress 2.
				return Integer.toString(6 - progress);
			}
		});
		slider.setProgress(6 - octave);
		slider.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
			@Override
			public void onValueChanged(int value, boolean fromUser) {
				// Every slider change rebuilds and sounds the chord.
				setOctave(6 - value);
			}
		});
	}
	
	private void setupActionButtons(View v) {
		if (getContext() == null) { return; }
		
		ImageView addChord = v.findViewById(R.id.add_button);
		// Each icon loads through Glide with a cross-fade; clicks call the progression editing
		// methods below.
		RequestBuilder<Drawable> addRequest = Glide.with(getContext()).load(R.drawable.ic_add);
		addRequest.transition(DrawableTransitionOptions.withCrossFade());
		addRequest.into(addChord);
		addChord.setOnClickListener(e -> addChord());
		
		ImageView deleteChord = v.findViewById(R.id.delete_button);
		RequestBuilder<Drawable> deleteRequest = Glide.with(getContext()).load(R.drawable.ic_backspace);
		deleteRequest.transition(DrawableTransitionOptions.withCrossFade());
		deleteRequest.into(deleteChord);
		deleteChord.setOnClickListener(e -> deleteChord());
		
		ImageView resetChord = v.findViewById(R.id.reset_button);
		RequestBuilder<Drawable> resetRequest = Glide.with(getContext()).load(R.drawable.ic_refresh);
		resetRequest.transition(DrawableTransitionOptions.withCrossFade());
		resetRequest.into(resetChord);
		resetChord.setOnClickListener(e -> resetChords());
	}
	
	private void setupSaveButton(View v) {
		ImageView saveButton = v.findViewById(R.id.save_button);
		RequestBuilder<Drawable> saveRequest = Glide.with(v.getContext()).load(R.drawable.ic_save);
		saveRequest.transition(DrawableTransitionOptions.withCrossFade());
		saveRequest.into(saveButton);
		saveButton.setOnClickListener(e -> saveProgression());
	}
	
	private void setupStartButton(View v) {
		if (getContext() == null) { return; }
		
		startButton = v.findViewById(R.id.start_button);
		// The tint uses SRC_IN, so the play and pause drawables take the theme's button colour.
		ImageViewCompat.setImageTintList(startButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, getContext())));
		ImageViewCompat.setImageTintMode(startButton, PorterDuff.Mode.SRC_IN);
		startButton.setOnClickListener(e -> togglePlayback());
		
		RequestBuilder<Drawable> startRequest = Glide.with(v.getContext()).load(R.drawable.ic_play);
		startRequest.transition(DrawableTransitionOptions.withCrossFade());
		startRequest.into(startButton);
	}
	
	private void setupClefButton(View v) {
		ImageView clefButton = v.findViewById(R.id.clef_button);
		clefLabel = v.findViewById(R.id.label_clef);
		clefButton.setOnClickListener(e -> showClefDialog());
		
		Glide.with(v.getContext()).load(R.drawable.ic_clef).into(clefButton);

		// Runs after `clefLabel` is found and after `setupStaff`, since `setClef` uses both.
		setClef(clef);
	}
	
	private void setupVolumeSeekBar(View v) {
		SeekBar volumeSeek = v.findViewById(R.id.volume_seekbar);
		volumeSeek.setMax(127);
		// Uses the inverse of the geometric mapping in `onProgressChanged`, so a saved volume
		// returns to the bar position that produced it.
		volumeSeek.setProgress(ThemeUtils.inverseInterpolateGeometric(volume, 127, 1.1F));
		volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Applies the new volume to the player at once, even while a chord is sounding.
				volume = ThemeUtils.interpolateGeometric(progress, 127, 1.1F);
				NotePlayer.getInstance().setVolume(volume);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	private void setupSpeedSeekBar(View v) {
		SeekBar speedSeek = v.findViewById(R.id.speed_seekbar);
		
		// The bar is reversed: further right means a shorter delay between chords
		speedSeek.setMax(2800);
		// 3000 - speed is the same mapping as in onProgressChanged but run in reverse.
		speedSeek.setProgress(ThemeUtils.inverseInterpolateGeometric(3000 - speed, speedSeek.getMax(), 3.0F));
		speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress above applies the inverse, so a mapped value of 2000 gives a 1000 ms
				// step delay.
				speed = 3000 - ThemeUtils.interpolateGeometric(progress, seekBar.getMax(), 3.0F);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	private static void populateChordGroup(RadioButtonView viewGroup, ArrayList<ChordType> types) {
		// Clears the old entries first, so switching modes replaces the list instead of extending
		// it.
		viewGroup.clearEntries();
		for (ChordType type: types) {
			viewGroup.addEntry(type.getName());
		}
	}
	
	private void updateChord() {
		// Picks the spelling row as 3 * rootNote + accidental, where
		// accidental 0 is flat, 1 natural and 2 sharp; D sharp is 3 * 1 + 2 = 5, the "D#0" row.
		int index = 3 * rootNote + accidental;
		// Turns off the previous chord's notes before its reference is replaced; afterwards
		// nothing would hold those notes to turn them off.
		stopNotes(currentChord);
		
		if (chordMode == 0) {
			// The resulting list is a fresh object, so a chord already appended by `addChord`
			// keeps its notes.
			currentChord = buildChord(index, majorMinorChordTypes.get(chordIndex));
		} else {
			currentChord = buildChord(index, romanNumeralChordTypes.get(chordIndex));
		}
		
		// Raises the lowest notes one octave. C major in first inversion becomes E G C, and in
		// second inversion G C E; every chord type has at least three notes.
		if (inversion == 1) {
			currentChord.get(0).setOctave(1 + currentChord.get(0).getOctave());
		} else if (inversion == 2) {
			currentChord.get(0).setOctave(1 + currentChord.get(0).getOctave());
			currentChord.get(1).setOctave(1 + currentChord.get(1).getOctave());
		}
		
		// The octave is added last, so the inversion shifts stay relative to the chord.
		for (Note note: currentChord) {
			note.setOctave(note.getOctave() + octave);
		}
		
		playNotes(currentChord);
		// Clearing the pending post first means rapid changes do not have an older post silence
		// the new chord early; each chord sounds for 800 ms.
		previewHandler.removeCallbacks(previewRunnable);
		previewHandler.postDelayed(previewRunnable, 800);
	}
	
	/**
	 * Player, volume and instrument are set again before every chord, so a player stopped by
	 * onPageHidden plays again.
	 */
	private void playNotes(ArrayList<Note> notes) {
		NotePlayer.getInstance().start();
		NotePlayer.getInstance().setVolume(volume);
		NotePlayer.getInstance().programChange(instrument);
		for (Note note: notes) {
			NotePlayer.getInstance().noteOn(note.getMidi());
		}
	}
	
	private void stopNotes(ArrayList<Note> notes) {
		for (Note note: notes) {
			NotePlayer.getInstance().noteOff(note.getMidi());
		}
	}
	
	/**
	 * `root` must be a spelling row from 0 to 20. Each 1-based degree becomes a scale index and an
	 * octave offset. Degree 9 gives index (9 - 1) % 7 = 1 and offset floor(8 / 7) = 1, the second
	 * scale note one octave up; degree 13 gives index 5 and offset 1.
	 */
	private static ArrayList<Note> buildChord(int root, ChordType chordType) {
		ArrayList<Note> chord = new ArrayList<>();
		ArrayList<Note> rootScale = spellings.get(root);
		
		for (int i = 0; i < chordType.getDegrees().length; i++) {
			int degree = (chordType.getDegrees()[i] - 1) % 7;
			int octaveOffset = (int)Math.floor((chordType.getDegrees()[i] - 1) / 7.0F);
			// A new `Note` is made from the table entry, then its octave and accidental are
			// adjusted by the degree's offset and alteration.
			Note newNote = new Note(rootScale.get(degree));
			newNote.setOctave(newNote.getOctave() + octaveOffset);
			newNote.setAccidental(newNote.getAccidental() + chordType.getAlterations()[i]);
			chord.add(newNote);
		}
		
		return chord;
	}
	
	private void setRoot(int rootIndex) {
		rootNote = rootIndex;
		updateChord();
	}
	
	private void setAccidental(int accidentalIndex) {
		accidental = accidentalIndex;
		updateChord();
	}
	
	private void setChordMode(int modeIndex) {
		chordMode = modeIndex;
		// The other list may be shorter, so the index goes back to its first entry before the list
		// is refilled and the chord rebuilt.
		chordIndex = 0;
		chordGroup.setCheckedIndex(0);
		
		if (chordMode == 0) {
			populateChordGroup(chordGroup, majorMinorChordTypes);
		} else {
			populateChordGroup(chordGroup, romanNumeralChordTypes);
		}
		
		updateChord();
	}
	
	private void setChordIndex(int chordTypeIndex) {
		chordIndex = chordTypeIndex;
		updateChord();
	}
	
	private void setOctave(int octaveIndex) {
		octave = octaveIndex;
		updateChord();
	}
	
	private void setInversion(int inversionIndex) {
		inversion = inversionIndex;
		updateChord();
	}
	
	private void setClef(int index) {
		clef = index;
		// `index` must lie within the clef names array, which also bounds the dialog's picker.
		String[] clefs = getResources().getStringArray(R.array.ref_scale_clef_names);
		clefLabel.setText(clefs[index]);
		staffView.setClef(index);
		// A new clef changes where notes sit, so every progression chord is cleared and drawn
		// again in order.
		staffView.clearNotes();
		for (ArrayList<Note> chord: progression) {
			staffView.showNotes(chord, 0);
		}
	}
	
	private void showClefDialog() {
		String[] items = getResources().getStringArray(R.array.ref_scale_clef_names);
		NumberPickerBuilder dialog = new NumberPickerBuilder(getContext())
				.setEditable(false)
				.setWrapSelectorWheel(false)
				.setMinValue(0)
				.setMaxValue(items.length - 1)
				.setDefaultValue(clef)
				.setTitleResId(R.string.ref_scale_clef_dialog_title)
				.setDisplayedValues(items)
				.setOkText(R.string.ok)
				.setCancelText(R.string.cancel)
				.setSelectionListener(i -> {
					setClef(i);
				});
		
		ThemeUtils.applyThemeStyle(dialog, getContext());
		dialog.show();
	}
	
	private void addChord() {
		// The same list object goes onto the staff and into the progression; `updateChord` later
		// assigns a new list, so this entry keeps its notes.
		staffView.showNotes(currentChord, 0);
		progression.add(currentChord);
	}
	
	private void deleteChord() {
		// The staff's note count stands for the progression size, so removing the last entry from
		// both keeps them aligned; an empty staff does nothing.
		int noteCount = staffView.getNoteCount();
		if (noteCount > 0) {
			staffView.removeNoteAt(noteCount - 1);
			progression.remove(noteCount - 1);
		}
	}
	
	private void resetChords() {
		// The progression is cleared only when the user confirms; cancelling leaves it as it is.
		DialogBuilder dialog = new MessageDialogBuilder(getContext())
				.setTitleResId(R.string.ref_chord_reset)
				.setMessage(getString(R.string.ref_chord_reset_message))
				.setOkText(R.string.ok)
				.setCancelable(true)
				.setCancelText(R.string.cancel)
				.setOnConfirmListener(() -> {
					staffView.clearNotes();
					progression.clear();
				});
		
		ThemeUtils.applyThemeStyle(dialog, getContext());
		dialog.show();
	}
	
	private void saveProgression() {
		SetListDialog dialog = new SetListDialog();
		dialog.setTitle(getString(R.string.save_title));
		dialog.setItems(savedProgressions);
		// The new entry holds a copy, so later edits and resets leave the saved progression as it is.
		dialog.setSelectedItem(new NamedChords("", new ArrayList<>(progression)));
		// Picking a saved entry replaces the progression and redraws the staff through
		// `loadProgression`.
		dialog.setOnItemSelectedListener((SetListDialog.OnItemSelectedListener<NamedChords>) chords -> loadProgression(chords));
		// The dialog reports its list typed as `NamedItem`; it is cast through a raw `ArrayList`
		// to `NamedChords` and kept for the next `savePrefs`.
		dialog.setOnListChangedListener((SetListDialog.OnListChangedListener<NamedItem>) items -> setSavedProgressions((ArrayList<NamedChords>) (ArrayList) items));
		dialog.show(getChildFragmentManager());
	}
	
	private void loadProgression(NamedChords chords) {
		// A copy is loaded, so later add and delete edits leave the saved entry's list as it is.
		progression = new ArrayList<>(chords.getChords());
		staffView.clearNotes();
		for (ArrayList<Note> chord: progression) {
			staffView.showNotes(chord, 0);
		}
	}
	
	private void setSavedProgressions(ArrayList<NamedChords> items) {
		// Keeps the dialog's list itself; it is written to preferences only in `savePrefs`.
		savedProgressions = items;
	}
	
	private void togglePlayback() {
		// Starting sets `playIndex` to -1 so the first step plays chord 0. The preview is silenced
		// at once, and any queued step is removed so only one chain runs.
		if (playing == 0) {
			playIndex = -1;
			previewHandler.removeCallbacks(previewRunnable);
			previewHandler.post(previewRunnable);
			playHandler.removeCallbacks(playRunnable);
			playHandler.post(playRunnable);
			playing = MetronomeFragment.animateToPause(startButton, playing);
		} else {
			stopPlayback();
		}
	}
	
	private void playNextStep() {
		// Turns off the previous step's notes and resets its staff highlight to 0. Nothing needs
		// turning off on the first step or after the list has shrunk below the index.
		if (playIndex != -1 && progression.size() > playIndex) {
			stopNotes(progression.get(playIndex));
			staffView.changeRootIndex(playIndex, 0);
		}
		
		playIndex++;
		if (playIndex < progression.size()) {
			playNotes(progression.get(playIndex));
			// The sounding chord gets root index -2 on the staff, and the block above sets it back
			// to 0 when the step ends.
			staffView.changeRootIndex(playIndex, -2);
			// `speed` is read at each step, so moving the speed bar changes the delay during a
			// run.
			playHandler.postDelayed(playRunnable, speed);
			staffView.scrollToNote(playIndex + 1, true);
		} else {
			// The run ends after the last chord. Three chords take four calls, with `playIndex`
			// going 0, 1, 2, 3, and the last call only turns off chord 2 and resets the button; an
			// empty progression resets it on the first call.
			playing = MetronomeFragment.animateToPlay(startButton, playing);
		}
	}
	
	private void stopPlayback() {
		// Also called when nothing is playing, from `onDestroy` and `onPageHidden`. After a run
		// ends, `playIndex` equals the progression size, so the note check below is skipped.
		playHandler.removeCallbacks(playRunnable);
		playing = MetronomeFragment.animateToPlay(startButton, playing);
		
		if (playIndex != -1 && progression.size() > playIndex) {
			stopNotes(progression.get(playIndex));
			staffView.changeRootIndex(playIndex, 0);
		}
	}
	
	/**
	 * A chord recipe: `degrees` are 1-based major-scale degrees and `alterations` is a parallel
	 * array of the same length, each value added to that note's accidental. Both arrays are kept
	 * as passed.
	 */
	private static class ChordType {
		private String name;
		private int[] degrees;
		private int[] alterations;
		
		ChordType(String name, int[] degrees, int[] alterations) {
			this.name = name;
			this.degrees = degrees;
			this.alterations = alterations;
		}
		
		int[] getAlterations() {
			return alterations;
		}
		
		String getName() {
			return name;
		}
		
		int[] getDegrees() {
			return degrees;
		}
	}
}

/*
 * Runs an on-screen piano page. Key presses on the piano view start and stop notes in the
 * NotePlayer and are recorded in pressedNotes. Each change schedules one chord update, which names
 * the held notes on a background task and then fills the note text, the chord text and the staff.
 * Instrument, lowest octave and octave direction are read from default shared preferences, pushed
 * through clamping setters into the views, and written back when the view is created and on pause.
 * The engine is started with the chosen instrument when the page is shown, or resumed while shown,
 * and stopped when hidden or paused; each start or stop cancels the task queued before it.
 */
package net.zennedor.app.scarlettmusician.piano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import app.ui.dialog.NumberPickerBuilder;
import app.alnorex.ChordNamer;
import app.alnorex.Note;
import net.zennedor.android.pianoview.PianoView;
import net.zennedor.android.staffview.StaffView;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.settings.ScarlettNumberPicker;

/**
 * The touch listeners below consume raw MotionEvents without calling performClick, which this
 * annotation keeps lint from flagging.
 */
@SuppressLint("ClickableViewAccessibility")
public class PianoFragment extends Fragment implements PlaybackControl {

    /**
     * Set in onCreate from NotePlayer.getInstance(); setInstrument and both engine tasks check it
     * for null before use.
     */
    private NotePlayer soundEngine;

    private PianoView pianoView;
    private AppCompatTextView noteText;
    private AppCompatTextView chordText;
    private StaffView staffView;
    private AppCompatTextView instrumentText;
    /**
     * Maps abbreviated chord tokens to longer wording; it is read only by
     * ChordLookupTask.expandChordNames.
     */
    private HashMap<String, String> chordNames;
    /**
     * Used to replace pending chord updates, so a burst of presses and releases produces one
     * display refresh.
     */
    private Handler handler;
    /**
     * MIDI note numbers currently held, each at most once, in press order; a chord lookup gets its
     * own copy.
     */
    private ArrayList<Integer> pressedNotes;
    private InstrumentTask instrumentTask;
    private SilenceTask silenceTask;

    /**
     * viewCreated lets reloadSettings skip work until the views exist; shown tells onResume
     * whether the page was visible.
     */
    private boolean viewCreated = false;
    private boolean shown = false;

    private String[] instrumentNames;
    /**
     * Stored values are not clamped here; applySettings runs them through setters that keep the
     * instrument in 0..127 and the octave in 0..6.
     */
    private int instrument = 0;
    private int octave = 0;
    private boolean octaveDirection;

    private NoteKeyListener keyListener;

    public PianoFragment() {

    }

    /**
     * Needs instrumentNames, so loadSettings must run before this.
     */
    private void bindInstrumentButton(View view) {
        instrumentText = view.findViewById(R.id.instrument_button);
        instrumentText.setOnClickListener(v -> showInstrumentPicker());
        instrumentText.setText(instrumentNames[getInstrument()]);
    }

    private void bindTextViews(View view) {
        noteText = view.findViewById(R.id.note_text);
        chordText = view.findViewById(R.id.chord_text);
    }

    private void setupStaff(View view) {
        staffView = view.findViewById(R.id.staff);

        staffView.setAccidentalColour(ThemeUtils.getThemeAttributeValue(R.attr.colourText, view.getContext()));
        staffView.setNoteColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteHead, view.getContext()));
        staffView.setRootColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteRoot, view.getContext()));
        staffView.setLineColour(ThemeUtils.getThemeAttributeValue(R.attr.colourSeparator, view.getContext()));
        staffView.setLineWidth(getResources().getDimensionPixelSize(R.dimen.ui_separator_width));
        staffView.setStaffEndPadding(getResources().getDimensionPixelSize(R.dimen.ui_margin_half));
    }

    /**
     * Key callbacks from the piano view feed pressNote and releaseNote, and each pressed key
     * colour is derived from the matching normal colour.
     */
    private void setupPiano(View view) {
        pianoView = view.findViewById(R.id.piano_view);
        pianoView.setOnKeyPressedListener(new PianoView.KeyPressListener() {
            @Override
            public void onKeyDown(int midiNoteNumber) {
                PianoFragment.this.pressNote(midiNoteNumber);
            }

            @Override
            public void onKeyUp(int midiNoteNumber) {
                PianoFragment.this.releaseNote(midiNoteNumber);
            }
        });


        int whiteNormalColour = ThemeUtils.getThemeAttributeValue(R.attr.colourPianoKeyWhite, view.getContext());
        int whitePressedColour = ThemeUtils.getPressedColour(whiteNormalColour);
        int blackNormalColour = ThemeUtils.getThemeAttributeValue(R.attr.colourPianoKeyBlack, view.getContext());
        int blackPressedColour = ThemeUtils.getPressedColour(blackNormalColour);

        pianoView.setWhiteKeyNormalColour(whiteNormalColour);
        pianoView.setWhiteKeyPressedColour(whitePressedColour);
        pianoView.setBlackKeyNormalColour(blackNormalColour);
        pianoView.setBlackKeyPressedColour(blackPressedColour);

        // getAction() is compared without masking, so only the gesture's first ACTION_DOWN and its
        // final ACTION_UP or ACTION_CANCEL reach keyListener; extra fingers carry other action
        // codes and are ignored here.
        pianoView.setOnTouchListener((v, event) -> {
            if (keyListener != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    keyListener.releaseNote();
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    keyListener.releaseNote();
                }

                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keyListener.pressNote();
                }
            }

            // A touch listener that returns true stops the view's own onTouchEvent, so the event
            // is forwarded by hand to keep the keys working.
            pianoView.onTouchEvent(event);
            return true;
        });
    }

    private void setupSustainButton(View view) {
        AppCompatImageView sustainButton = view.findViewById(R.id.sustain_button);
        // DOWN turns sustain on and UP or CANCEL turns it off; any other action, such as a move,
        // returns false and is left to the view.
        sustainButton.setOnTouchListener((view1, motionEvent) -> {
            int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The fragment's root view is passed on, not view1, and pressSustain looks the
                    // button up again from it.
                    pressSustain(view);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    releaseSustain(view);
                    return true;
                default:
                    break;
            }
            return false;
        });
    }

    /**
     * Uses pianoView, so setupPiano must run first. Each picker value names a three-octave span:
     * start 3 displays "O3 - O5".
     */
    private void setupOctavePicker(View view) {
        ScarlettNumberPicker octavePicker = view.findViewById(R.id.octave_picker);

        octavePicker.setOnValueChangedListener(value -> setOctave(value));
        octavePicker.setOnDisplayTextListener(start -> String.format(Locale.getDefault(), "O%d - O%d", start, start + 2));

        octavePicker.setValue(getOctave());
        octavePicker.setDialogEnabled(false);
        pianoView.setLowestOctave(getOctave());
    }

    /**
     * Turns sustain off in the engine and sets the button tint back to the normal button colour.
     */
    private void releaseSustain(View view) {
        AppCompatImageView sustainButton = view.findViewById(R.id.sustain_button);
        int normalColourTint = ThemeUtils.getThemeAttributeValue(R.attr.colourButton, view.getContext());
        soundEngine.setSustain(false);
        ImageViewCompat.setImageTintList(sustainButton, ColorStateList.valueOf(normalColourTint));
    }

    private void pressSustain(View view) {
        AppCompatImageView sustainButton = view.findViewById(R.id.sustain_button);
        int activeColourTint = ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, view.getContext());
        soundEngine.setSustain(true);
        ImageViewCompat.setImageTintList(sustainButton, ColorStateList.valueOf(activeColourTint));
    }

    /**
     * The engine is told first so the sound starts at once. Any pending chord update is dropped
     * and replaced by an immediate one, so a delayed update left by an earlier release cannot run
     * after it.
     */
    private void pressNote(int note) {
        soundEngine.noteOn(note);

        if (!pressedNotes.contains(note)) {
            pressedNotes.add(note);
        }

        handler.removeCallbacks(chordUpdate);
        handler.post(chordUpdate);
    }

    /**
     * The update is delayed 100 ms, so releasing a chord's keys a few milliseconds apart gives one
     * refresh; a new press within that time replaces it with an immediate update.
     */
    private void releaseNote(int note) {
        soundEngine.noteOff(note);

        if (pressedNotes.contains(note)) {
            // The cast makes this remove by value; remove(60) with an int would remove index 60
            // instead of note 60.
            pressedNotes.remove((Integer) note);
        }

        handler.removeCallbacks(chordUpdate);
        handler.postDelayed(chordUpdate, 100);
    }

    /**
     * A single Runnable instance is kept so removeCallbacks can match and drop the pending post.
     */
    private final Runnable chordUpdate = () -> updateChordDisplay();

    /**
     * The latest lookup, cancelled when a newer one starts or when only one note is left.
     */
    private ChordLookupTask chordTask = null;

    /**
     * Two or more held notes start an async lookup, one note is shown directly, and zero notes
     * leave the last display unchanged. The time is taken when the update runs and is passed to
     * the staff, so the staff gets the request time, not the time the lookup finishes.
     */
    private void updateChordDisplay() {
        final long now = System.currentTimeMillis();

        if (pressedNotes.size() > 1) {
            if (chordTask != null) {
                chordTask.cancel(true);
            }
            // The result array holds, in order: the formatted name as a Spanned, the expanded
            // description, the chord's Note list, and the root's index in that list.
            chordTask = new ChordLookupTask(pressedNotes, chordNames, (obj) -> {
                showChord((Spanned) obj[0], (String) obj[1]);
                staffView.showNotesDebounced((ArrayList<Note>) obj[2], (int) obj[3], now);
            });
            chordTask.execute();
        }
        else if (pressedNotes.size() == 1) {
            // A lookup still pending for the chord held before must not overwrite this note.
            if (chordTask != null) {
                chordTask.cancel(true);
            }
            noteText.setText(NoteNameFormatter.getInstance().formatNoteName(pressedNotes.get(0)));
            chordText.setText("");
            chordText.setVisibility(View.GONE);

            staffView.addNoteAtTime(new Note(pressedNotes.get(0)), now);
        }
    }

    private void showChord(Spanned name, String chordDescription) {
        noteText.setText(name);
        chordText.setText(chordDescription);
        chordText.setVisibility(View.VISIBLE);
    }

    /**
     * The constructor runs on the main thread and copies the notes, so the background thread sorts
     * its own list while pressedNotes keeps changing.
     */
    private static class ChordLookupTask extends AsyncTask<Void, Void, Object[]> {
        private ResultCallback callback;
        private ArrayList<Integer> notes = new ArrayList<>();
        private HashMap<String, String> chordNames;

        ChordLookupTask(ArrayList<Integer> notes, HashMap<String, String> chordNames, ResultCallback callback) {
            this.callback = callback;
            this.notes.addAll(notes);
            this.chordNames = chordNames;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            // ChordNamer gets the notes from lowest to highest: presses 64, 60, 67 become 60, 64,
            // 67.
            Collections.sort(this.notes);

            ChordNamer chordNamer = new ChordNamer(notes);
            ArrayList<Note> chordNotes = chordNamer.getNotes();
            // indexOf returns -1 if the root is not in the note list.
            int rootIndex = chordNotes.indexOf(chordNamer.getRoot());

            return new Object[] { chordNamer.getFormattedName(), expandChordNames(chordNamer.describe("")), chordNotes, rootIndex };
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // When a newer lookup has cancelled this one, its stale result is dropped here instead
            // of overwriting the display.
            if (isCancelled()) {
                return;
            }

            callback.onResult(result);
        }

        /**
         * Splits the description on runs of punctuation and whitespace and replaces each token
         * found in chordNames wherever it stands as a whole word. If "maj" mapped to "major", "C
         * maj" would become "C major", while "Cmaj" would stay as it is because no word boundary
         * separates C and m.
         */
        private String expandChordNames(String abbreviated) {
            String chordNameBase = abbreviated;
            String[] names = abbreviated.split("[\\p{Punct}\\s]+"); // Split on punctuation and whitespace
            for (String name : names) {
                String expanded = chordNames.get(name);
                if (expanded != null) {
                    chordNameBase = chordNameBase.replaceAll("\\b"+name+"\\b", expanded);
                }
            }
            return chordNameBase;
        }
    }

    /**
     * Delivers ChordLookupTask's result array to the main thread.
     */
    private interface ResultCallback {
        void onResult(Object[] result);
    }

    /**
     * Needs the bound views, because each setter updates the piano, staff or instrument label as
     * well as the field.
     */
    private void applySettings( ) {
        setInstrument(getInstrument());
        setOctave(getOctave());
        setOctaveDirection(isOctaveDirectionUp());
    }

    /**
     * Picks from 0 to instrumentNames.length - 1 with the names shown, and applies the choice
     * through setInstrument.
     */
    private void showInstrumentPicker() {
        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);

        builder.setMinValue(0);
        builder.setMaxValue(instrumentNames.length-1);
        builder.setDefaultValue(getInstrument());
        builder.setDisplayedValues(instrumentNames);

        builder.setTitleResId(R.string.piano_pick_instrument);
        builder.setSelectionListener(value -> PianoFragment.this.setInstrument(value));
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * Captures the instrument current at call time; cancelling an earlier task does not undo work
     * it has already begun.
     */
    private void startInstrumentTask() {
        cancelTasks();
        instrumentTask = new InstrumentTask(soundEngine, getInstrument());
        instrumentTask.execute();
    }

    private void startSilenceTask() {
        cancelTasks();
        silenceTask = new SilenceTask(soundEngine);
        silenceTask.execute();
    }

    private void cancelTasks() {
        if (instrumentTask != null) {
            instrumentTask.cancel(true);
        }
        if (silenceTask != null) {
            silenceTask.cancel(true);
        }
    }

    /**
     * Starts the engine, sets volume 76 and selects the program, all off the main thread.
     */
    private static class InstrumentTask extends AsyncTask<Void, Void, Object[]> {
        private NotePlayer engine;
        private int instrument;

        InstrumentTask(NotePlayer engine, int instrument) {
            this.engine = engine;
            this.instrument = instrument;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            if (engine == null) {
                return null;
            }

            engine.start();
            engine.setVolume(76);
            engine.programChange(instrument);
            return null;
        }
    }

    /**
     * Stops the engine off the main thread.
     */
    private static class SilenceTask extends AsyncTask<Void, Void, Object[]> {
        private NotePlayer engine;

        SilenceTask(NotePlayer engine) {
            this.engine = engine;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            if (engine == null) {
                return null;
            }

            engine.stop();

            return null;
        }
    }

    private int getInstrument() {
        return instrument;
    }

    private int getOctave() {
        return octave;
    }

    private boolean isOctaveDirectionUp() {
        return octaveDirection;
    }

    /**
     * The label changes even when there is no engine. The clamp keeps the program number in the
     * MIDI range: 130 becomes 127 and -1 becomes 0.
     */
    private void setInstrument(int instrument) {
        instrument = Math.max(0, Math.min(127, instrument));
        this.instrument = instrument;
        instrumentText.setText(instrumentNames[instrument]);
        if (soundEngine == null) {
            return;
        }
        soundEngine.programChange(instrument);
    }

    /**
     * The clamp gives 0..6. Octaves 0 to 2 choose clef 1, 3 to 4 clef 0, and 5 to 6 clef 3; the
     * default octave 3 gives clef 0.
     */
    private void setOctave(int octave) {
        octave = Math.max(0, Math.min(6, octave));
        this.octave = octave;
        pianoView.setLowestOctave(octave);

        if (this.octave <= 2) {
            staffView.setClef(1);
        }
        else if (this.octave <= 4) {
            staffView.setClef(0);
        }
        else {
            staffView.setClef(3);
        }
    }

    /**
     * Maps false to 0 and true to 1 for the piano view.
     */
    private void setOctaveDirection(boolean up) {
        if (!up) {
            pianoView.setOctaveDirection(0);
        }
        else {
            pianoView.setOctaveDirection(1);
        }
    }

    /**
     * Returns without changes when the fragment has no activity. Otherwise it reads the defaults
     * instrument 0, octave 3 and direction false when a key is absent.
     */
    private void loadSettings() {
        if (getActivity() == null) {
            return;
        }

        instrumentNames = getResources().getStringArray(R.array.piano_instrument_names);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        instrument = preferences.getInt(getString(R.string.pref_key_piano_instrument), 0);
        octave = preferences.getInt(getString(R.string.pref_key_piano_octave), 3);
        octaveDirection = preferences.getBoolean(getString(R.string.pref_key_piano_octave_direction), false);
    }

    /**
     * apply() queues the write without blocking the caller.
     */
    private void saveSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit()
                .putInt(getString(R.string.pref_key_piano_instrument), getInstrument())
                .putInt(getString(R.string.pref_key_piano_octave), getOctave())
                .putBoolean(getString(R.string.pref_key_piano_octave_direction), isOctaveDirectionUp())
                .apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns before super.onCreate when there is no context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getContext() == null) {
            return;
        }
        super.onCreate(savedInstanceState);

        soundEngine = NotePlayer.getInstance();
        pressedNotes = new ArrayList<>();

        // A Handler built without a Looper uses the current thread's looper, which is the main
        // thread here, so chord updates touch the views on the UI thread.
        handler = new Handler();
        chordNames = ThemeUtils.getStringArrayAsMap(R.array.piano_chord_names, getContext());
    }

    /**
     * The steps run in order: load settings, bind the views, apply the clamped values, then save.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_piano, container, false);

        loadSettings();
        setupPiano(view);
        setupStaff(view);
        bindTextViews(view);
        setupSustainButton(view);
        bindInstrumentButton(view);
        setupOctavePicker(view);

        applySettings();
        // Writes back the values the setters clamped, so a stored octave of 9 is saved as 6.
        saveSettings();

        viewCreated = true;

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when this page becomes visible; it starts the engine and marks the page as shown.
     */
    @Override
    public void onPageShown( ) {
        startInstrumentTask();
        shown = true;
    }

    @Override
    public void onResume() {
        // The engine restarts only if onPageShown ran and onPageHidden has not run since.
        if (shown) {
            startInstrumentTask();
        }
        super.onResume();
    }

    @Override
    public void onPageHidden( ) {
        startSilenceTask();
        shown = false;
    }

    /**
     * Stops the engine and saves the settings.
     */
    @Override
    public void onPause() {
        startSilenceTask();
        saveSettings();
        super.onPause();
    }

    /**
     * Does nothing before onCreateView has run, because applySettings needs the views.
     */
    public void reloadSettings() {
        if (!viewCreated) {
            return;
        }
        loadSettings();
        applySettings();
    }

    /**
     * The detach is committed with commitNow so it is finished before the attach transaction is
     * built; the attach then builds the view again through onCreateView.
     */
    public void reattachFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.detach(this);
        ft.commitNow();
        ft = fm.beginTransaction();
        ft.attach(this);
        ft.commit();
    }

    /**
     * Notified once per touch gesture on the piano, on the first finger down and the last finger
     * up or cancel, not once per key.
     */
    public interface NoteKeyListener {
        void releaseNote();
        void pressNote();
    }

    /**
     * Passing null stops these notifications.
     */
    public void setKeyListener(NoteKeyListener listener) {
        keyListener = listener;
    }
}

/*
 * Lets the user pick a root letter, accidental, scale type, interval pattern and octave range,
 * draws the resulting note sequence on a staff and plays it note by note. A static table of Note
 * objects, indexed by scale type, octave, root spelling row and degree, is either built from
 * spelling strings or parsed from a JSON string kept in preferences. A background task fills that
 * table during onCreate and only then sets ready, and every refresh waits on that flag. Each
 * control change calls scheduleRefresh, which debounces into refreshScale; that stops playback,
 * clears the staff and rebuilds noteSequence together with highlightIndices, the positions the
 * staff accepted. Playback walks highlightIndices through a Handler that posts advanceStep every
 * 400 ms.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import app.alnorex.Note;
import app.ui.dialog.NumberPickerBuilder;

import com.bumptech.glide.Glide;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import hearsilent.discreteslider.DiscreteSlider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import net.zennedor.android.staffview.StaffView;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.NumberScroller;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.metronome.MetronomeFragment;
import net.zennedor.app.scarlettmusician.piano.NotePlayer;

/**
 * Implements PlaybackControl through onPageShown and onPageHidden; onPause also calls
 * onPageHidden, so playback stops and the player is released whenever the fragment pauses.
 */
public class ReferenceScaleFragment extends Fragment implements PlaybackControl {
    private StaffView staffView;
    private ProgressBar progressBar;

    private AppCompatImageView startButton;
    private AppCompatTextView clefLabel;
    private AppCompatImageView repeatButton;

    private AppCompatTextView transposeLabel;

    /**
     * Shared instance from NotePlayer.getInstance in onCreate. It is disabled there, silenced on
     * resume and when the page is shown, and released whenever the page is hidden or paused.
     */
    private NotePlayer player;
    /**
     * Guards noteSequence while it is cleared and refilled. Because it is reentrant, the same
     * thread may take it again, and onCreate holds it for its whole body.
     */
    private ReentrantLock noteLock = new ReentrantLock();

    /**
     * Octave range from preferences, defaulting to 4 and 5. Scales run from the root in octaveMin
     * up to the root in octaveMax and back. Both values are used directly as the octave index into
     * scaleTable, which has octaves 0 to 8.
     */
    private int octaveMin;
    private int octaveMax;
    /**
     * noteIndex picks the letter group and accidentalIndex the row within it; refreshScale
     * combines them as noteIndex * 3 + accidentalIndex.
     */
    private int noteIndex;
    private int accidentalIndex;
    /**
     * First index into scaleTable. The value 3 also makes every builder take its descending notes
     * from table 4.
     */
    private int scaleTypeIndex;
    /**
     * Chooses the builder in rebuildNoteSequence: 0 for the plain scale, 1 for skip pairs, 2 for
     * triads. Any other value leaves the sequence empty.
     */
    private int intervalIndex;
    private int clefIndex;
    /**
     * Semitone offset, clamped to 0..11 by setTranspose and subtracted from each note's MIDI
     * number before noteOn and noteOff. Nothing here passes it to the staff, so it changes only
     * what sounds.
     */
    private int transposeIndex;

    /**
     * Maps each playback step to a position in noteSequence, holding only positions for which
     * staffView.addNote returned true. The step number itself is the staff index given to
     * changeRootIndex.
     */
    private ArrayList<Integer> highlightIndices;
    private ArrayList<Note> noteSequence;
    /**
     * -1 means no note is sounding, and advanceStep and stopPlayback send noteOff only when it is
     * not -1. After a non-repeating run ends it stays at highlightIndices.size(), which the size
     * check in stopPlayback skips.
     */
    private int currentStep = -1;
    /**
     * Set only in the load callback. Until then scheduleRefresh does nothing, so the sequence
     * builders never read scaleTable before the background task has filled it.
     */
    private boolean ready = false;
    /**
     * 0 means stopped. The value is whatever MetronomeFragment.animateToPause or animateToPlay
     * returns, and togglePlayback starts playback only from 0.
     */
    private int playState = 0;

    private boolean repeatEnabled = false;

    /**
     * Created in onCreate with no Looper argument, so it runs stepRunnable on the thread that
     * created it.
     */
    private Handler mainHandler;
    private Runnable stepRunnable;

    /**
     * Runs refreshRunnable once the 200 ms debounce in scheduleRefresh has passed.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * Static JSON form of scaleTable, shared by every instance. It is read from preferences before
     * the load task runs, replaced when the table is rebuilt, and written back by savePreferences.
     */
    private static String lookupData = "";
    /**
     * Dimensions are [scale type 0-4][octave 0-8][spelling row 0-20][degree 0-6]. buildLookupTable
     * fills every cell, while a successful parse in loadLookupFromString replaces the whole array
     * reference.
     */
    private static Note[][][][] scaleTable = new Note[5][9][21][7];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference_scales, container, false);

        MainActivity.configureBackground(view.findViewById(R.id.root));

        // Reset so that stopPlayback and advanceStep treat the new view as having no sounding
        // note.
        currentStep = -1;

        // Each setup stores its views in fields. The clef and transpose setups may schedule a
        // refresh, which runs 200 ms later and by then can read staffView, progressBar and all the
        // labels.
        setupStaffView(view);
        setupLoader(view);
        setupOctaveSlider(view);
        setupNotePicker(view);
        setupAccidentalPicker(view);
        setupScaleTypePicker(view);
        setupIntervalPicker(view);
        setupStartButton(view);
        setupClefButton(view);

        setupRepeatButton(view);

        setupTransposeButton(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Held for the whole of onCreate and released at its very end.
        noteLock.lock();

        // Runs on the main thread through onPostExecute. It returns if the fragment has lost its
        // activity; otherwise it opens the ready gate and triggers the first refresh.
        final LookupLoadTask task = new LookupLoadTask(new LoadCallback() {
            @Override
            public void onLoaded() {
                if (getActivity() == null) {
                    return;
                }

                ready = true;
                scheduleRefresh();
            }
        });

        // Preferences are read first because the picker, octave and transpose fields and
        // lookupData all come from them. savePreferences then writes them straight back, including
        // the transpose index after clamping and lookupData as it was read.
        loadPreferences();
        savePreferences();
        // Started once the stored table is loaded into lookupData, which the task reads.
        task.execute();

        player = NotePlayer.getInstance();
        player.setEnabled(false);

        noteSequence = new ArrayList<>();
        highlightIndices = new ArrayList<>();

        mainHandler = new Handler();
        // stepRunnable and refreshRunnable are fixed instances so that removeCallbacks can find
        // and cancel their pending posts.
        stepRunnable = new Runnable() {
            public void run() {
                advanceStep();
            }
        };

        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            public void run() {
                refreshScale();
            }
        };

        super.onCreate(savedInstanceState);
        noteLock.unlock();
    }

    @Override
    public void onResume() {
        player.silence();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Reuses the page-hidden path, so pausing stops playback and releases the player; the
        // settings and lookupData are saved afterwards.
        onPageHidden();

        savePreferences();
        super.onPause();
    }

    @Override
    public void onPageHidden() {
        // Playback stops first so that the sounding note gets its noteOff before the player is
        // released.
        stopPlayback();
        player.release();
    }

    @Override
    public void onPageShown() {
        // Plays the same reference note that starting playback does.
        player.silence();
        player.playReference(76);
    }

    /**
     * Applies theme colours and sizes, then sets the clef from clefIndex, which onCreate has
     * already loaded.
     */
    private void setupStaffView(View view) {
        staffView = view.findViewById(R.id.staff);
        staffView.setAccidentalColour(ThemeUtils.getThemeAttributeValue(R.attr.colourText, view.getContext()));
        staffView.setNoteColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteHead, view.getContext()));
        staffView.setRootColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteRoot, view.getContext()));
        staffView.setLineColour(ThemeUtils.getThemeAttributeValue(R.attr.colourSeparator, view.getContext()));
        staffView.setLineWidth(getResources().getDimensionPixelSize(R.dimen.ui_separator_width));
        staffView.setClef(clefIndex);
        staffView.setStaffEndPadding(getResources().getDimensionPixelSize(R.dimen.ui_margin));
    }

    private void setupLoader(View view) {
        progressBar = view.findViewById(R.id.loader);
        // Stays visible until the first refreshScale hides it, which can only happen after the
        // lookup table has loaded.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setupStartButton(View view) {
        startButton = view.findViewById(R.id.start_button);
        ImageViewCompat.setImageTintList(startButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, view.getContext())));
        ImageViewCompat.setImageTintMode(startButton, PorterDuff.Mode.SRC_IN);

        startButton.setOnClickListener(v -> togglePlayback());

        Glide.with(view.getContext())
                .load(R.drawable.ic_play)
                .into(startButton);
    }

    /**
     * Starting resets the step to -1, sounds the reference note, clears any pending step and posts
     * advanceStep to run at once. Any non-zero playState takes the stop branch instead.
     */
    private void togglePlayback() {
        if (playState == 0) {
            currentStep = -1;
            player.silence();
            player.playReference(76);
            mainHandler.removeCallbacks(stepRunnable);
            mainHandler.post(stepRunnable);

            playState = MetronomeFragment.animateToPause(startButton, playState);
        } else {
            stopPlayback();
        }
    }

    /**
     * Cancels the next step and restores the play icon. If a step is sounding, it also turns that
     * note off and clears its highlight.
     */
    private void stopPlayback() {
        mainHandler.removeCallbacks(stepRunnable);

        playState = MetronomeFragment.animateToPlay(startButton, playState);
        // The size check skips the end-of-run value, where currentStep equals
        // highlightIndices.size() and nothing is sounding.
        if (currentStep != -1 && highlightIndices.size() > currentStep) {
            int indexInSequence = highlightIndices.get(currentStep);
            // Example: a note with MIDI 64 and transposeIndex 2 sends noteOff(62), which matches
            // the noteOn sent for it in advanceStep.
            player.noteOff(noteSequence.get(indexInSequence).getMidi() - transposeIndex);
            staffView.changeRootIndex(currentStep, -1);
        }
    }

    /**
     * Each call ends the previous step, starts the next and re-posts itself after 400 ms. With
     * three highlighted notes the calls go -1→0, 0→1 and 1→2, then 2→3 turns note 2 off and stops.
     * With repeat on, it instead resets to -1 and waits another 400 ms before step 0, leaving a
     * rest between passes.
     */
    private void advanceStep() {
        if (currentStep != -1) {
            int indexInSequence = highlightIndices.get(currentStep);
            player.noteOff(noteSequence.get(indexInSequence).getMidi() - transposeIndex);
            staffView.changeRootIndex(currentStep, -1);
        }
        currentStep++;

        if (currentStep < highlightIndices.size()) {
            int indexInSequence = highlightIndices.get(currentStep);
            // changeRootIndex with 0 highlights the staff note at position currentStep; the next
            // call clears it by passing -1.
            player.noteOn(noteSequence.get(indexInSequence).getMidi() - transposeIndex);
            staffView.changeRootIndex(currentStep, 0);
            mainHandler.postDelayed(stepRunnable, 400);
            // Scrolls one note ahead of the note now sounding.
            staffView.scrollToNote(currentStep + 1, true);
        } else {
            if (repeatEnabled) {
                currentStep = -1;
                mainHandler.postDelayed(stepRunnable, 400);
            } else {
                // The run finished without repeat, so only the icon changes and currentStep stays
                // at the list size.
                playState = MetronomeFragment.animateToPlay(startButton, playState);
            }
        }
    }

    private void setupClefButton(View view) {
        AppCompatImageView clefButton = view.findViewById(R.id.clef_button);
        clefLabel = view.findViewById(R.id.label_clef);

        clefButton.setOnClickListener(v -> showClefDialog());

        Glide.with(view.getContext())
                .load(R.drawable.ic_clef)
                .into(clefButton);

        // clefLabel is assigned just above because setClef writes to it. The refresh that setClef
        // schedules is skipped while the lookup is not yet ready.
        setClef(clefIndex);
    }

    /**
     * Offers each clef name as a picker value; the chosen index goes to setClef, which indexes the
     * same names array with it.
     */
    private void showClefDialog() {
        final String[] names = getResources().getStringArray(R.array.ref_scale_clef_names);

        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);
        builder.setMinValue(0);
        builder.setMaxValue(names.length - 1);
        builder.setDefaultValue(clefIndex);
        builder.setTitleResId(R.string.ref_scale_clef_dialog_title);
        builder.setDisplayedValues(names);
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        builder.setSelectionListener(value -> setClef(value));

        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * Updates the label and schedules a refresh. The staff's clef itself is set in refreshScale,
     * so before the lookup is ready only the label changes.
     */
    private void setClef(int index) {
        clefIndex = index;

        String[] names = getResources().getStringArray(R.array.ref_scale_clef_names);
        clefLabel.setText(names[index]);

        scheduleRefresh();
    }

    /**
     * Slider positions are zero-based while the octave fields are one-based: position 3 shows the
     * label 4 and stores octave 4.
     */
    private void setupOctaveSlider(View view) {
        DiscreteSlider slider = view.findViewById(R.id.slider_octave);
        slider.setMinProgress(octaveMin - 1);
        slider.setMaxProgress(octaveMax - 1);
        slider.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {
            @Override
            public String getLabel(int value) {
                return Integer.toString(value + 1);
            }
        });
        slider.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int minValue, int maxValue, boolean fromUser) {
                super.onValueChanged(minValue, maxValue, fromUser);
                // Both ends are stored on every change before a debounced refresh rebuilds the
                // sequence. If min and max are equal, the scale sequence holds just one root note.
                octaveMin = minValue + 1;
                octaveMax = maxValue + 1;

                scheduleRefresh();
            }
        });
    }

    /**
     * The four pickers follow one pattern: fill from a string array, select the stored index, and
     * on change store the new value and schedule a refresh.
     */
    private void setupNotePicker(View view) {
        NumberScroller picker = view.findViewById(R.id.picker_note);

        String[] names = getResources().getStringArray(R.array.ref_scale_note_names);
        setupPicker(picker, names, noteIndex);

        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> {
            noteIndex = newVal;
            scheduleRefresh();
        });
    }

    private void setupAccidentalPicker(View view) {
        NumberScroller picker = view.findViewById(R.id.picker_accidental);

        String[] names = getResources().getStringArray(R.array.ref_scale_accidental_names);
        setupPicker(picker, names, accidentalIndex);

        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> {
            accidentalIndex = newVal;
            scheduleRefresh();
        });
    }

    /**
     * The picker position becomes the first index into scaleTable, so position 3 makes the
     * builders take their descending notes from table 4.
     */
    private void setupScaleTypePicker(View view) {
        NumberScroller picker = view.findViewById(R.id.picker_scale);

        String[] names = getResources().getStringArray(R.array.ref_scale_scale_type_names);
        setupPicker(picker, names, scaleTypeIndex);

        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> {
            scaleTypeIndex = newVal;
            scheduleRefresh();
        });
    }

    /**
     * Picker positions map straight to intervalIndex, so the order of the interval names must
     * match the 0, 1 and 2 cases in rebuildNoteSequence.
     */
    private void setupIntervalPicker(View view) {
        NumberScroller picker = view.findViewById(R.id.picker_interval);

        String[] names = getResources().getStringArray(R.array.ref_scale_scale_interval_names);
        setupPicker(picker, names, intervalIndex);

        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> {
            intervalIndex = newVal;
            scheduleRefresh();
        });
    }

    private void setupRepeatButton(View view) {
        repeatButton = view.findViewById(R.id.repeat_button);

        repeatButton.setOnClickListener(v -> toggleRepeat());

        Glide.with(view.getContext())
                .load(R.drawable.ic_refresh)
                .into(repeatButton);
    }

    /**
     * Flips the flag that advanceStep reads at the end of a run, and tints the button with either
     * the active or the normal button colour.
     */
    private void toggleRepeat() {
        repeatEnabled = !repeatEnabled;
        if (repeatEnabled) {
            ImageViewCompat.setImageTintList(repeatButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, repeatButton.getContext())));
        } else {
            ImageViewCompat.setImageTintList(repeatButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, repeatButton.getContext())));
        }
    }

    private void setupTransposeButton(View view) {
        AppCompatImageView transposeButton = view.findViewById(R.id.transpose_button);
        transposeLabel = view.findViewById(R.id.label_transpose);

        transposeButton.setOnClickListener(v -> showTransposeDialog());

        Glide.with(view.getContext())
                .load(R.drawable.ic_transpose)
                .into(transposeButton);

        // transposeLabel is assigned just above, so this call now fills the label. It refreshes
        // only if the lookup has already loaded.
        setTranspose(transposeIndex);
    }

    /**
     * The index chosen here goes to setTranspose, which clamps it to 0..11 whatever the length of
     * the options array.
     */
    private void showTransposeDialog() {
        final String[] options = getResources().getStringArray(R.array.tuner_transpose_options);

        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);
        builder.setMinValue(0);
        builder.setMaxValue(options.length - 1);
        builder.setDefaultValue(transposeIndex);
        builder.setTitleResId(R.string.tuner_transpose);
        builder.setDisplayedValues(options);
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        builder.setSelectionListener(value -> setTranspose(value));

        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * With no activity it returns without reading anything. Every field then keeps its Java
     * default, so octaveMin and octaveMax would both be 0.
     */
    private void loadPreferences() {
        if (getActivity() == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        noteIndex = prefs.getInt("pref_key_ref_scale_note_number", 0);
        accidentalIndex = prefs.getInt("pref_key_ref_scale_accidental", 1);
        octaveMin = prefs.getInt("pref_key_ref_scale_octave_min", 4);
        octaveMax = prefs.getInt("pref_key_ref_scale_octave_max", 5);
        scaleTypeIndex = prefs.getInt("pref_key_ref_scale_scale_type", 0);
        intervalIndex = prefs.getInt("pref_key_ref_scale_interval", 0);
        clefIndex = prefs.getInt("pref_key_ref_scale_clef", 0);
        lookupData = prefs.getString("pref_key_ref_scale_lookup", "");

        // Goes through setTranspose so that the stored value is clamped. transposeLabel is still
        // null at this point, so only the field is set.
        setTranspose(prefs.getInt("pref_key_ref_scale_transpose", 0));
    }

    /**
     * Writes every setting plus lookupData using apply(), which commits asynchronously.
     */
    private void savePreferences() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("pref_key_ref_scale_note_number", noteIndex)
                .putInt("pref_key_ref_scale_accidental", accidentalIndex)
                .putInt("pref_key_ref_scale_octave_min", octaveMin)
                .putInt("pref_key_ref_scale_octave_max", octaveMax)
                .putInt("pref_key_ref_scale_scale_type", scaleTypeIndex)
                .putInt("pref_key_ref_scale_interval", intervalIndex)
                .putInt("pref_key_ref_scale_clef", clefIndex)
                .putInt("pref_key_ref_scale_transpose", transposeIndex)
                .putString("pref_key_ref_scale_lookup", lookupData)
                .apply();
    }

    /**
     * Debounce: each call cancels the pending refresh and posts a new one 200 ms later. A picker
     * spun through five values, each within 200 ms of the last, therefore causes one refresh,
     * after the last value.
     */
    private void scheduleRefresh() {
        if (!ready) {
            return;
        }

        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 200);
    }

    private void refreshScale() {
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
        }

        // Playback must stop before the lists are rebuilt. Otherwise the next advanceStep would
        // read a position in the new lists instead of the note that is actually sounding.
        stopPlayback();

        // Spelling rows come in threes per letter name, so the root row is noteIndex * 3 +
        // accidentalIndex. With noteIndex 4 and accidentalIndex 1
        // this gives row 13, the row starting "G0". The result stays inside the 21 rows only while
        // noteIndex is 0 to 6 and accidentalIndex is 0 to 2.
        int rootIndex = noteIndex * 3 + accidentalIndex;
        // The staff starts empty before rebuildNoteSequence adds notes, and the clef chosen in the
        // dialog takes effect here.
        staffView.clearNotes();
        staffView.setClef(clefIndex);

        rebuildNoteSequence(rootIndex, scaleTypeIndex);
    }

    /**
     * Parses lookupData back into the full four-dimensional array. On any exception it logs and
     * rebuilds from the spelling lists, which also replaces lookupData.
     */
    private static void loadLookupFromString() {
        try {
            scaleTable = new Gson().fromJson(lookupData, Note[][][][].class);
        } catch(Exception e) {
            Log.e("ScaleFragment", "Reading lookup error");
            buildLookupTable();
        }
    }

    /**
     * Returns if no view exists yet. Otherwise it clears the sequence, lets the chosen builder
     * append to it, then adds each note to the staff and records the accepted positions in
     * highlightIndices.
     */
    private void rebuildNoteSequence(int rootIndex, int type) {
        if (staffView == null) {
            return;
        }

        noteLock.lock();
        noteSequence.clear();
        noteLock.unlock();

        switch (intervalIndex) {
            case 1: {
                buildSkipSequence(rootIndex, type);
            } break;

            case 2: {
                buildTriadSequence(rootIndex, type);
            } break;

            // Case 0 comes last, so it needs no break.
            case 0: {
                buildScaleSequence(rootIndex, type);
            }
        }

        highlightIndices.clear();

        noteLock.lock();
        for (int i = 0; i < noteSequence.size(); i++) {
            // A note the staff rejects stays in noteSequence but gets no playback step, so
            // playback and highlighting skip it.
            if (staffView.addNote(noteSequence.get(i))) {
                highlightIndices.add(i);
            }
        }
        noteLock.unlock();

        // Scrolls back to the first note without animation.
        staffView.scrollToNote(0, false);
    }

    /**
     * Ascends octave by octave, adds the top root from octaveMax, then descends. For C major (row
     * 1) over octaves 4 to 5 this gives C4 to B4, then C5, then B4 down to C4: 7 + 1 + 7 = 15
     * notes.
     */
    private void buildScaleSequence(int rootIndex, int type) {
        noteLock.lock();

        int i;
        for (i = octaveMin; i < octaveMax; i++) {
            noteSequence.addAll(Arrays.asList(scaleTable[type][i][rootIndex]));
        }
        // After the loop i equals octaveMax, so this is degree 0 of the top octave. This needs
        // octaveMax to be no more than 8, the highest octave in scaleTable.
        noteSequence.add(scaleTable[type][i][rootIndex][0]);

        for (i = octaveMax - 1; i >= octaveMin; i--) {
            // Type 3 descends through table 4, whose rows are already stored highest degree first,
            // so they are taken as they are. The other types pass their ascending rows through
            // Lists.reverse.
            if (type != 3) {
                noteSequence.addAll(Lists.reverse(Arrays.asList(scaleTable[type][i][rootIndex])));
            } else {
                noteSequence.addAll(Arrays.asList(scaleTable[4][i][rootIndex]));
            }
        }

        noteLock.unlock();
    }

    /**
     * Pairs each scale note with the note two degrees above on the way up, and with the note two
     * below on the way down. For C major over octaves 4 to 5 the helper list is C4 D4 E4 F4 G4 A4
     * B4 C5 D5. The upward pairs are C-E, D-F, E-G, F-A, G-B, A-C5 and B-D5. The downward pairs
     * are C5-A4, B4-G4, A4-F4, G4-E4 and F4-D4, then a final C4, for 25 notes in all.
     */
    private void buildSkipSequence(int rootIndex, int type) {
        noteLock.lock();

        ArrayList<Note> partialSequence = new ArrayList<>();

        int i;
        for (i = octaveMin; i < octaveMax; i++) {
            partialSequence.addAll(Arrays.asList(scaleTable[type][i][rootIndex]));
        }
        // Degree 0 and degree 1 of the top octave give the last ascending pairs their upper
        // partner.
        partialSequence.add(scaleTable[type][i][rootIndex][0]);
        partialSequence.add(scaleTable[type][i][rootIndex][1]);

        // Stops two short of the end because each pair reaches two positions ahead.
        for (i = 0; i < partialSequence.size() - 2; i++) {
            noteSequence.add(partialSequence.get(i));
            noteSequence.add(partialSequence.get(i + 2));
        }

        // For type 3 the helper list is rebuilt from table 4. Reversing each stored-descending row
        // restores ascending order, and indices 6 and 5 of the top row are that octave's degree 0
        // and degree 1, so the list keeps the same shape.
        if (type == 3) {
            partialSequence.clear();
            for (i = octaveMin; i < octaveMax; i++) {
                partialSequence.addAll(Lists.reverse(Arrays.asList(scaleTable[4][i][rootIndex])));
            }
            partialSequence.add(scaleTable[4][i][rootIndex][6]);
            partialSequence.add(scaleTable[4][i][rootIndex][5]);
        }

        // Starts at size - 2, the top root, which skips the extra second degree. It continues
        // while i > 2, so the lowest pair is index 3 with index 1; with 9 notes, i runs from 7
        // down to 3.
        for (i = partialSequence.size() - 2; i > 2; i--) {
            noteSequence.add(partialSequence.get(i));
            noteSequence.add(partialSequence.get(i - 2));
        }
        // Ends on the bottom root. When octaveMin equals octaveMax both loops add nothing, and
        // this is the only note.
        noteSequence.add(partialSequence.get(0));

        noteLock.unlock();
    }

    /**
     * Adds degrees 0, 2 and 4 of each octave going up, then the top root, then 4, 2 and 0 of each
     * octave going down. For C major over octaves 4 to 5 this gives C4 E4 G4 C5 G4 E4 C4.
     */
    private void buildTriadSequence(int rootIndex, int type) {
        noteLock.lock();

        int i;
        for (i = octaveMin; i < octaveMax; i++) {
            noteSequence.add(scaleTable[type][i][rootIndex][0]);
            noteSequence.add(scaleTable[type][i][rootIndex][2]);
            noteSequence.add(scaleTable[type][i][rootIndex][4]);
        }
        noteSequence.add(scaleTable[type][i][rootIndex][0]);

        for (i = octaveMax - 1; i >= octaveMin; i--) {
            if (type != 3) {
                noteSequence.add(scaleTable[type][i][rootIndex][4]);
                noteSequence.add(scaleTable[type][i][rootIndex][2]);
                noteSequence.add(scaleTable[type][i][rootIndex][0]);
            } else {
                // Table 4 rows run highest degree first, so indices 2, 4 and 6 there are degrees
                // 4, 2 and 0, in that order.
                noteSequence.add(scaleTable[4][i][rootIndex][2]);
                noteSequence.add(scaleTable[4][i][rootIndex][4]);
                noteSequence.add(scaleTable[4][i][rootIndex][6]);
            }
        }

        noteLock.unlock();
    }

    /**
     * Package-visible wrapper around buildLookupTable; LookupLoadTask calls it when no stored
     * table exists.
     */
    static void initLookup() {
        buildLookupTable();
    }

    /**
     * Each spelling list has 21 rows of 7 strings, three rows per letter, in the order that the
     * root index in refreshScale assumes. The trailing digit is a relative octave, and it steps
     * from 0 to 1 where the letters wrap from B to C.
     */
    private static void buildLookupTable() {
        ArrayList<String[]> majorScaleSpelling = new ArrayList<>();
        majorScaleSpelling.add(new String[] { "C-0", "D-0",  "E-0", "F-0",  "G-0", "A-0",  "B-0" });
        majorScaleSpelling.add(new String[] { "C0",  "D0",   "E0",  "F0",   "G0",  "A0",   "B0" });
        majorScaleSpelling.add(new String[] { "C#0", "D#0",  "E#0", "F#0",  "G#0", "A#0",  "B#0" });
        majorScaleSpelling.add(new String[] { "D-0", "E-0",  "F0",  "G-0",  "A-0", "B-0",  "C1" });
        majorScaleSpelling.add(new String[] { "D0",  "E0",   "F#0", "G0",   "A0",  "B0",   "C#1" });
        majorScaleSpelling.add(new String[] { "D#0", "E#0",  "F##0","G#0",  "A#0", "B#0",  "C##1" });
        majorScaleSpelling.add(new String[] { "E-0", "F0",   "G0",  "A-0",  "B-0", "C1",   "D1" });
        majorScaleSpelling.add(new String[] { "E0",  "F#0",  "G#0", "A0",   "B0",  "C#1",  "D#1" });
        majorScaleSpelling.add(new String[] { "E#0", "F##0", "G##0","A#0",  "B#0", "C##1", "D##1" });
        majorScaleSpelling.add(new String[] { "F-0", "G-0",  "A-0", "B--0", "C-1", "D-1",  "E-1" });
        majorScaleSpelling.add(new String[] { "F0",  "G0",   "A0",  "B-0",  "C1",  "D1",   "E1" });
        majorScaleSpelling.add(new String[] { "F#0", "G#0",  "A#0", "B0",   "C#1", "D#1",  "E#1" });
        majorScaleSpelling.add(new String[] { "G-0", "A-0",  "B-0", "C-1",  "D-1", "E-1",  "F1" });
        majorScaleSpelling.add(new String[] { "G0",  "A0",   "B0",  "C1",   "D1",  "E1",   "F#1" });
        majorScaleSpelling.add(new String[] { "G#0", "A#0",  "B#0", "C#1",  "D#1", "E#1",  "F##1" });
        majorScaleSpelling.add(new String[] { "A-0", "B-0",  "C1",  "D-1",  "E-1", "F1",   "G1" });
        majorScaleSpelling.add(new String[] { "A0",  "B0",   "C#1", "D1",   "E1",  "F#1",  "G#1" });
        majorScaleSpelling.add(new String[] { "A#0", "B#0",  "C##1","D#1",  "E#1", "F##1", "G##1" });
        majorScaleSpelling.add(new String[] { "B-0", "C1",   "D1",  "E-1",  "F1",  "G1",   "A1" });
        majorScaleSpelling.add(new String[] { "B0",  "C#1",  "D#1", "E1",   "F#1", "G#1",  "A#1" });
        majorScaleSpelling.add(new String[] { "B#0", "C##1", "D##1","E#1",  "F##1","G##1", "A##1" });

        ArrayList<String[]> naturalMinorSpelling = new ArrayList<>();
        naturalMinorSpelling.add(new String[] { "C-0", "D-0",  "E--0", "F-0",  "G-0", "A--0", "B--0" });
        naturalMinorSpelling.add(new String[] { "C0",  "D0",   "E-0",  "F0",   "G0",  "A-0",  "B-0" });
        naturalMinorSpelling.add(new String[] { "C#0", "D#0",  "E0",   "F#0",  "G#0", "A0",   "B0" });
        naturalMinorSpelling.add(new String[] { "D-0", "E-0",  "F-0",  "G-0",  "A-0", "B--0", "C-1" });
        naturalMinorSpelling.add(new String[] { "D0",  "E0",   "F0",   "G0",   "A0",  "B-0",  "C1" });
        naturalMinorSpelling.add(new String[] { "D#0", "E#0",  "F#0",  "G#0",  "A#0", "B0",   "C#1" });
        naturalMinorSpelling.add(new String[] { "E-0", "F0",   "G-0",  "A-0",  "B-0", "C-1",  "D-1" });
        naturalMinorSpelling.add(new String[] { "E0",  "F#0",  "G0",   "A0",   "B0",  "C1",   "D1" });
        naturalMinorSpelling.add(new String[] { "E#0", "F##0", "G#0",  "A#0",  "B#0", "C#1",  "D#1" });
        naturalMinorSpelling.add(new String[] { "F-0", "G-0",  "A--0", "B--0", "C-1", "D--1", "E--1" });
        naturalMinorSpelling.add(new String[] { "F0",  "G0",   "A-0",  "B-0",  "C1",  "D-1",  "E-1" });
        naturalMinorSpelling.add(new String[] { "F#0", "G#0",  "A0",   "B0",   "C#1", "D1",   "E1" });
        naturalMinorSpelling.add(new String[] { "G-0", "A-0",  "B--0", "C-1",  "D-1", "E--1", "F-1" });
        naturalMinorSpelling.add(new String[] { "G0",  "A0",   "B-0",  "C1",   "D1",  "E-1",  "F1" });
        naturalMinorSpelling.add(new String[] { "G#0", "A#0",  "B0",   "C#1",  "D#1", "E1",   "F#1" });
        naturalMinorSpelling.add(new String[] { "A-0", "B-0",  "C-1",  "D-1",  "E-1", "F-1",  "G-1" });
        naturalMinorSpelling.add(new String[] { "A0",  "B0",   "C1",   "D1",   "E1",  "F1",   "G1" });
        naturalMinorSpelling.add(new String[] { "A#0", "B#0",  "C#1",  "D#1",  "E#1", "F#1",  "G#1" });
        naturalMinorSpelling.add(new String[] { "B-0", "C1",   "D-1",  "E-1",  "F1",  "G-1",  "A-1" });
        naturalMinorSpelling.add(new String[] { "B0",  "C#1",  "D1",   "E1",   "F#1", "G1",   "A1" });
        naturalMinorSpelling.add(new String[] { "B#0", "C##1", "D#1",  "E#1",  "F##1","G#1",  "A#1" });

        ArrayList<String[]> harmonicMinorSpelling = new ArrayList<>();
        harmonicMinorSpelling.add(new String[] { "C-0", "D-0",  "E--0", "F-0",  "G-0", "A--0", "B-0" });
        harmonicMinorSpelling.add(new String[] { "C0",  "D0",   "E-0",  "F0",   "G0",  "A-0",  "B0" });
        harmonicMinorSpelling.add(new String[] { "C#0", "D#0",  "E0",   "F#0",  "G#0", "A0",   "B#0" });
        harmonicMinorSpelling.add(new String[] { "D-0", "E-0",  "F-0",  "G-0",  "A-0", "B--0", "C1" });
        harmonicMinorSpelling.add(new String[] { "D0",  "E0",   "F0",   "G0",   "A0",  "B-0",  "C#1" });
        harmonicMinorSpelling.add(new String[] { "D#0", "E#0",  "F#0",  "G#0",  "A#0", "B0",   "C##1" });
        harmonicMinorSpelling.add(new String[] { "E-0", "F0",   "G-0",  "A-0",  "B-0", "C-1",  "D1" });
        harmonicMinorSpelling.add(new String[] { "E0",  "F#0",  "G0",   "A0",   "B0",  "C1",   "D#1" });
        harmonicMinorSpelling.add(new String[] { "E#0", "F##0", "G#0",  "A#0",  "B#0", "C#1",  "D##1" });
        harmonicMinorSpelling.add(new String[] { "F-0", "G-0",  "A--0", "B--0", "C-1", "D--1", "E-1" });
        harmonicMinorSpelling.add(new String[] { "F0",  "G0",   "A-0",  "B-0",  "C1",  "D-1",  "E1" });
        harmonicMinorSpelling.add(new String[] { "F#0", "G#0",  "A0",   "B0",   "C#1", "D1",   "E#1" });
        harmonicMinorSpelling.add(new String[] { "G-0", "A-0",  "B--0", "C-1",  "D-1", "E--1", "F1" });
        harmonicMinorSpelling.add(new String[] { "G0",  "A0",   "B-0",  "C1",   "D1",  "E-1",  "F#1" });
        harmonicMinorSpelling.add(new String[] { "G#0", "A#0",  "B0",   "C#1",  "D#1", "E1",   "F##1" });
        harmonicMinorSpelling.add(new String[] { "A-0", "B-0",  "C-1",  "D-1",  "E-1", "F-1",  "G1" });
        harmonicMinorSpelling.add(new String[] { "A0",  "B0",   "C1",   "D1",   "E1",  "F1",   "G#1" });
        harmonicMinorSpelling.add(new String[] { "A#0", "B#0",  "C#1",  "D#1",  "E#1", "F#1",  "G##1" });
        harmonicMinorSpelling.add(new String[] { "B-0", "C1",   "D-1",  "E-1",  "F1",  "G-1",  "A1" });
        harmonicMinorSpelling.add(new String[] { "B0",  "C#1",  "D1",   "E1",   "F#1", "G1",   "A#1" });
        harmonicMinorSpelling.add(new String[] { "B#0", "C##1", "D#1",  "E#1",  "F##1","G#1",  "A##1" });

        ArrayList<String[]> melodicMinorAscSpelling = new ArrayList<>();
        melodicMinorAscSpelling.add(new String[] { "C-0", "D-0",  "E--0", "F-0",  "G-0", "A-0",  "B-0" });
        melodicMinorAscSpelling.add(new String[] { "C0",  "D0",   "E-0",  "F0",   "G0",  "A0",   "B0" });
        melodicMinorAscSpelling.add(new String[] { "C#0", "D#0",  "E0",   "F#0",  "G#0", "A#0",  "B#0" });
        melodicMinorAscSpelling.add(new String[] { "D-0", "E-0",  "F-0",  "G-0",  "A-0", "B-0",  "C1" });
        melodicMinorAscSpelling.add(new String[] { "D0",  "E0",   "F0",   "G0",   "A0",  "B0",   "C#1" });
        melodicMinorAscSpelling.add(new String[] { "D#0", "E#0",  "F#0",  "G#0",  "A#0", "B#0",  "C##1" });
        melodicMinorAscSpelling.add(new String[] { "E-0", "F0",   "G-0",  "A-0",  "B-0", "C1",   "D1" });
        melodicMinorAscSpelling.add(new String[] { "E0",  "F#0",  "G0",   "A0",   "B0",  "C#1",  "D#1" });
        melodicMinorAscSpelling.add(new String[] { "E#0", "F##0", "G#0",  "A#0",  "B#0", "C##1", "D##1" });
        melodicMinorAscSpelling.add(new String[] { "F-0", "G-0",  "A--0", "B--0", "C-1", "D-1",  "E-1" });
        melodicMinorAscSpelling.add(new String[] { "F0",  "G0",   "A-0",  "B-0",  "C1",  "D1",   "E1" });
        melodicMinorAscSpelling.add(new String[] { "F#0", "G#0",  "A0",   "B0",   "C#1", "D#1",  "E#1" });
        melodicMinorAscSpelling.add(new String[] { "G-0", "A-0",  "B--0", "C-1",  "D-1", "E-1",  "F1" });
        melodicMinorAscSpelling.add(new String[] { "G0",  "A0",   "B-0",  "C1",   "D1",  "E1",   "F#1" });
        melodicMinorAscSpelling.add(new String[] { "G#0", "A#0",  "B0",   "C#1",  "D#1", "E#1",  "F##1" });
        melodicMinorAscSpelling.add(new String[] { "A-0", "B-0",  "C-1",  "D-1",  "E-1", "F1",   "G1" });
        melodicMinorAscSpelling.add(new String[] { "A0",  "B0",   "C1",   "D1",   "E1",  "F#1",  "G#1" });
        melodicMinorAscSpelling.add(new String[] { "A#0", "B#0",  "C#1",  "D#1",  "E#1", "F##1", "G##1" });
        melodicMinorAscSpelling.add(new String[] { "B-0", "C1",   "D-1",  "E-1",  "F1",  "G1",   "A1" });
        melodicMinorAscSpelling.add(new String[] { "B0",  "C#1",  "D1",   "E1",   "F#1", "G#1",  "A#1" });
        melodicMinorAscSpelling.add(new String[] { "B#0", "C##1", "D#1",  "E#1",  "F##1","G##1", "A##1" });

        // These rows list the same seven degrees highest first, which is why the builders read
        // table 4 without reversing it when descending.
        ArrayList<String[]> melodicMinorDescSpelling = new ArrayList<>();
        melodicMinorDescSpelling.add(new String[] { "B--0", "A--0", "G-0",  "F-0",  "E--0", "D-0",  "C-0" });
        melodicMinorDescSpelling.add(new String[] { "B-0",  "A-0",  "G0",   "F0",   "E-0",  "D0",   "C0" });
        melodicMinorDescSpelling.add(new String[] { "B0",   "A0",   "G#0",  "F#0",  "E0",   "D#0",  "C#0" });
        melodicMinorDescSpelling.add(new String[] { "C-1",  "B--0", "A-0",  "G-0",  "F-0",  "E-0",  "D-0" });
        melodicMinorDescSpelling.add(new String[] { "C1",   "B-0",  "A0",   "G0",   "F0",   "E0",   "D0" });
        melodicMinorDescSpelling.add(new String[] { "C#1",  "B0",   "A#0",  "G#0",  "F#0",  "E#0",  "D#0" });
        melodicMinorDescSpelling.add(new String[] { "D-1",  "C-1",  "B-0",  "A-0",  "G-0",  "F0",   "E-0" });
        melodicMinorDescSpelling.add(new String[] { "D1",   "C1",   "B0",   "A0",   "G0",   "F#0",  "E0" });
        melodicMinorDescSpelling.add(new String[] { "D#1",  "C#1",  "B#0",  "A#0",  "G#0",  "F##0", "E#0" });
        melodicMinorDescSpelling.add(new String[] { "E--1", "D--1", "C-1",  "B--0", "A--0", "G-0",  "F-0" });
        melodicMinorDescSpelling.add(new String[] { "E-1",  "D-1",  "C1",   "B-0",  "A-0",  "G0",   "F0" });
        melodicMinorDescSpelling.add(new String[] { "E1",   "D1",   "C#1",  "B0",   "A0",   "G#0",  "F#0" });
        melodicMinorDescSpelling.add(new String[] { "F-1",  "E--1", "D-1",  "C-1",  "B--0", "A-0",  "G-0" });
        melodicMinorDescSpelling.add(new String[] { "F1",   "E-1",  "D1",   "C1",   "B-0",  "A0",   "G0" });
        melodicMinorDescSpelling.add(new String[] { "F#1",  "E1",   "D#1",  "C#1",  "B0",   "A#0",  "G#0" });
        melodicMinorDescSpelling.add(new String[] { "G-1",  "F-1",  "E-1",  "D-1",  "C-1",  "B-0",  "A-0" });
        melodicMinorDescSpelling.add(new String[] { "G1",   "F1",   "E1",   "D1",   "C1",   "B0",   "A0" });
        melodicMinorDescSpelling.add(new String[] { "G#1",  "F#1",  "E#1",  "D#1",  "C#1",  "B#0",  "A#0" });
        melodicMinorDescSpelling.add(new String[] { "A-1",  "G-1",  "F1",   "E-1",  "D-1",  "C1",   "B-0" });
        melodicMinorDescSpelling.add(new String[] { "A1",   "G1",   "F#1",  "E1",   "D1",   "C#1",  "B0" });
        melodicMinorDescSpelling.add(new String[] { "A#1",  "G#1",  "F##1", "E#1",  "D#1",  "C##1", "B#0" });

        // Fills all 5 × 9 × 21 × 7 cells. transposeNoteName adds the octave index j to the
        // relative digit, so row 4 of the major list at j = 4 becomes D4 E4 F#4 G4 A4 B4 C#5.
        for(int i= 0; i < 21; i++) {
            for (int j = 0; j < 9; j++) {
                for(int k = 0; k < 7; k++) {
                    scaleTable[0][j][i][k] = new Note(transposeNoteName(majorScaleSpelling.get(i)[k], j));

                    scaleTable[1][j][i][k] = new Note(transposeNoteName(naturalMinorSpelling.get(i)[k], j));

                    scaleTable[2][j][i][k] = new Note(transposeNoteName(harmonicMinorSpelling.get(i)[k], j));

                    scaleTable[3][j][i][k] = new Note(transposeNoteName(melodicMinorAscSpelling.get(i)[k], j));

                    scaleTable[4][j][i][k] = new Note(transposeNoteName(melodicMinorDescSpelling.get(i)[k], j));
                }
            }
        }

        // Stores the JSON form so that savePreferences can persist it and later loads can parse
        // the table instead of rebuilding it.
        lookupData = new Gson().toJson(scaleTable);
    }

    /**
     * Splits where digits meet the letter-and-accidental part, then adds amount to the number. For
     * example, "C##1" with amount 4 splits into "C##" and "1" and returns "C##5", and "B--0" with
     * 3 gives "B--3". The accidental marks stay on the letter because the split only happens where
     * a digit follows them.
     */
    private static String transposeNoteName(String original, int amount) {
        // Split the note name into letter and number
        String[] splitArray = original.split("[^-#A-Z0-9]+|(?<=[-#A-Z])(?=[0-9])|(?<=[0-9])(?=[-#A-Z])");

        // Return the letter and the new number
        return splitArray[0] + (Integer.parseInt(splitArray[1]) + amount);
    }

    /**
     * Static helper shared by the four pickers. Values 0..names.length-1 show the names and the
     * wheel wraps; the stored index is selected last, once the range and labels are in place.
     */
    private static void setupPicker(NumberPicker picker, final String[] names, int index) {
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setWrapSelectorWheel(true);

        picker.setValue(index);
    }

    /**
     * Clamps, stores, then sets the label to "C = " plus the option at that index. For example, a
     * stored 15 becomes 11.
     */
    private void setTranspose(int index) {
        // Make sure it is a sensible number
        index = ThemeUtils.clamp(index, 0, 11);

        transposeIndex = index;

        // With no context or no label yet, as during onCreate, only the field changes.
        if (getContext() == null) {
            return;
        }

        if (transposeLabel == null) {
            return;
        }

        final String[] options = getResources().getStringArray(R.array.tuner_transpose_options);

        transposeLabel.setText(String.format(ThemeUtils.getLocale(getContext()), "C = %s", options[transposeIndex]));

        // Refresh only once the lookup has loaded
        if (!ready) {
            return;
        }

        scheduleRefresh();
    }

    /**
     * Builds or parses the table off the main thread, then reports back through LoadCallback on
     * the main thread.
     */
    private static class LookupLoadTask extends AsyncTask<Void, Void, Void> {
        LoadCallback callback;

        LookupLoadTask(LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty lookupData, the default when preferences hold no table, means the table is
            // built from the spelling lists; otherwise the stored JSON is parsed.
            if (lookupData.isEmpty()) {
                initLookup();
            } else {
                loadLookupFromString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, so the callback can touch views and
            // handlers.
            callback.onLoaded();
        }
    }

    /**
     * Single-method callback that the load task invokes once scaleTable is ready.
     */
    private interface LoadCallback {
        void onLoaded();
    }
}

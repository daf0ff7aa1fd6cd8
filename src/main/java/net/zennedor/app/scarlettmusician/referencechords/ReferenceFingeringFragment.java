/*
 * Shows reference fingerings for one instrument, chosen by an id in the fragment arguments. The
 * user picks a note, an octave and whether to view a single note or a half- or whole-tone trill,
 * and the matching Fingering rows from the reference database fill a list whose rows each draw the
 * fingering on a key view. Instrument limits come from the key view class's static getInfo, and
 * the chosen note, octave and type are saved per instrument in shared preferences. Picker and
 * radio changes funnel into refreshFingerings through a Handler, which stops sounding notes,
 * reloads the list and redraws the staff. A note player sounds the choice shifted by the transpose
 * index, and during trills the flash callback alternates the highlighted staff note and the
 * sounding pitch.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.DialogBuilder;
import app.ui.dialog.NumberPickerBuilder;
import app.alnorex.Note;

import com.bumptech.glide.Glide;

import java.util.List;

import net.zennedor.android.keyview.ClarinetView;
import net.zennedor.android.keyview.Flasher;
import net.zennedor.android.keyview.FluteView;
import net.zennedor.android.keyview.Info;
import net.zennedor.android.keyview.InstrumentView;
import net.zennedor.android.keyview.OboeView;
import net.zennedor.android.staffview.StaffView;
import net.zennedor.android.widget.EasyRecyclerView;
import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.NumberScroller;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.piano.NotePlayer;
import net.zennedor.app.scarlettmusician.piano.NoteNameFormatter;
import net.zennedor.app.scarlettmusician.metronome.MetronomeFragment;
import net.zennedor.app.scarlettmusician.referencedatabase.DatabaseManager;
import net.zennedor.app.scarlettmusician.referencedatabase.Fingering;
import net.zennedor.app.scarlettmusician.settings.ScarlettNumberPicker;

public class ReferenceFingeringFragment extends Fragment implements PlaybackControl {
    /**
     * Key view class for the current instrument, looked up from instrumentClasses by instrumentId;
     * createInstrumentView instantiates it by reflection and loadInstrumentInfo calls its static
     * getInfo.
     */
    private Class<InstrumentView> instrumentClass;
    private int instrumentId;
    /**
     * Comes from the instrument info: 0 lays the list out vertically with key views stretched
     * across the width, any other value lays it out horizontally with key views stretched down the
     * height.
     */
    private int orientation;
    /**
     * Octave bounds derived from minNote and maxNote as floor(note / 12) - 1; the octave picker's
     * values are offsets from minOctave.
     */
    private int minOctave, maxOctave;
    /**
     * Note-number range from the instrument info; note is clamped into it and the note picker
     * spans it.
     */
    private int minNote, maxNote;
    private int clefType;
    /**
     * Currently chosen note number and its octave, kept in step by onNoteChanged and changeOctave
     * and saved per instrument.
     */
    private int octave, note;
    // 0: whole-tone trill, 1: half-tone trill, 2: single note
    private int fingeringType;
    /**
     * Pitches last loaded by reloadFingerings: the chosen note and, for trills, the note one or
     * two above it. They keep their values after a reload so the player can still switch those
     * exact pitches off.
     */
    private int noteSelection = 0;
    private int trillSelection = 0;

    /**
     * Index into the transpose options, clamped to 0..11; it is subtracted from every note number
     * sent to the player.
     */
    private int transposeIndex = 0;

    private DatabaseManager referenceDatabase;

    private NotePlayer player;
    /**
     * Starts true so the first toggleMute unmutes; setting it false and then calling toggleMute
     * forces the muted state and runs its note-off path.
     */
    private boolean muted = true;

    private Handler handler;
    /**
     * One shared Runnable so removeCallbacks can cancel a refresh already posted before a new one
     * is queued.
     */
    private Runnable refreshTask = () -> refreshFingerings();

    private EasyRecyclerView fingeringList;
    private StaffView staffView;
    private AppCompatTextView transposeLabel;
    private AppCompatTextView emptyText;
    private AppCompatImageView muteButton;
    private NumberScroller notePicker;
    private ScarlettNumberPicker octavePicker;

    /**
     * Kept in a field so the same listener object is added in onPageShown and removed in
     * onPageHidden.
     */
    private Flasher.OnFlashListener flashListener;

    /**
     * An id with no entry yields a null class, which makes the reflective getInfo call in
     * loadInstrumentInfo fail and leaves the limits at their previous values.
     */
    private static SparseArray<Class> instrumentClasses = new SparseArray<>();

    // Instrument ids mapped to the key view that draws their fingerings
    static {
        instrumentClasses.put(73, FluteView.class);
        instrumentClasses.put(68, OboeView.class);
        instrumentClasses.put(71, ClarinetView.class);
        instrumentClasses.put(70, FluteView.class);
    }

    /**
     * Radio changes set fingeringType and queue an immediate refresh, dropping any pending delayed
     * refresh from the note picker first so only one runs. The listener is attached before the
     * restored type is checked, so that check can itself post a refresh.
     */
    private void setupTypeRadios(View rootView) {
        RadioGroup group = rootView.findViewById(R.id.picker_type);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch(checkedId) {
                case R.id.radio_trill_whole:
                    fingeringType = 0;
                    break;
                case R.id.radio_trill_half:
                    fingeringType = 1;
                    break;
                case R.id.radio_note:
                    fingeringType = 2;
                    break;
            }

            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        });

        switch(fingeringType) {
            case 0:
                group.check(R.id.radio_trill_whole);
                break;
            case 1:
                group.check(R.id.radio_trill_half);
                break;
            case 2:
                group.check(R.id.radio_note);
                break;
        }
    }

    /**
     * Wires the button to the transpose dialog, loads its icon through Glide and applies the
     * current transposeIndex once. That needs transposeLabel assigned just above and the staff,
     * list, empty text and mute button set up earlier in onCreateView.
     */
    private void setupTransposeButton(View rootView) {
        ImageView transposeButton = rootView.findViewById(R.id.transpose_button);
        transposeButton.setOnClickListener((View v) -> {
            showTransposeDialog();
        });
        Glide
                .with(this)
                .load(R.drawable.ic_transpose)
                .into(transposeButton);
        transposeLabel = rootView.findViewById(R.id.transpose_label);

        onTransposeChanged(transposeIndex);
    }

    /**
     * Offers the transpose option labels as a non-editable picker whose values 0..length-1 are the
     * indexes, starting at transposeIndex; the chosen index goes to onTransposeChanged.
     */
    private void showTransposeDialog() {
        String[] transposeItems = getResources().getStringArray(R.array.tuner_transpose_options);


        DialogBuilder builder = new NumberPickerBuilder(getContext())
                .setEditable(false)
                .setAdjustResize(false)
                .setMinValue(0)
                .setMaxValue(transposeItems.length - 1)
                .setDefaultValue(transposeIndex)
                .setTitleResId(R.string.tuner_transpose)
                .setDisplayedValues(transposeItems)
                .setSelectionListener(this::onTransposeChanged)
                .setOkText(R.string.ok)
                .setCancelText(R.string.cancel);

        ThemeUtils.applyThemeStyle(builder, getContext());

        builder.show();
    }

    /**
     * Mutes first, while transposeIndex still holds the old value, so the note-off calls in
     * toggleMute stop the pitches that are actually sounding; then it refreshes and updates the
     * label. Example: index 14 clamps to 11 and the label shows the twelfth option.
     */
    private void onTransposeChanged(int index) {
        muted = false;
        toggleMute();
        refreshFingerings();

        transposeIndex = ThemeUtils.clamp(index, 0, 11);


        String[] transposeItems = getResources().getStringArray(R.array.tuner_transpose_options);

        String transposeText = String.format(ThemeUtils.getLocale(getContext()), getString(R.string.transpose_format), transposeItems[transposeIndex]);
        transposeLabel.setText(transposeText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the choices and runs the hide path, so the flash listener is removed and sound stops
     * whenever the fragment pauses; onResume registers the listener again.
     */
    @Override
    public void onPause() {
        savePreferences();
        onPageHidden();

        super.onPause();
    }

    @Override
    public void onResume() {
        onPageShown();
        super.onResume();
    }

    /**
     * Removing the listener ends trill alternation, and the forced mute switches off both selected
     * pitches.
     */
    @Override
    public void onPageHidden() {
        Flasher.getInstance().removeOnFlashListener(flashListener);

        muted = false;
        toggleMute();
    }

    @Override
    public void onPageShown() {
        Flasher.getInstance().addOnFlashListener(flashListener);
    }

    /**
     * Flash callback that alternates a trill. It needs an attached activity and at least two staff
     * notes, then on the UI thread swaps which of the two notes gets root index 0 and which gets
     * -1, and, unless muted, switches the sounding pitch to match. Single-note mode leaves staff
     * and sound unchanged. Example: note 60 in half-tone mode with transposeIndex 0 sounds 60 when
     * rev is false and 61 when rev is true.
     */
    private void alternateTrill(boolean rev) {
        if(getActivity() == null)
            return;

        if(staffView == null)
            return;

        if(staffView.getNoteCount() < 2)
            return;

        getActivity().runOnUiThread(() -> {
            if(fingeringType != 2)
                if(!rev) {
                    staffView.changeRootIndex(0, 0);
                    staffView.changeRootIndex(1, -1);

                    if(!muted) {
                        player.noteOff(trillSelection - transposeIndex);
                        player.noteOn(noteSelection - transposeIndex);
                    }
                } else {
                    staffView.changeRootIndex(0, -1);
                    staffView.changeRootIndex(1, 0);

                    if(!muted) {
                        player.noteOff(noteSelection - transposeIndex);
                        player.noteOn(trillSelection - transposeIndex);
                    }
                }
        });
    }

    /**
     * Builds a key view of instrumentClass through its Context constructor, giving it the id
     * R.id.instrument that the list item constraints refer to and the theme's key on, off and half
     * colours. Returns null when there is no context or reflection fails.
     */
    private InstrumentView createInstrumentView() {
        if(getContext() == null)
            return null;

        int keyOnColour = ThemeUtils.getThemeAttributeValue(R.attr.colourKeyOn, getContext());
        int keyOffColour = ThemeUtils.getThemeAttributeValue(R.attr.colourKeyOff, getContext());
        int keyHalfColour = ThemeUtils.getThemeAttributeValue(R.attr.colourKeyHalf, getContext());

        try {
            InstrumentView instrumentView = instrumentClass.getConstructor(Context.class).newInstance(getContext());
            instrumentView.setId(R.id.instrument);
            instrumentView.setColour(keyOnColour, keyOffColour, keyHalfColour);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instrumentView.setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin_half));
            }

            // The key view stretches across the list and wraps along the list's scroll axis.
            if(orientation == 0) {
                instrumentView.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT));
            } else {
                instrumentView.setLayoutParams(new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.MATCH_CONSTRAINT));
            }

            return instrumentView;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Lays the list out along the instrument orientation and registers view type 0, whose rows are
     * built by createView and filled by bindView; reloadFingerings adds every row under this type.
     */
    private void setupFingeringList(View rootView) {
        if(getContext() == null)
            return;


        fingeringList = rootView.findViewById(R.id.list);

        int listOrientation, itemDirection;

        if(orientation == 0) {
            listOrientation = RecyclerView.VERTICAL;
            itemDirection = 6;

            fingeringList.setVerticalFadingEdgeEnabled(true);
        } else {
            listOrientation = RecyclerView.HORIZONTAL;
            itemDirection = 0;

            fingeringList.setHorizontalFadingEdgeEnabled(true);
        }

        fingeringList.configureLayout(1, listOrientation, false, false);
        fingeringList.setItemAddDirection(itemDirection);
        fingeringList.setItemRemoveDirection(itemDirection);
        fingeringList.setItemAddInterpolator(new DecelerateInterpolator(2f));
        fingeringList.setItemRemoveInterpolator(new AccelerateInterpolator(2f));
        fingeringList.addViewType(0, new EasyRecyclerView.ViewTypeHandler() {
            @Override
            @SuppressLint("InflateParams")
            public View createView() {
                // Inflates the item layout without a parent, hence the lint suppression, so its
                // layout params are set by hand below.
                if(getContext() == null)
                    return null;

                ConstraintLayout itemView = (ConstraintLayout) LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.layout_reference_fingering_item, null);

                // The layout's placeholder is replaced by a key view for the current instrument
                itemView.removeView(itemView.findViewById(R.id.instrument));

                // Constraints are cloned before the new key view is added and applied after, so
                // the connections below, keyed by R.id.instrument, attach to the view from
                // createInstrumentView.
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(itemView);

                if(orientation == 0) {
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                    ));

                    constraints.constrainHeight(R.id.instrument, ConstraintSet.WRAP_CONTENT);
                } else {
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.WRAP_CONTENT,
                            RecyclerView.LayoutParams.MATCH_PARENT
                    ));

                    constraints.constrainWidth(R.id.instrument, ConstraintSet.WRAP_CONTENT);
                }

                itemView.addView(createInstrumentView());
                itemView.findViewById(R.id.description).setSelected(true);

                int margin_half = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin_half);
                // The key view sits inside the card with half-margin insets on the left, right and
                // bottom, and is chained to the separator above it.
                constraints.connect(R.id.instrument, ConstraintSet.LEFT, R.id.card, ConstraintSet.LEFT, margin_half);
                constraints.connect(R.id.instrument, ConstraintSet.RIGHT, R.id.card, ConstraintSet.RIGHT, margin_half);
                constraints.connect(R.id.instrument, ConstraintSet.BOTTOM, R.id.card, ConstraintSet.BOTTOM, margin_half);
                constraints.connect(R.id.instrument, ConstraintSet.TOP, R.id.separator, ConstraintSet.BOTTOM);
                constraints.connect(R.id.separator, ConstraintSet.BOTTOM, R.id.instrument, ConstraintSet.TOP);
                constraints.applyTo(itemView);

                return itemView;
            }

            @Override
            public void bindView(View itemView, SparseArray<View> views, Object itemData) {
                // Skips data that is not a Fingering or belongs to another instrument, leaving the
                // row as it was. Fingerings with basic 1 get the special card colour.
                if(!(itemData instanceof Fingering))
                    return;

                Fingering itemFingering = (Fingering) itemData;

                if(itemFingering.getInstrumentId() != instrumentId)
                    return;

                if(getContext() == null)
                    return;

                int cardColour = itemFingering.getBasic() == 1 ? ThemeUtils.getThemeAttributeValue(R.attr.colourCardSpecial, getContext()) : ThemeUtils.getThemeAttributeValue(R.attr.colourCard, getContext());
                ((CardView) views.get(R.id.card)).setCardBackgroundColor(cardColour);

                ((InstrumentView) views.get(R.id.instrument)).setFingering(itemFingering.getFingering());
                ((AppCompatTextView) views.get(R.id.title)).setText(getFingeringTitle(itemFingering));

                // Rows with an empty description hide the text view so it takes no space.
                if(getFingeringDescription(itemFingering, getContext()).isEmpty())
                    views.get(R.id.description).setVisibility(View.GONE);
                else {
                    views.get(R.id.description).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) views.get(R.id.description)).setText(getFingeringDescription(itemFingering, getContext()));
                }
            }
        });
    }

    /**
     * Keys carry an underscore and the instrument id, so each instrument keeps its own octave,
     * note and type; with id 73 the note key ends in _73.
     */
    private void savePreferences() {
        if (getActivity() == null)
            return;

        String extraIdentifier = "_" + instrumentId;

        PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext())
                .edit()

                .putInt("pref_key_reference_fingerings_octave" + extraIdentifier, octave)
                .putInt("pref_key_reference_fingerings_note" + extraIdentifier, note)
                .putInt("pref_key_reference_fingerings_fingering_type" + extraIdentifier, fingeringType)

                .apply();
    }

    /**
     * Falls back to the values loadInstrumentInfo set and to single-note type 2, then clamps
     * octave and note into the instrument's range, so a value stored earlier cannot fall outside
     * the current limits.
     */
    private void loadPreferences() {
        if(getActivity() == null)
            return;

        String extraIdentifier = "_" + instrumentId;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        octave = preferences.getInt("pref_key_reference_fingerings_octave" + extraIdentifier, octave);
        note = preferences.getInt("pref_key_reference_fingerings_note" + extraIdentifier, note);
        fingeringType = preferences.getInt("pref_key_reference_fingerings_fingering_type" + extraIdentifier, 2);

        octave = ThemeUtils.clamp(octave, minOctave, maxOctave);
        note = ThemeUtils.clamp(note, minNote, maxNote);
    }

    /**
     * Order matters: instrument info supplies the id and ranges that the preference keys and
     * clamping use, and saving straight after loading stores the clamped values back. The handler
     * is bound to the thread calling onCreate, and all of these objects must exist before
     * onCreateView runs the setup methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadInstrumentInfo();

        referenceDatabase = DatabaseManager.getInstance();
        referenceDatabase.init(getContext());

        player = NotePlayer.getInstance();

        handler = new Handler();

        flashListener = this::alternateTrill;

        loadPreferences();
        savePreferences();

        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the instrument id from the arguments, looks up its key view class and invokes its
     * static getInfo with a null receiver. Any failure is logged and leaves the ranges, clef and
     * orientation as they were, with default note 0. Octaves use floor(n / 12) - 1, so note 60 is
     * octave 4 and note 59 is octave 3.
     */
    private void loadInstrumentInfo() {
        if(getArguments() == null)
            return;

        instrumentId = getArguments().getInt("ref_fingering_extra_instrument_id");
        instrumentClass = instrumentClasses.get(instrumentId);

        int defaultNote = 0;

        try {
            Info info = (Info) instrumentClass.getMethod("getInfo").invoke(null);

            if(info == null)
                throw new IllegalStateException();

            minNote = info.getMinNote();
            maxNote = info.getMaxNote();
            defaultNote = info.getDefaultNote();
            clefType = info.getClefType();
            orientation = info.getOrientation();
        } catch(Exception e) {
            Log.e("Fingering", e.toString());
        }

        minOctave = (int) Math.floor((float) minNote / 12) - 1;
        maxOctave = (int) Math.floor((float) maxNote / 12) - 1;
        note = defaultNote;
        octave = (int) Math.floor((float) defaultNote / 12) - 1;
    }

    private void setEmptyTextVisible(boolean visible) {
        if(visible)
            emptyText.setVisibility(View.VISIBLE);
        else
            emptyText.setVisibility(View.GONE);
    }

    private void setupEmptyText(View rootView) {
        emptyText = rootView.findViewById(R.id.empty_text);
    }

    private static String getFingeringTitle(Fingering fingering) {
        return NoteNameFormatter.getInstance().formatNoteName(fingering.getNoteNumber()).toString();
    }

    /**
     * Adds a space on both sides of each label, changing the array in place.
     */
    private void padValues(String[] values) {
        for(int i = 0; i < values.length; i++)
            values[i] = " " + values[i] + " ";
    }

    /**
     * Picker values run 0..maxNote - minNote with the highest note at 0, so value v means note
     * maxNote - v; with range 60..96, value 0 is 96 and value 36 is 60. Wrapping is off so
     * scrolling stops at either end.
     */
    private void setupNotePicker(View rootView) {
        notePicker = rootView.findViewById(R.id.picker_note);
        notePicker.setWrapSelectorWheel(false);

        int minValue = 0;
        int maxValue = maxNote - minNote;

        notePicker.setMinValue(minValue);
        notePicker.setMaxValue(maxValue);

        // Highest note first
        String[] displayedNotesList = new String[maxValue - minValue + 1];
        for(int i = 0; i < displayedNotesList.length; i++) {
            displayedNotesList[i] = NoteNameFormatter.getInstance().formatNoteName(maxNote - i).toString();
        }
        padValues(displayedNotesList);

        notePicker.setDisplayedValues(displayedNotesList);
        notePicker.setOnValueChangedListener((NumberPicker picker, int oldVal, int newVal) -> {
            onNoteChanged(newVal, maxNote);
        });

        notePicker.setValue(maxNote - note);
    }

    /**
     * Converts the picker value back to a note, then debounces: a pending refresh is cancelled and
     * a new one runs 200 ms later, so fast scrolling loads fingerings only once it settles. The
     * octave and its picker follow the new note, which needs setupOctavePicker to have run.
     */
    private void onNoteChanged(int pickerValue, int maxNote) {
        note = maxNote - pickerValue;

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 200);

        octave = (int) Math.floor((float) note / 12) - 1;
        octavePicker.setValue(octave - minOctave);
    }

    /**
     * Redraws the staff with the chosen note, plus note + 1 for a half-tone trill or note + 2 for
     * a whole-tone trill; alternateTrill relies on this second note.
     */
    private void updateStaff() {
        staffView.clearNotes();

        staffView.addNote(new Note(note));

        if(fingeringType == 1)
            staffView.addNote(new Note(note + 1));
        else if(fingeringType == 0)
            staffView.addNote(new Note(note + 2));
    }

    /**
     * Themes the staff, sets the instrument's clef and shows the starting note; updateStaff
     * replaces it on each refresh.
     */
    private void setupStaffView(View rootView) {
        staffView = rootView.findViewById(R.id.staff);

        staffView.setAccidentalColour(ThemeUtils.getThemeAttributeValue(R.attr.colourText, rootView.getContext()));
        staffView.setNoteColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteHead, rootView.getContext()));
        staffView.setRootColour(ThemeUtils.getThemeAttributeValue(R.attr.colourNoteRoot, rootView.getContext()));
        staffView.setLineColour(ThemeUtils.getThemeAttributeValue(R.attr.colourSeparator, rootView.getContext()));
        staffView.setLineWidth(getResources().getDimensionPixelSize(R.dimen.ui_separator_width));

        staffView.setClef(clefType);

        staffView.addNote(new Note(note));
    }

    /**
     * Values are offsets from minOctave, shown as O plus the real octave, so value 2 with
     * minOctave 3 shows O5. The initial value is set before the change listener is attached, and
     * that listener's changeOctave uses notePicker, which setupNotePicker creates later in
     * onCreateView.
     */
    private void setupOctavePicker(View rootView) {
        octavePicker = rootView.findViewById(R.id.picker_octave);

        int minValue = 0;
        int maxValue = maxOctave - minOctave;

        octavePicker.setMinValue(minValue);
        octavePicker.setMaxValue(maxValue);
        octavePicker.setOnDisplayTextListener((value) -> {
            return "O" + (value + minOctave);
        });

        octavePicker.setValue(octave - minOctave);

        octavePicker.setOnValueChangedListener((value) -> {
            octave = value + minOctave;

            changeOctave();
        });
        octavePicker.setDialogEnabled(false);
    }

    /**
     * Keeps the pitch class and moves it into the new octave, then clamps: note 61 moved to octave
     * 5 gives 6 * 12 + 1 = 73, and with maxNote 96, octave 7 would give 97 and clamp to 96. The
     * note picker follows and the refresh runs at once.
     */
    private void changeOctave() {
        int noteIndex = note % 12;
        note = (octave + 1) * 12 + noteIndex;
        note = ThemeUtils.clamp(note, minNote, maxNote);

        notePicker.setValue(maxNote - note);

        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * The button starts in the muted look, matching muted being true at first.
     */
    private void setupMuteButton(View rootView) {
        muteButton = rootView.findViewById(R.id.mute_button);
        muteButton.setOnClickListener((View view) -> {
            toggleMute();
        });
        MetronomeFragment.animateToMuted(muteButton);
    }

    /**
     * Muting switches off both selected pitches and releases the player. Unmuting stops
     * everything, selects the instrument id as the player's program with velocity 76, and sounds
     * the note directly only in single-note mode, since trill notes are played by alternateTrill.
     * Pitches are note minus transposeIndex, so note 60 with index 2 sounds 58.
     */
    private void toggleMute() {
        muted = !muted;

        if(muted) {
            MetronomeFragment.animateToMuted(muteButton);

            player.noteOff(noteSelection - transposeIndex);
            player.noteOff(trillSelection - transposeIndex);

            player.releaseAll();
        } else {
            MetronomeFragment.animateToUnmuted(muteButton);

            player.stopAll();
            player.programChange(instrumentId);
            player.setVelocity(76);

            if(fingeringType == 2)
                player.noteOn(noteSelection - transposeIndex);
        }
    }

    /**
     * Builds comma-separated text: a label for basic 1, 0 or -1, then one entry from
     * ref_fingering_descriptions for each flag equal to 1, in the fixed order sharp, flat,
     * colourful, better pp, better ff, clearer, harmonic, then the slurs.
     */
    private static String getFingeringDescription(Fingering fingering, Context context) {
        Resources resources = context.getResources();
        String[] properties = resources.getStringArray(R.array.ref_fingering_descriptions);

        StringBuilder descriptionText = new StringBuilder();

        if(fingering.getBasic() == 1)
            descriptionText.append(resources.getString(R.string.ref_fingering_basic));
        else if(fingering.getBasic() == 0)
            descriptionText.append(resources.getString(R.string.ref_fingering_alternative));
        else if(fingering.getBasic() == -1)
            descriptionText.append(resources.getString(R.string.ref_fingering_difficult));

        if(fingering.getSharp() == 1)
            descriptionText.append(", ").append(properties[0]);
        if(fingering.getFlat() == 1)
            descriptionText.append(", ").append(properties[1]);
        if(fingering.getColourful() == 1)
            descriptionText.append(", ").append(properties[2]);

        if(fingering.getBetterPp() == 1)
            descriptionText.append(", ").append(properties[3]);
        if(fingering.getBetterFf() == 1)
            descriptionText.append(", ").append(properties[4]);
        if(fingering.getClearer() == 1)
            descriptionText.append(", ").append(properties[5]);

        if(fingering.getHarmonic() == 1)
            descriptionText.append(", ").append(properties[6]);

        // Example: slurs "62,legato" add "Fast play with" plus the name of note 62, then "legato";
        // empty pieces are skipped.
        String[] slurs = fingering.getSlurs().split(",");

        // Numeric entries are note numbers, anything else is shown as written
        for(String slur : slurs) {
            if(ThemeUtils.isSingleInt(slur, 10)) {
                descriptionText
                        .append(", ")
                        .append("Fast play with ")
                        .append(NoteNameFormatter.getInstance().formatNoteName(Integer.parseInt(slur)));
            } else if(!slur.isEmpty()) {
                descriptionText
                        .append(", ")
                        .append(slur);
            }
        }

        return descriptionText.toString();
    }

    /**
     * Setup order matters: setupTransposeButton already refreshes, so the list, staff, empty text
     * and mute button must exist before it, and the octave picker must exist before the note
     * picker's listener can fire.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reference_fingering, container, false);
        MainActivity.configureBackground(view.findViewById(R.id.root));

        setupFingeringList(view);
        setupStaffView(view);
        setupEmptyText(view);
        setupMuteButton(view);
        setupTransposeButton(view);
        setupOctavePicker(view);
        setupNotePicker(view);
        setupTypeRadios(view);

        // This refresh fills the list and staff with the restored note and type.
        refreshFingerings();

        return view;
    }

    /**
     * Switches off the previously selected pitches before reloadFingerings overwrites
     * noteSelection and trillSelection, then reloads the list, redraws the staff and, if unmuted
     * in single-note mode, sounds the new note.
     */
    private void refreshFingerings() {
        player.noteOff(noteSelection - transposeIndex);
        player.noteOff(trillSelection - transposeIndex);

        reloadFingerings();
        updateStaff();

        if(fingeringType == 2)
            if(!muted)
                player.noteOn(noteSelection - transposeIndex);
    }

    /**
     * Trill modes query by the trill target note as a decimal string, so note 60 in whole-tone
     * mode asks for type "62". An unknown type returns early and leaves the list, the empty text
     * and trillSelection unchanged.
     */
    private void reloadFingerings() {
        noteSelection = note;

        List<Fingering> fingerings;

        if(fingeringType == 2) {
            fingerings = referenceDatabase.getFingeringDao().findByInstrumentAndNote(instrumentId, note);
        } else if(fingeringType == 1) {
            trillSelection = note + 1;
            fingerings = referenceDatabase.getFingeringDao().findByInstrumentNoteAndType(instrumentId, note, Integer.toString(trillSelection));
        } else if(fingeringType == 0) {
            trillSelection = note + 2;
            fingerings = referenceDatabase.getFingeringDao().findByInstrumentNoteAndType(instrumentId, note, Integer.toString(trillSelection));
        } else {
            return;
        }

        if(fingerings.size() > 0)
            setEmptyTextVisible(false);
        else
            setEmptyTextVisible(true);

        // Reuse the rows already shown, then append the remaining ones
        while(fingerings.size() < fingeringList.getItemCount())
            fingeringList.removeItem(fingeringList.getItemCount() - 1);

        // Example: with 3 rows shown and 5 found, rows 0-2 are overwritten and rows 3 and 4 are
        // added; with 5 shown and 2 found, three rows are removed and rows 0-1 are overwritten.
        int i = 0;
        for(; i < fingeringList.getItemCount(); i++)
            fingeringList.setItem(fingerings.get(i), i, 0);

        for(; i < fingerings.size(); i++)
            fingeringList.addItem(fingerings.get(i), 0);

        // Returns to the first fingering after each reload.
        fingeringList.smoothScrollToPosition(0);
    }
}

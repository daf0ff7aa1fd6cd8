/*
 * Shows a scrolling staff: the inflated layout supplies a clef image, five staff line views and a
 * horizontal EasyRecyclerView whose items each pair a StaffNote list with a root index, drawn by a
 * StaffNoteView. Groups enter through showNotesWithScroll and replaceNotes, which transpose them
 * for the clef, drop groups with no note in range, wrap them as StaffNote and mark which
 * accidentals to draw against lastAccidentals. A ReentrantLock guards the list and accidental
 * state in those methods and in createView and bindView. Colours and line width are stored here
 * and copied into each note view as it is created.
 */
package net.zennedor.android.staffview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.alnorex.Note;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.zennedor.android.widget.EasyRecyclerView;

/**
 * Scrolling musical staff that shows groups of notes next to a clef.
 */
public class StaffView extends ConstraintLayout {
    private AppCompatImageView clefView;
    private EasyRecyclerView notesList;
    /**
     * The five views line_1 to line_5 that form the staff lines; recoloured and resized by the
     * setters.
     */
    private ArrayList<View> staffLines;
    /**
     * Clef code read by setClef and transposeNotes; initViews sets 0.
     */
    private int clef = -1;
    /**
     * Letter-step shift handed to the note shifting functions as degree.
     */
    private int transpose = 0;
    /**
     * These values are copied into each StaffNoteView in createView, so changing them reaches only
     * views created later, apart from what the setters apply to the staff lines and clef directly.
     */
    private int lineColour = Color.BLACK;
    private float lineWidth = 1.0f;
    private int noteColour = Color.BLACK;
    private int rootColour = Color.BLACK;
    private int accidentalColour = Color.BLACK;
    /**
     * Last accidental marked for each diatonic index across all groups added since the last
     * clearNotes; SparseIntArray.get returns 0 for an index never seen.
     */
    private SparseIntArray lastAccidentals;
    /** lastAccidentals as it was before the last group added was marked. */
    private SparseIntArray accidentalsBefore;
    /**
     * Letter names by letter index, used to rebuild notes after shifting.
     */
    static String NOTE_NAMES[] = new String[]{"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Time and notes of the last showNotesDebounced call, compared by the next call.
     */
    private long lastNotesTime = 0;
    private ArrayList<Note> lastNotes;
    /**
     * Guards notesList and the accidental maps in the methods that lock it; removeNoteAt does not
     * take it.
     */
    private ReentrantLock lock = new ReentrantLock();

    public StaffView(Context context) {
        super(context);
        initViews(context);
    }

    public StaffView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StaffView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public int getNoteCount() {
        // Counts list items, that is note groups, not single notes.
        return notesList.getItemCount();
    }

    @Override
    protected void onDetachedFromWindow() {
        // unlock drops one hold of the current thread only; a lock held by another thread is left
        // alone.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
        super.onDetachedFromWindow();
    }

    public void setAccidentalColour(int accidentalColour) {
        this.accidentalColour = accidentalColour;
    }

    public void setClef(int clefType) {
        // Stored before the context check, so transposition follows the clef even when no image is
        // loaded.
        this.clef = clefType;
        if (getContext() == null) {
            return;
        }
        int resourceId = 0;
        // Each code picks one drawable; any other code leaves resourceId at 0.
        switch (clefType) {
            case 2:
                resourceId = R.drawable.net_zennedor_android_scarlettmusician_staffview_alto_clef;
                break;
            case 1:
                resourceId = R.drawable.net_zennedor_android_scarlettmusician_staffview_ic_bass_clef;
                break;
            case 3:
                resourceId = R.drawable.net_zennedor_android_scarlettmusician_staffview_treble_8_clef;
                break;
            case 0:
                resourceId = R.drawable.net_zennedor_android_scarlettmusician_staffview_ic_treble_clef;
                break;
            default:
                break;
        }
        // Glide loads the drawable into clefView with a cross-fade.
        Glide.with(getContext()).load(resourceId).transition(DrawableTransitionOptions.withCrossFade()).into(this.clefView);
    }

    public void setLineColour(int colour) {
        this.lineColour = colour;
        for (View v : this.staffLines) {
            v.setBackgroundColor(colour);
        }
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;

        for (View v : this.staffLines) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Line thickness is the view height in whole pixels, so 1.5 becomes 2.
            params.height = Math.round(width);
            v.setLayoutParams(params);
        }
    }

    public void setNoteColour(int colour) {
        this.noteColour = colour;
        // The note colour also tints the clef image.
        ImageViewCompat.setImageTintList(clefView, ColorStateList.valueOf(colour));

    }

    public void setRootColour(int colour) {
        this.rootColour = colour;
    }

    public void setStaffEndPadding(int padding) {
        // Pads both ends: a left margin on the clef and right padding on the list; with
        // clipToPadding off, items scroll through the padding instead of being cut at it.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.clefView.getLayoutParams();
        params.leftMargin = padding;
        this.clefView.setLayoutParams(params);
        this.notesList.setPadding(0, 0, padding, 0);
        this.notesList.setClipToPadding(false);
    }

    public void setTranspose(int transpose) {
        this.transpose = transpose;
    }

    private void initViews(Context context) {
        // During construction the view has no parent, so getRootView is this view and the layout
        // is inflated into it.
        View v = inflate(context, R.layout.layout_staff_view, (ViewGroup) getRootView());
        this.staffLines = new ArrayList<>();
        this.lastAccidentals = new SparseIntArray();
        this.accidentalsBefore = new SparseIntArray();
        // clefView must be found before setClef(0) loads into it.
        findClef(v);
        findLines(v);
        setupNotesList(v);
        setClef(0);
        this.lastNotes = new ArrayList<>();
    }

    private void findClef(View v) {
        this.clefView = v.findViewById(R.id.clef);
    }

    private void findLines(View v) {
        staffLines.add(v.findViewById(R.id.line_1));
        staffLines.add(v.findViewById(R.id.line_2));
        staffLines.add(v.findViewById(R.id.line_3));
        staffLines.add(v.findViewById(R.id.line_4));
        staffLines.add(v.findViewById(R.id.line_5));
    }

    private void setupNotesList(View v) {
        this.notesList = v.findViewById(R.id.notes_list);
        this.notesList.configureLayout(1, RecyclerView.HORIZONTAL, false, false);
        this.notesList.initialise();

        this.notesList.addViewType(0, new EasyRecyclerView.ViewTypeHandler() {
            @Override
            public View createView() {
                // Copies the current colour and width fields into the new view; later setter calls
                // do not reach it.
                lock.lock();
                StaffNoteView noteView = new StaffNoteView(getContext());
                noteView.setAccidentalColour(accidentalColour);
                noteView.setNoteColour(noteColour);
                noteView.setRootColour(rootColour);
                noteView.setLineColour(lineColour);
                noteView.setLineWidth(lineWidth);
                lock.unlock();
                return noteView;
            }

            @Override
            public void bindView(View holder, SparseArray<View> removed, Object item) {
                // Items that are not a Pair of a list starting with a StaffNote and an Integer
                // leave the view as it was; each early return releases the lock.
                lock.lock();
                if (!(holder instanceof StaffNoteView)) {
                    lock.unlock();
                    return;
                }
                if (!(item instanceof Pair)) {
                    lock.unlock();
                    return;
                }
                Pair<Object, Object> notes = (Pair<Object, Object>) item;
                Object firstObj = notes.first;
                if (!(firstObj instanceof ArrayList)) {
                    lock.unlock();
                    return;
                }
                Object secondObj = notes.second;
                if (!(secondObj instanceof Integer)) {
                    lock.unlock();
                    return;
                }
                int rootIndex = (Integer) secondObj;

                ArrayList<Object> thisNotes = (ArrayList<Object>) firstObj;
                Object checkObj = thisNotes.get(0);
                if (!(checkObj instanceof StaffNote)) {
                    lock.unlock();
                    return;
                }
                StaffNoteView noteView = (StaffNoteView) holder;
                ArrayList<StaffNote> staffNotes = (ArrayList<StaffNote>) firstObj;
                // The root index goes in first because setRootIndex does not redraw; setNotes then
                // lays the view out again.
                noteView.setRootIndex(rootIndex);
                noteView.setNotes(staffNotes);
                lock.unlock();
            }
        });
    }

    private boolean isOffStaff(ArrayList<Note> notes) {
        // A group is off the staff only when every note's MIDI number is outside 41 to 99.
        // Example: MIDI 30 and 60 together are shown because 60 is in range; an empty list counts
        // as off the staff.
        boolean offStaff = true;
        for (Note thisNote : notes) {
            if (thisNote.getMidi() <= 99 && thisNote.getMidi() >= 41) {
                offStaff = false;
            }
        }
        return offStaff;
    }

    private void trimNotesList() {
        lock.lock();
        // Called after each added group, so removing one item from position 0 brings the list back
        // to 256 items.
        if (this.notesList.getItemCount() > 256) {
            this.notesList.removeItem(0);
        }
        lock.unlock();
    }

    private void markChangedAccidentals(ArrayList<StaffNote> staffNotes) {
        // Decides per note whether its accidental must be drawn by comparing it with the last one
        // recorded at the same diatonic index, then records it. Example at one index: accidental 1
        // first is marked, 1 again is not, then 0 is marked and drawn as a natural. An unseen
        // index with accidental 0 reaches the equal case because get returns 0, so it is not
        // marked. Notes within one group are compared in list order.
        for (StaffNote thisNote : staffNotes) {
            int index = thisNote.diatonicIndex();
            int accidental = thisNote.getAccidental();
            if (this.lastAccidentals.indexOfKey(index) < 0 && accidental != 0) {
                thisNote.setChanged(true);
            } else if (this.lastAccidentals.get(index) == accidental) {
                thisNote.setChanged(false);
            } else if (this.lastAccidentals.get(index) != accidental) {
                thisNote.setChanged(true);
            } else {
                thisNote.setChanged(false);
            }
            this.lastAccidentals.put(index, accidental);
        }
    }

    private static ArrayList<StaffNote> toStaffNotes(ArrayList<Note> notes) {
        ArrayList<StaffNote> staffNotes = new ArrayList<>();
        for (Note note : notes) {
            // Every wrapped note starts marked as changed until markChangedAccidentals sets it.
            staffNotes.add(new StaffNote(note));
        }
        return staffNotes;
    }

    public void removeNoteAt(int position) {
        // Removes the list item only; lastAccidentals keeps what that group recorded.
        this.notesList.removeItem(position);
    }

    private static ArrayList<Note> transposeNotes(ArrayList<Note> notes, int clef, int degree) {
        ArrayList<Note> tNotes = new ArrayList<>();
        // Clef 0 and unknown codes return the caller's list itself with degree unused; the other
        // clefs build new notes shifted by letter steps, keeping each accidental.
        switch (clef) {
            case 0:
                return notes;
            case 2:
                for (Note note : notes) {
                    tNotes.add(shiftNoteUpBySix(note, degree));
                }
                return tNotes;
            case 1:
                for (Note note : notes) {
                    tNotes.add(shiftNoteUp(note, degree));
                }
                return tNotes;
            case 3:
                for (Note note : notes) {
                    tNotes.add(shiftNoteDown(note, degree));
                }
                return tNotes;
            default:
                return notes;
        }
    }

    /**
     * Moves down one octave, then by degree letter steps. floor handles negative sums: letter
     * index 0 with degree -1 gives -1, so the octave drops one more and the letter index becomes
     * 6.
     */
    private static Note shiftNoteDown(Note note, int degree) {
        int accidental = note.getAccidental();
        int letterIndex = note.getLetterIndex();
        int octave = note.getOctave();
        letterIndex += degree;
        octave -= 1;
        octave += (int) Math.floor(((float) letterIndex) / 7);
        letterIndex = ((letterIndex % 7) + 7) % 7;
        return new Note(NOTE_NAMES[letterIndex] + accidentalSuffix(accidental), octave);
    }

    /**
     * One # per sharp and one - per flat, so -2 gives --.
     */
    private static String accidentalSuffix(int accidental) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < accidental; i++) {
            builder.append("#");
        }
        for (int i = 0; i > accidental; i--) {
            builder.append("-");
        }
        return builder.toString();
    }

    /**
     * Raises by one octave plus five letter steps plus degree, twelve letter steps in all at
     * degree 0. Example: letter index 0, octave 3 gives letter index 5, octave 4.
     */
    private static Note shiftNoteUp(Note note, int degree) {
        int accidental = note.getAccidental();
        int letterIndex = note.getLetterIndex();
        int octave = note.getOctave();
        letterIndex += degree + 5;
        octave += 1;
        octave += (int) Math.floor(((float) letterIndex) / 7);
        letterIndex = ((letterIndex % 7) + 7) % 7;
        return new Note(NOTE_NAMES[letterIndex] + accidentalSuffix(accidental), octave);
    }

    /**
     * Raises by six letter steps plus degree. Example: letter index 3, octave 4 gives 9, so octave
     * 5 and letter index 2.
     */
    private static Note shiftNoteUpBySix(Note note, int degree) {
        int accidental = note.getAccidental();
        int letterIndex = note.getLetterIndex();
        int octave = note.getOctave();
        letterIndex += (degree + 6);
        octave += (int) Math.floor(((float) letterIndex) / 7);
        letterIndex = ((letterIndex % 7) + 7) % 7;
        return new Note(NOTE_NAMES[letterIndex] + accidentalSuffix(accidental), octave);
    }

    /**
     * Copies the note and shows it alone with rootIndex -1, so it is drawn in the note colour,
     * without scrolling.
     */
    public boolean addNote(Note note) {
        ArrayList<Note> newNotes = new ArrayList<Note>();
        newNotes.add(new Note(note));
        return showNotesWithScroll(newNotes, -1, false);
    }

    /**
     * Adds the group and scrolls the list.
     */
    public boolean showNotes(ArrayList<Note> notes, int rootIndex) {
        return showNotesWithScroll(notes, rootIndex, true);
    }

    public boolean showNotesWithScroll(ArrayList<Note> notes, int rootIndex, boolean scroll){
        lock.lock();
        // Transposition comes before the range check, so the MIDI limits apply to the shifted
        // notes.
        notes = transposeNotes(notes, this.clef, this.transpose);
        if (isOffStaff(notes)) {
            lock.unlock();
            return false;
        }
        ArrayList<StaffNote> newNotes = toStaffNotes(notes);
        // Snapshot taken before marking so replaceNotes can undo this group's effect on
        // lastAccidentals.
        this.accidentalsBefore = this.lastAccidentals.clone();
        markChangedAccidentals(newNotes);
        this.notesList.stopScroll();
        this.notesList.addItem(new Pair<>(newNotes, rootIndex), 0);
        if (scroll) {
            this.notesList.smoothScrollToPosition(this.notesList.getItemCount());
        }
        lock.unlock();
        // trimNotesList takes the lock on its own.
        trimNotesList();
        return true;
    }

    public void clearNotes() {
        lock.lock();
        this.notesList.clearItems();
        // With the map empty, the next group is compared against nothing, so each nonzero
        // accidental in it is drawn.
        this.lastAccidentals.clear();
        lock.unlock();
    }

    public void replaceNotes(ArrayList<Note> notes, int rootIndex, int position) {
        lock.lock();
        notes = transposeNotes(notes, this.clef, this.transpose);
        if (isOffStaff(notes)) {
            lock.unlock();
            return;
        }
        // position must hold a note-group Pair for this cast.
        Pair<ArrayList<StaffNote>, Integer> pair = (Pair<ArrayList<StaffNote>, Integer>) this.notesList.getItem(position);
        ArrayList<StaffNote> oldNotes = pair.first;
        ArrayList<StaffNote> newNotes = toStaffNotes(notes);
        // The replaced notes are forgotten first, so the new notes are compared against the
        // accidentals shown before the replaced group, and a diatonic index shared by old and new
        // notes keeps the new accidental. The replaced group must be the last one added.
        resetAccidentals(oldNotes);
        markChangedAccidentals(newNotes);
        this.notesList.stopScroll();
        this.notesList.setItem(new Pair<>(newNotes, rootIndex), position, 0);
        lock.unlock();
    }

    /**
     * Puts each index of the old notes back to its value in accidentalsBefore, or removes it if it
     * was unseen then. Example: index 30 held 1 before a group that recorded -1; the reset gives 1
     * again.
     */
    private void resetAccidentals(ArrayList<StaffNote> oldNotes) {
        for (StaffNote note : oldNotes) {
            int index = note.diatonicIndex();
            if (this.accidentalsBefore.indexOfKey(index) < 0) {
                this.lastAccidentals.delete(index);
            } else {
                this.lastAccidentals.put(index, this.accidentalsBefore.get(index));
            }
        }
    }

    public void changeRootIndex(int notePosition, int newRootIndex) {
        lock.lock();
        // We can't change the rootIndex if the note isn't added yet.
        if (!(this.notesList.getItem(notePosition) instanceof Pair)) {
            lock.unlock();
            return;
        }
        // The same note list is reused, so changed flags and accidentals stay as they are; only
        // the root colour changes.
        ArrayList<StaffNote> notes = ((Pair<ArrayList<StaffNote>, Integer>) this.notesList.getItem(notePosition)).first;
        this.notesList.stopScroll();
        if (notesList.isComputingLayout()) {
            // The list can't take a change during its layout pass, so it is made once the pass
            // is finished.
            notesList.post(() -> changeRootIndex(notePosition, newRootIndex));
            lock.unlock();
            return;
        }
        this.notesList.setItem(new Pair<>(notes, newRootIndex), notePosition, 0);
        lock.unlock();
    }

    /**
     * Positions are list item positions, as used by removeNoteAt and replaceNotes.
     */
    public void scrollToNote(int notePosition, boolean animated) {
        lock.lock();
        if (animated) {
            this.notesList.smoothScrollToPosition(notePosition);
        } else {
            this.notesList.scrollToPosition(notePosition);
        }
        lock.unlock();
    }

    public void addNoteAtTime(Note note, long timestampMs){
        // Shows one note with rootIndex 0, so it is drawn in the root colour, unlike addNote.
        ArrayList<Note> newScale = new ArrayList<Note>();
        newScale.add(note);
        showNotesDebounced(newScale, 0, timestampMs);
    }

    public void showNotesDebounced(ArrayList<Note> notes, int rootIndex, long timestampMs){
        // A call within 100 ms of the previous one whose notes include all of the previous notes
        // replaces the last item instead of adding one. Example: {C} at 1000 ms, then {C,E} at
        // 1050 ms gives one item; at 1200 ms it gives two. An off-staff group is shown by neither
        // path, so it is not remembered either.
        if (isOffStaff(transposeNotes(notes, this.clef, this.transpose))) {
            return;
        }
        if ((timestampMs - this.lastNotesTime < 100) && (containsAll(notes, this.lastNotes))) {
            replaceNotes(notes, rootIndex, this.notesList.getItemCount() - 1);
        } else {
            showNotes(notes, rootIndex);
        }
        // The caller's untransposed list is kept by reference.
        this.lastNotesTime = timestampMs;
        this.lastNotes = notes;
    }

    /**
     * True when every note of notesTwo is found in notesOne by equals; an empty notesTwo gives
     * true.
     */
    private boolean containsAll(ArrayList<Note> notesOne, ArrayList<Note> notesTwo) {
        boolean hasAll = true;
        for (Note note : notesTwo) {
            if (!notesOne.contains(note)) {
                hasAll = false;
            }
        }
        return hasAll;
    }
}

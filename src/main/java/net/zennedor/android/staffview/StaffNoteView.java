/*
 * Draws one column of the staff: a chord or single note as filled circles, with ledger lines and
 * accidental icons, all sized from the view's height. setNotes copies and sorts the notes, then
 * computeLayout fills per-note arrays (staff step, displacement, accidental to draw) and three
 * flags, and requestLayout makes onMeasure widen the column for whichever flags are set. onDraw
 * reads those arrays in sorted order, and paintFor maps each sorted index back to its inserted
 * index so the root colour follows the caller's numbering. The accidental drawables are static and
 * shared by every instance.
 */
package net.zennedor.android.staffview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.alnorex.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * To use this view, add note(s) to the scale, then draw it.
 */
public class StaffNoteView extends View {
    /**
     * Loaded once per process by the first view created and shared by all instances, so
     * recolouring them from any view changes every view.
     */
    private static VectorDrawableCompat sharpIcon;
    private static VectorDrawableCompat flatIcon;
    private static VectorDrawableCompat doubleSharpIcon;
    private static VectorDrawableCompat doubleFlatIcon;
    private static VectorDrawableCompat naturalIcon;
    private static boolean iconsLoaded;
    /**
     * Distance between staff lines, one eighteenth of the measured height; set in onMeasure.
     */
    private float staffSpacing;
    /**
     * Half of staffSpacing, so one staff step, line to space, is one radius.
     */
    private float noteRadius;
    private Paint notePaint;
    private Paint rootPaint;

    /**
     * The current notes in sorted order; every per-note array below is indexed the same way.
     */
    private ArrayList<StaffNote> notes;
    /** maps the StaffNote to it's index in scale **/
    private HashMap<StaffNote, Integer> notePositions;
    /** maps the sorted position to the original position of a note **/
    private HashMap<Integer, Integer> sortedToOriginal;
    /** staff step of each note, in sorted order **/
    private int[] staffPositions;
    /**
     * does this note need to be displaced?
     * if displaced[i] == 1, then yes
     * if 0, then no
     **/
    private int[] displaced;
    /** accidental to draw for every note, -100 if none is drawn **/
    private int[] noteAccidentals;
    /**
     * Index into the notes as passed to setNotes, or -2 to paint every note in the root colour and
     * -1 to paint none in it.
     */
    private int rootIndex = 0;
    private Paint linePaint;
    /**
     * Counts filled by computeLayout; line i above sits at staff step 23 + 2i.
     */
    private int ledgerLinesAbove;
    private int ledgerLinesBelow;
    /**
     * Set by computeLayout and read by onMeasure and onDraw to add width: room for ledger lines,
     * for accidentals and for a second column of displaced notes.
     */
    private boolean hasLedgerLines;
    private boolean hasDisplacedNotes;
    private boolean hasChangedAccidentals;

    public StaffNoteView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Each note view is an item of a horizontal RecyclerView, so it takes RecyclerView layout
        // params: content width, full parent height and half the UI margin on the left.
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.ui_margin_half);
        this.setLayoutParams(params);
        this.notes = new ArrayList<>();
        this.notePositions = new HashMap<>();
        this.sortedToOriginal = new HashMap<>();
        this.rootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setStrokeWidth(4.0f);

        // Skipped by every view after the first because the flag is static, so all views draw with
        // the same drawable objects.
        if (!iconsLoaded) {
            Resources resources = getResources();

            sharpIcon = VectorDrawableCompat.create(resources, R.drawable.ic_sharp, null);
            flatIcon = VectorDrawableCompat.create(resources, R.drawable.ic_flat, null);
            doubleSharpIcon = VectorDrawableCompat.create(resources, R.drawable.ic_double_sharp, null);
            doubleFlatIcon = VectorDrawableCompat.create(resources, R.drawable.ic_double_flat, null);
            naturalIcon = VectorDrawableCompat.create(resources, R.drawable.ic_natural, null);
            iconsLoaded = true;
        }
    }

    /**
     * Left empty: spacing and radius come only from onMeasure.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // x of the first note column, leaving room for ledger lines and accidentals
        float firstNoteOffsetX = noteRadius;

        if (this.hasLedgerLines) {
            firstNoteOffsetX += staffSpacing / 4;
        }

        if (this.hasChangedAccidentals) {
            firstNoteOffsetX += 3 * staffSpacing / 4;
        }

        // Displaced notes sit 1.732 radii further right. Example: height 360 gives spacing 20 and
        // radius 10; with ledger lines and accidentals the first column is at 10 + 5 + 15 = 30 and
        // the displaced one at 47.32.
        float firstNoteDisplacedOffsetX = firstNoteOffsetX + (noteRadius * 1.732f);

        // Ledger lines start 0.75 spacing left of the note centre, x 15 in the example above, and
        // run to the right edge of the view.
        float ledgerLineMarginX = (staffSpacing * 1.5f) / 2;

        float ledgerStartX = firstNoteOffsetX - ledgerLineMarginX;

        float ledgerStopX = getWidth();

        for (int i = 0; i < this.ledgerLinesAbove; i++) {
            // Staff step p is drawn at height − (p + 1) × radius, so this is step 23 + 2i, one
            // spacing apart per i.
            float ledgerHeight = getHeight() - (24 * noteRadius) - (i * staffSpacing);

            canvas.drawLine(ledgerStartX, ledgerHeight, ledgerStopX, ledgerHeight, this.linePaint);
        }

        for (int i = 0; i < this.ledgerLinesBelow; i++) {
            // Line i below sits at staff position 11 − 2i. Like the lines above, these run to the
            // full width, so a displaced note gets its line too.
            float ledgerHeight = getHeight() - (12 * noteRadius) + (i * staffSpacing);

            canvas.drawLine(ledgerStartX, ledgerHeight, ledgerStopX, ledgerHeight, this.linePaint);
        }

        // staffPositions, displaced and noteAccidentals exist only after setNotes has run
        // computeLayout, so a view must get its notes before it is first drawn.
        for (int i = 0; i < this.staffPositions.length; i++) {
            // Example: step 11 at height 360 and radius 10 gives y 360 − 120 = 240.
            float coord = getHeight() - (this.staffPositions[i] + 1) * noteRadius;
            if (this.displaced[i] == 0) {
                canvas.drawCircle(firstNoteOffsetX, coord, noteRadius, paintFor(i));
            } else {
                canvas.drawCircle(firstNoteDisplacedOffsetX, coord, noteRadius, paintFor(i));
            }

            // The icon box is one spacing tall centred on the note and one radius wide at the left
            // edge, inside the room left by the accidental offset.
            float iconTop = coord - noteRadius;

            // Accidentals -2 to 2 each choose an icon, 0 drawing a natural; -100 for unchanged
            // notes matches no case, so nothing is drawn.
            switch (this.noteAccidentals[i]) {
                case -2:
                    doubleFlatIcon.setBounds(0, (int) iconTop, (int) noteRadius, (int) (iconTop + staffSpacing));
                    doubleFlatIcon.draw(canvas);
                    break;
                case -1:
                    flatIcon.setBounds(0, (int) iconTop, (int) noteRadius, (int) (iconTop + staffSpacing));
                    flatIcon.draw(canvas);
                    break;
                case 1:
                    sharpIcon.setBounds(0, (int) iconTop, (int) noteRadius, (int) (iconTop + staffSpacing));
                    sharpIcon.draw(canvas);
                    break;
                case 2:
                    doubleSharpIcon.setBounds(0, (int) iconTop, (int) noteRadius, (int) (iconTop + staffSpacing));
                    doubleSharpIcon.draw(canvas);
                    break;
                case 0:
                    naturalIcon.setBounds(0, (int) iconTop, (int) noteRadius, (int) (iconTop + staffSpacing));
                    naturalIcon.draw(canvas);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // everything is scaled from the height
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // the distance between two staff lines
        staffSpacing = (heightSize / 18.0f);
        // the radius of an individual note
        noteRadius = staffSpacing / 2;

        // Width grows with the flags set by computeLayout. Example: height 360 gives spacing 20,
        // so a plain column is 20, ledger lines make it 30, changed accidentals 45 and displaced
        // notes 62.32, rounded to 62.
        float width = staffSpacing;

        if (hasLedgerLines) {
            // width / 2 is half of staffSpacing here because no other term has been added yet.
            width += width / 2;
        }

        if (hasChangedAccidentals) {
            width += staffSpacing * 0.75f;
        }

        if (hasDisplacedNotes) {
            width += noteRadius * 1.732f;
        }

        // resolveSize keeps the wanted width unless the parent's spec limits it.
        setMeasuredDimension(View.resolveSize(Math.round(width), widthMeasureSpec),
                View.resolveSize(heightSize, heightMeasureSpec));
    }

    /**
     * Recolours the static icons, so the colour applies to every StaffNoteView, not only this one.
     */
    public void setAccidentalColour(int accidentalColour) {
        this.sharpIcon.setColorFilter(new PorterDuffColorFilter(accidentalColour, PorterDuff.Mode.SRC_IN));
        this.flatIcon.setColorFilter(new PorterDuffColorFilter(accidentalColour, PorterDuff.Mode.SRC_IN));
        this.doubleSharpIcon.setColorFilter(new PorterDuffColorFilter(accidentalColour, PorterDuff.Mode.SRC_IN));
        this.doubleFlatIcon.setColorFilter(new PorterDuffColorFilter(accidentalColour, PorterDuff.Mode.SRC_IN));
        this.naturalIcon.setColorFilter(new PorterDuffColorFilter(accidentalColour, PorterDuff.Mode.SRC_IN));
    }

    public void setLineColour(int lineColour) {
        this.linePaint.setColor(lineColour);
    }

    public void setLineWidth(float lineWidth) {
        this.linePaint.setStrokeWidth(lineWidth);
    }

    public void setNote(StaffNote note) {
        ArrayList<StaffNote> notes = new ArrayList<>();
        notes.add(note);
        setNotes(notes);
    }

    public void setNoteColour(int colour) {
        this.notePaint.setColor(colour);
    }

    // Accepts already transposed notes
    public void setNotes(ArrayList<StaffNote> notes) {
        // The list is copied, so later changes to the caller's list do not reach this view's list.
        this.notes.clear();
        this.notes.addAll(notes);
        this.notePositions.clear();

        // Records inserted positions before sorting. The map is keyed by the note, so notes that
        // are equal by equals share one entry holding the later index.
        for (int i = 0; i < this.notes.size(); i++) {
            this.notePositions.put(this.notes.get(i), i);
        }

        // Sorting uses Note's natural ordering; computeLayout and onDraw both work in this order.
        Collections.sort(this.notes);

        computeLayout();
        // Rebuilt after the sort so paintFor can turn a sorted index back into the caller's index.
        this.sortedToOriginal.clear();

        for (int i = 0; i < this.notes.size(); i++) {
            this.sortedToOriginal.put(i, this.notePositions.get(this.notes.get(i)));
        }
        // The width depends on the flags computeLayout just set, so the view is measured again.
        requestLayout();
    }

    public void setRootColour(int colour) {
        this.rootPaint.setColor(colour);
    }

    // index into the original inserted scale
    public void setRootIndex(int rootIndex) {
        // Only stored and no redraw is requested, so StaffView sets it before calling setNotes.
        this.rootIndex = rootIndex;
    }

    private Paint paintFor(int index) {
        final int PAINT_ALL = -2;
        final int PAINT_NONE = -1;
        // Example: if sorting moves the caller's note 0 to sorted index 1, paintFor(1) finds
        // original index 0 and, with rootIndex 0, returns rootPaint.
        int originalIndex = this.sortedToOriginal.get(index);
        if (this.rootIndex == PAINT_ALL) {
            return this.rootPaint;
        } else if (this.rootIndex == PAINT_NONE) {
            return this.notePaint;
        } else {
            if (originalIndex == this.rootIndex) {
                return this.rootPaint;
            } else {
                return this.notePaint;
            }
        }
    }

    // staff step of a note counted upwards, or -1 when it is outside the drawable range
    private int staffPositionOf(Note note) {
        // Counts letter steps upward from octave 3, letter index 0, which lands on step 4.
        // Example: octave 4, letter index 0 gives 7 + 0 + 4 = 11, the bottomLine of computeLayout;
        // octave 5, letter index 5 gives 23, its topLine.
        int octaves = note.getOctave() - 3;
        int octaveSteps = octaves * 7;
        int onScaleStep = note.getLetterIndex();
        int bottomE = 4;
        int position = octaveSteps + onScaleStep + bottomE;

        // Steps outside 0 to 34 give -1.
        if (position > 34) {
            return -1;
        }
        if (position < 0) {
            return -1;
        }
        return position;
    }

    // figures out where to put each note, if it needs to be displaced and how many ledgers are needed
    private void computeLayout() {
        // The arrays are rebuilt to the new note count and the flags reset, so nothing from the
        // previous notes survives.
        this.displaced = new int[this.notes.size()];
        this.staffPositions = new int[this.notes.size()];
        this.noteAccidentals = new int[this.notes.size()];
        hasLedgerLines = false;
        hasDisplacedNotes = false;
        hasChangedAccidentals = false;
        if (this.notes.isEmpty()) {
            // Nothing to place, so no ledger lines either.
            ledgerLinesAbove = 0;
            ledgerLinesBelow = 0;
            return;
        }
        // Collections.max and min use the same natural ordering as the sort; the two extremes are
        // turned into staff steps.
        int maxSt = staffPositionOf(Collections.max(this.notes));
        int minSt = staffPositionOf(Collections.min(this.notes));

        int bottomLine = 11;
        int topLine = 23;
        int diff = maxSt - topLine;

        // One ledger line per two steps, starting at step 23. Example: maxSt 26 gives diff 3 and
        // floor(1.5) + 1 = 2 lines, at steps 23 and 25.
        if (diff >= 0) {
            ledgerLinesAbove = (int) Math.floor((float) diff / 2) + 1;
            hasLedgerLines = true;
        } else {
            ledgerLinesAbove = 0;
        }

        diff = minSt - bottomLine;

        // The same count downward from step 11. Example: minSt 8 gives diff -3 and 2 lines, at
        // steps 11 and 9; minSt 11 gives diff 0 and one line.
        if (diff <= 0) {
            ledgerLinesBelow = (int) Math.floor((float) Math.abs(diff) / 2) + 1;
            hasLedgerLines = true;
        } else {
            ledgerLinesBelow = 0;
        }

        // staff position and accidental of each note
        for (int i = 0; i < this.notes.size(); i++) {
            this.displaced[i] = 0;
            this.staffPositions[i] = staffPositionOf(this.notes.get(i));
            this.noteAccidentals[i] = this.notes.get(i).getAccidental();
            // Only notes StaffView marked as changed keep their accidental; the rest get -100,
            // which onDraw skips. One changed note is enough to widen the column.
            if (this.notes.get(i).isChanged()) {
                hasChangedAccidentals = true;
                this.noteAccidentals[i] = this.notes.get(i).getAccidental();
            } else {
                this.noteAccidentals[i] = -100;
            }
        }

        // a note one step above its neighbour is drawn displaced
        for (int i = 0; i < this.notes.size() - 1; i++) {
            // Neighbours one diatonic step apart in sorted order would overlap, so the upper one
            // moves to the displaced column, and i++ skips it so the note above it stays in the
            // first column. Example: indices 10, 11, 12, 13 give displaced 0, 1, 0, 1.
            if (this.notes.get(i + 1).diatonicIndex() - this.notes.get(i).diatonicIndex() == 1) {
                this.displaced[i + 1] = 1;
                hasDisplacedNotes = true;
                i++;
            }
        }
    }

}

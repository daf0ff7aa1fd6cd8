package net.zennedor.app.scarlettmusician;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A row or column of equally sized text cells with exactly one checked. Tapping a cell checks it
 * and reports its index to the listener.
 */
public class RadioButtonView extends View {

    // region private members

    private int orientation = LinearLayout.HORIZONTAL;

    private ArrayList<String> entries = new ArrayList<>();
    /**
     * setCheckedIndex range-checks this value, and clearing or replacing the entries brings it
     * back to 0 when it would fall past the end. Touch input sets it directly from the cell under
     * the finger.
     */
    private int checkedIndex = 0;
    /**
     * This is the whole-view rectangle. It is rebuilt on every size change and stays null until
     * the first one.
     */
    private RectF bounds;
    private float cornerRadius = 0f;

    private float textSize = 22.0f;
    private Typeface typeface;

    private int uncheckedBackgroundColour = Color.WHITE;
    private int checkedBackgroundColour = Color.BLUE;
    private int uncheckedTextColour = Color.BLACK;
    private int checkedTextColour = Color.WHITE;

    private Paint backgroundPaint;
    private Paint checkedBackgroundPaint;
    private Paint uncheckedTextPaint;
    private Paint checkedTextPaint;

    /**
     * Holds one rectangle per entry, in entry order. onSizeChanged rebuilds it, and so does every
     * change of the entries.
     */
    private ArrayList<RectF> cells = new ArrayList<>();

    private OnEntryClickListener listener;

    // endregion

    // region Constructors

    public RadioButtonView(Context context) {
        super(context);
        createPaints();
    }

    /**
     * Paints are created inside readAttributes when an attribute set is given, and from the
     * defaults otherwise.
     */
    public RadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            readAttributes(context, attrs);
        } else {
            createPaints();
        }
    }

    public RadioButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            readAttributes(context, attrs);
        } else {
            createPaints();
        }
    }

    public RadioButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null) {
            readAttributes(context, attrs);
        } else {
            createPaints();
        }
    }

    // endregion

    // region public methods

    public void addEntry(String entry) {
        // Measured size depends on the entry count, hence the layout request. A new entry count
        // at an unchanged view size gets no onSizeChanged call, so the cells are rebuilt here.
        entries.add(entry);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    public void clearEntries() {
        entries.clear();
        checkedIndex = 0;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    public int getCheckedBackgroundColour() {
        return checkedBackgroundColour;
    }

    public int getCheckedIndex() {
        return checkedIndex;
    }

    public int getCheckedTextColour() {
        return checkedTextColour;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getTextSize() {
        return textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getUncheckedBackgroundColour() {
        return uncheckedBackgroundColour;
    }

    public int getUncheckedTextColour() {
        return uncheckedTextColour;
    }

    public void setCheckedBackgroundColour(int checkedBackgroundColour) {
        this.checkedBackgroundColour = checkedBackgroundColour;
        createPaints();
        invalidate();
    }

    /**
     * Any index outside 0..size-1 throws. With no entries, every index throws.
     */
    public void setCheckedIndex(int checkedIndex) {
        if (checkedIndex < 0 || checkedIndex >= entries.size())
            throw new IndexOutOfBoundsException();

        this.checkedIndex = checkedIndex;
        invalidate();
    }

    public void setCheckedTextColour(int checkedTextColour) {
        this.checkedTextColour = checkedTextColour;
        createPaints();
        invalidate();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Replaces all entries. Each element must be non-null because toString is called on it.
     */
    public void setEntries(CharSequence[] entries) {
        this.entries.clear();
        for (CharSequence entry :
                entries) {
            this.entries.add(entry.toString());
        }
        // Fewer entries than before leave no cell for an index past the end.
        if (checkedIndex >= this.entries.size())
            checkedIndex = 0;

        // A new entry count at an unchanged view size gets no onSizeChanged call, so the cells
        // are rebuilt here.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    public void setOnClickListener(OnEntryClickListener listener) {
        this.listener = listener;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setTextSize(float textSize) {
        // The text height decides the measured height, hence the layout request.
        this.textSize = textSize;
        createPaints();
        requestLayout();
        invalidate();
    }

    /**
     * Updates the existing text paints directly, so the paints must already have been created.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        checkedTextPaint.setTypeface(typeface);
        uncheckedTextPaint.setTypeface(typeface);
    }

    public void setUncheckedBackgroundColour(int uncheckedBackgroundColour) {
        this.uncheckedBackgroundColour = uncheckedBackgroundColour;
        createPaints();
        invalidate();
    }

    public void setUncheckedTextColour(int uncheckedTextColour) {
        this.uncheckedTextColour = uncheckedTextColour;
        createPaints();
        invalidate();
    }

    // endregion

    // region public interfaces

    public interface OnEntryClickListener {
        void onEntryClick(int index);
    }

    // endregion

    // region protected methods

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ViewCompat.isLaidOut(this)) {
            return;
        }

        // Draw background
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        // Draw selected
        if (cells.size() > 0)
            canvas.drawRoundRect(cells.get(checkedIndex), cornerRadius, cornerRadius, checkedBackgroundPaint);

        // Draw text
        for (int i = 0; i < entries.size(); i++) {
            // The checked entry is drawn with the checked text paint. cells.get(i) assumes there
            // is one cell per current entry.
            if (i == checkedIndex) {
                drawCentredText(canvas, cells.get(i), entries.get(i), checkedTextPaint);
            } else {
                drawCentredText(canvas, cells.get(i), entries.get(i), uncheckedTextPaint);
            }
        }
    }

    /**
     * Height is one line of text plus vertical padding. Each entry asks for 120 px along the axis,
     * so 3 horizontal entries request 360 px before resolveSize applies the spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the text
        FontMetrics fontMetrics = uncheckedTextPaint.getFontMetrics();
        // Ascent is negative. For example, ascent -20.4 and descent 5.3 give ceil(25.7) = 26 px.
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

        // Calculate desired dimensions
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = textHeight + getPaddingTop() + getPaddingBottom();

        // Apply orientation; each entry asks for 120 px along the orientation axis
        if (orientation == LinearLayout.HORIZONTAL)
            setMeasuredDimension(resolveSize(entries.size() * 120, widthMeasureSpec),
                    resolveSize(desiredHeight, heightMeasureSpec));
        else
            setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                    resolveSize(entries.size() * 120, heightMeasureSpec));
    }

    /**
     * Splits the whole view evenly among the entries. Any orientation other than HORIZONTAL is
     * laid out vertically.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new RectF(0, 0, w, h);

        cells.clear();
        if (entries.size() > 0) {
            if (orientation == LinearLayout.HORIZONTAL) {
                // For example, w = 300 with 4 entries gives 75 px cells: [0,75), [75,150),
                // [150,225), [225,300).
                float cellWidth = (float) w / entries.size();
                for (int i = 0; i < entries.size(); i++) {
                    cells.add(new RectF(i * cellWidth, 0, (i + 1) * cellWidth, h));
                }
            } else {
                float cellHeight = (float) h / entries.size();
                for (int i = 0; i < entries.size(); i++) {
                    cells.add(new RectF(0, i * cellHeight, w, (i + 1) * cellHeight));
                }
            }
        }
    }

    // endregion

    // region private methods

    /**
     * Draws text centred at a given bounds
     *
     * @param canvas canvas
     * @param rect   bounds
     * @param text   text
     * @param paint  text paint
     */
    private static void drawCentredText(Canvas canvas, RectF rect, String text, Paint paint) {
        // Measure text height
        FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        // This is the distance from the top of the line box to the baseline. With textHeight 26
        // and descent 5.3 it is (int) 20.7 = 20, so in a 100 px cell at top 0 the text sits at y =
        // 37 + 20 = 57.
        int baseline = (int) (textHeight - metrics.descent);

        // Draw text
        canvas.drawText(text, rect.centerX(), rect.top + (rect.height() - textHeight) / 2 + baseline, paint);
    }

    /**
     * Returns the first cell containing the point, or -1. RectF.contains includes left and top
     * edges but excludes right and bottom, so a shared edge belongs to the later cell.
     */
    private int cellAt(float x, float y) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).contains(x, y))
                return i;
        }

        return -1;
    }

    /**
     * The background uses the unchecked colour. Horizontal centring in drawCentredText relies on
     * Align.CENTER set here.
     */
    private void createPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(uncheckedBackgroundColour);

        checkedBackgroundPaint = new Paint();
        // SRC_IN replaces the paint's colour with checkedBackgroundColour while keeping its alpha.
        checkedBackgroundPaint.setColorFilter(new PorterDuffColorFilter(checkedBackgroundColour, PorterDuff.Mode.SRC_IN));
        // SRC_ATOP draws only where the canvas already has coverage, which keeps the highlight
        // inside the rounded background.
        checkedBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        uncheckedTextPaint = new Paint();
        uncheckedTextPaint.setTextSize(textSize);
        uncheckedTextPaint.setColor(uncheckedTextColour);
        uncheckedTextPaint.setTextAlign(Paint.Align.CENTER);
        uncheckedTextPaint.setTypeface(typeface);

        checkedTextPaint = new Paint();
        checkedTextPaint.setTextSize(textSize);
        checkedTextPaint.setColor(checkedTextColour);
        checkedTextPaint.setTextAlign(Paint.Align.CENTER);
        checkedTextPaint.setTypeface(typeface);
    }

    /**
     * Reads view attributes.
     *
     * @param context Context
     * @param attrs   attributes
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Create attribute reading utility
        final int[] ids = {
                android.R.attr.orientation,
                android.R.attr.entries,
                R.attr.rbv_cornerRadius,
                R.attr.rbv_uncheckedBackgroundColour,
                R.attr.rbv_checkedBackgroundColour,
                R.attr.rbv_uncheckedTextColour,
                R.attr.rbv_checkedTextColour,
                R.attr.rbv_textSize,
                R.attr.rbv_fontFamily
        };
        // obtainStyledAttributes expects attribute ids in ascending order. TypedArray positions
        // follow the sorted array, which is why every read goes through indexOfAttr.
        Arrays.sort(ids);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ids);

        // Read attributes
        orientation = attributes.getInt(indexOfAttr(android.R.attr.orientation, ids), LinearLayout.HORIZONTAL);
        // XML entries are appended to whatever is already in the list.
        if (attributes.hasValue(indexOfAttr(android.R.attr.entries, ids))) {
            CharSequence[] entryValues = attributes.getTextArray(indexOfAttr(android.R.attr.entries, ids));
            for (CharSequence entry :
                    entryValues) {
                this.entries.add(entry.toString());
            }
        }
        cornerRadius = attributes.getDimension(indexOfAttr(R.attr.rbv_cornerRadius, ids), cornerRadius);
        textSize = attributes.getDimension(indexOfAttr(R.attr.rbv_textSize, ids), textSize);
        uncheckedBackgroundColour = attributes.getColor(indexOfAttr(R.attr.rbv_uncheckedBackgroundColour, ids), uncheckedBackgroundColour);
        checkedBackgroundColour = attributes.getColor(indexOfAttr(R.attr.rbv_checkedBackgroundColour, ids), checkedBackgroundColour);
        uncheckedTextColour = attributes.getColor(indexOfAttr(R.attr.rbv_uncheckedTextColour, ids), uncheckedTextColour);
        checkedTextColour = attributes.getColor(indexOfAttr(R.attr.rbv_checkedTextColour, ids), checkedTextColour);
        // getString returns null when the attribute is absent, and Typeface.create then uses the
        // default family. Paints are created after this so they copy every value read above.
        typeface = Typeface.create(attributes.getString(indexOfAttr(R.attr.rbv_fontFamily, ids)), Typeface.NORMAL);

        // Recycle
        attributes.recycle();

        // Create paints
        createPaints();
    }

    // endregion

    // region private static methods

    /**
     * Convenience method to get the index of an attribute (by its ID) within a specified array
     * of attribute IDs.
     * <p>
     * If the attribute value doesn't exist in the array an exception is thrown
     *
     * @param id  id of att
     * @param ids IDs to search for ID
     * @return index of att ID in array
     */
    private static int indexOfAttr(int id, int[] ids) {
        // Linear search. Every lookup here passes an id taken from the same array, so the throw is
        // never reached from readAttributes.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }

        throw new RuntimeException("id " + id + " not in ids");
    }

    // endregion

    // region overridden input handlers

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fires on key release of D-pad centre or Enter. The event still goes to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (listener != null)
                    listener.onEntryClick(checkedIndex);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Always returns true so the view receives the whole gesture. Any action other than down
        // or up, including moves, clears the pressed state.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The release point, not the press point, decides which cell is checked.
            int index = cellAt(event.getX(), event.getY());
            // Ignore releases outside every cell
            if (index != -1) {
                checkedIndex = index;
                if (listener != null)
                    listener.onEntryClick(checkedIndex);
            }
            // Redraws even when the release was outside every cell.
            invalidate();
            setPressed(false);
        } else {
            setPressed(false);
        }

        return true;
    }

    // endregion
}

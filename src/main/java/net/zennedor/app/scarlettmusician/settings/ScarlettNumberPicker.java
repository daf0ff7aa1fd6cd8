/*
 * A stepper view that shows an integer between two chevron buttons, each stepping it up or down by
 * one; holding a button repeats the step, and tapping the number opens a number-picker dialog.
 * Every change goes through setValue, which clamps to the bounds and redraws the text. The text
 * comes from a caller-supplied formatter when one is set, otherwise from the number with a
 * singular or plural suffix. The value-changed listener is called from button taps and dialog
 * selections. Repeats are driven by runnables posted on a Handler created with the view.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import app.ui.dialog.NumberPickerBuilder;

import com.bumptech.glide.Glide;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class ScarlettNumberPicker extends LinearLayout {
    /**
     * Bounds and value start at 0; textColor records the last colour passed to setTextColor.
     */
    private int minValue, maxValue, value, textColor;
    /**
     * suffix is used for every count other than 1 and unarySuffix for exactly 1; both setters
     * prepend a space, while the initial empty values add nothing.
     */
    private CharSequence suffix = "", unarySuffix = "", dialogTitle = "";
    private boolean dialogEnabled = true;

    private Handler handler;
    private DisplayTextFormatter displayTextFormatter;
    private Runnable incrementRunnable, decrementRunnable;
    private TextView valueView;
    private ImageView topButton, bottomButton;
    private ValueChangedListener valueChangedListener;

    public ScarlettNumberPicker(Context context) {
        super(context);
        initView();
    }

    public ScarlettNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScarlettNumberPicker);
        // setValue clamps against the bounds set so far; min and max both start at 0, so the value
        // that this loop reaches before them is applied again once they are read.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.ScarlettNumberPicker_snp_min)
                setMinValue(typedArray.getInt(attr, 1));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_max)
                setMaxValue(typedArray.getInt(attr, 10));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_value)
                setValue(typedArray.getInt(attr, 1));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_textSize)
                setTextSize(typedArray.getDimension(attr, 20f));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_textColour)
                setTextColor(typedArray.getColor(attr, Color.BLACK));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_backgroundColour)
                setBackgroundColour(typedArray.getColor(attr, Color.WHITE));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_arrowColour)
                setArrowColour(typedArray.getColor(attr, Color.WHITE));
            else if (attr == R.styleable.ScarlettNumberPicker_snp_focusable)
                setFocusability(typedArray.getBoolean(attr, false));
        }
        // The value is applied again after the loop: with snp_min 1, snp_max 10 and snp_value 5, a
        // pass that reaches the value before the maximum clamps it to 0, and this line restores 5.
        if (typedArray.hasValue(R.styleable.ScarlettNumberPicker_snp_value))
            setValue(typedArray.getInt(R.styleable.ScarlettNumberPicker_snp_value, 1));
        typedArray.recycle();
    }

    private void initView() {
        // The orientation comes from the attributes the LinearLayout constructor has already read,
        // so the XML picks the layout; a later setOrientation does not swap it.
        if (getOrientation() == HORIZONTAL) {
            inflate(getContext(), R.layout.scarlett_number_picker_horizontal, this);
        } else {
            inflate(getContext(), R.layout.scarlett_number_picker_vertical, this);
        }

        // The buttons and the text view are looked up right after inflating and before the
        // constructor's attribute loop, whose setters use them.
        setupTopButton();
        setupBottomButton();
        setupValueView();

        // Repeat the step while a button is held down
        handler = new Handler();
        // Each run steps once and reposts itself 50 ms later, so a held button moves about 20
        // steps a second until the callback is removed. These repeated steps call setValue
        // directly and do not call the value-changed listener.
        incrementRunnable = () -> {
            setValue(value + 1);
            handler.postDelayed(incrementRunnable, 50);
        };

        decrementRunnable = () -> {
            setValue(value - 1);
            handler.postDelayed(decrementRunnable, 50);
        };
    }

    private void setupTopButton() {
        topButton = findViewById(R.id.button_top);
        if (!isInEditMode()) {
            // In the layout editor the drawable is set directly instead of through Glide.
            Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.ic_chevron))
                    .into(topButton);
        } else {
            topButton.setImageResource(R.drawable.ic_chevron);
        }
        topButton.setOnClickListener(buttonIncrement -> {
            setValue(value + 1);
            if (valueChangedListener != null) valueChangedListener.onValueChanged(value);
        });
        // A press schedules the repeat after 500 ms, and release or cancel removes it, so a
        // shorter tap never starts it. Returning false leaves the event to the view's own
        // handling, so the click listener still adds its single step.
        topButton.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(incrementRunnable, 500);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(incrementRunnable);
                    break;
            }
            return false;
        });
    }

    private void setupBottomButton() {
        bottomButton = findViewById(R.id.button_bottom);
        if (!isInEditMode())
            Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.ic_chevron))
                    .into(bottomButton);
        else
            bottomButton.setImageResource(R.drawable.ic_chevron);

        ImageViewCompat.setImageTintMode(bottomButton, PorterDuff.Mode.SRC_IN);
        // Same as the top button: a hold starts the decrement repeat after 500 ms, and release or
        // cancel stops it.
        bottomButton.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(decrementRunnable, 500);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(decrementRunnable);
                    break;
            }
            return false;
        });
        bottomButton.setOnClickListener(buttonDecrement -> {
            setValue(value - 1);
            if (valueChangedListener != null) valueChangedListener.onValueChanged(value);
        });
    }

    private void setupValueView() {
        valueView = findViewById(R.id.number_view);
        // Text shrinks uniformly in 1 px steps, from the size the inflated layout gave it down to
        // 1 px, so that long values still fit.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(valueView, 1, Math.round(valueView.getTextSize()), 1,
                TypedValue.COMPLEX_UNIT_PX);
        valueView.setOnClickListener(view -> {
            // Taps on the number do nothing after setDialogEnabled(false).
            if (dialogEnabled) openDialog();
        });
    }

    private void openDialog() {
        NumberPickerBuilder uberNumberPickerBuilder =
                new NumberPickerBuilder(getContext());
        uberNumberPickerBuilder.setEditable(true);
        // Unlike the buttons, the dialog is editable and wraps around the bounds.
        uberNumberPickerBuilder.setWrapSelectorWheel(true);
        uberNumberPickerBuilder.setMinValue(minValue);
        uberNumberPickerBuilder.setMaxValue(maxValue);
        uberNumberPickerBuilder.setDefaultValue(value);
        uberNumberPickerBuilder.setTitle(dialogTitle);
        uberNumberPickerBuilder.setUnits(suffix);
        // A selection is clamped through setValue and then passed to the listener, if one is set.
        uberNumberPickerBuilder.setSelectionListener(newValue -> {
            setValue(newValue);
            if (valueChangedListener == null) return;
            valueChangedListener.onValueChanged(newValue);
        });
        uberNumberPickerBuilder.setOkText(R.string.ok);
        uberNumberPickerBuilder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(uberNumberPickerBuilder, getContext());
        uberNumberPickerBuilder.show();
    }

    private void setFocusability(boolean focusability) {
        // Blocking keeps the buttons and the text from taking focus; allowing lets them take it
        // before the layout itself does.
        setDescendantFocusability(focusability ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    }

    private void setText(int inText) {
        if (displayTextFormatter == null) {
            valueView.setText(formatValue(inText));
        } else {
            // A formatter, when set, replaces the suffix logic completely.
            valueView.setText(displayTextFormatter.format(inText));
        }
    }

    private String formatValue(int value) {
        // With setSuffix("beats") and setUnarySuffix("beat"), 1 shows as "1 beat" and 4 as "4
        // beats".
        if (value == 1)
            return Integer.toString(value) + unarySuffix;
        else
            return Integer.toString(value) + suffix;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setArrowColour(int arrowColour) {
        ImageViewCompat.setImageTintList(topButton, ColorStateList.valueOf(arrowColour));
        ImageViewCompat.setImageTintList(bottomButton, ColorStateList.valueOf(arrowColour));
    }

    public void setBackgroundColour(int backgroundColour) {
        ThemeUtils.setBackgroundTint(valueView, backgroundColour);
    }

    public void setDialogEnabled(boolean enabled) {
        this.dialogEnabled = enabled;
    }

    public void setDialogTitle(CharSequence title) {
        this.dialogTitle = title;
    }

    public void setMaxValue(int maxValue) {
        // Changing a bound does not re-clamp or redraw the current value; that waits for the next
        // setValue.
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setOnDisplayTextListener(DisplayTextFormatter displayTextFormatter) {
        this.displayTextFormatter = displayTextFormatter;
    }

    public void setOnValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public void setSuffix(CharSequence suffix) {
        // The space separates number and suffix; the new suffix shows only when setValue next
        // redraws the text.
        this.suffix = " " + suffix;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.valueView.setTextColor(textColor);
    }

    public void setTextSize(float textSize) {
        // The size is in pixels, as the snp_textSize dimension is read.
        this.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setUnarySuffix(CharSequence unarySuffix) {
        this.unarySuffix = " " + unarySuffix;
    }

    public void setValue(int value) {
        this.value = value;
        // Lower bound first, then upper: with bounds 1 and 10, 0 becomes 1 and 12 becomes 10; if
        // the minimum exceeds the maximum, the maximum wins.
        this.value = Math.max(minValue, this.value);
        this.value = Math.min(maxValue, this.value);
        setText(this.value);
    }

    /**
     * Called with the new value after a button tap or a dialog selection.
     */
    public interface ValueChangedListener {
        void onValueChanged(int value);
    }

    /**
     * Returns the whole text shown for a value, so any suffix must be part of it.
     */
    public interface DisplayTextFormatter {
        String format(int value);
    }
}

package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.zennedor.app.scarlettmusician.R;

public class NumberPickerBuilder extends ActionDialogBuilder<NumberPickerBuilder> {

    private int maxValue = 10;
    private int minValue = 0;
    private String[] displayedValues;
    private int defaultValue = 0;
    /**
     * Holds either a CharSequence or an Integer string resource id, and the last setter called
     * wins. Any other value, including null, leaves the units view unchanged.
     */
    private Object unitsLabel;
    private NumberPicker picker;
    private boolean editable = true;
    private boolean wrapSelectorWheel = false;

    public NumberPickerBuilder(Context context) {
        super(context);
    }

    public NumberPickerBuilder setUnitsResId(Integer resId) {

        unitsLabel = resId;

        return this;
    }

    public NumberPickerBuilder setUnits(CharSequence label) {

        unitsLabel = label;

        return this;
    }

    public NumberPickerBuilder setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public NumberPickerBuilder setMinValue(int minValue) {

        this.minValue = minValue;

        return this;
    }

    public NumberPickerBuilder setDefaultValue(int defaultValue) {

        this.defaultValue = defaultValue;

        return this;
    }

    public NumberPickerBuilder setDisplayedValues(String[] displayedValues) {

        this.displayedValues = displayedValues;

        return this;
    }

    public NumberPickerBuilder setWrapSelectorWheel(boolean wrapSelectorWheel) {

        this.wrapSelectorWheel = wrapSelectorWheel;

        return this;
    }

    public NumberPickerBuilder setEditable(boolean editable) {

        this.editable = editable;

        return this;
    }

    /**
     * When editable, the value comes from the text typed in the inner EditText. Empty or
     * non-numeric text gives defaultValue, and a typed number outside minValue..maxValue is
     * returned as it is. With displayed values the text is a label, so the picker's value is
     * returned, once clearing focus has let the picker take a typed label.
     */
    @Override
    public int getSelectedValue() {

        if (editable && displayedValues == null) {

            int value;

            try {
                // picker is assigned only in createContentView, so the content must already have
                // been built.
                value = Integer.parseInt(findEditText(picker).getText().toString());
            } catch (NumberFormatException e) {
                value = defaultValue;
            }

            picker.clearFocus();

            return value;
        } else {
            picker.clearFocus();
            return picker.getValue();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createContentView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View layout = inflater.inflate(R.layout.dialog_number_picker, null);

        setupUnitsLabel(layout);
        setupPicker(layout);

        return layout;
    }

    private void setupPicker(View layout) {

        picker = (NumberPicker) layout.findViewById(ViewIds.picker);

        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        // Wrapping is switched off before setValue, so NumberPicker clamps an out-of-range
        // defaultValue. For example, 15 with max 10 shows 10. The requested wrap is applied after.
        picker.setWrapSelectorWheel(false);
        picker.setValue(defaultValue);
        picker.setWrapSelectorWheel(wrapSelectorWheel);

        // Blocking descendant focus stops the inner EditText from being typed into.
        // getSelectedValue then reads getValue() instead, as it does with displayed values.
        if (editable) {
            picker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
        } else {
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }

        // NumberPicker needs at least maxValue - minValue + 1 labels here. With the defaults 0..10
        // that is 11, and a shorter array throws IllegalArgumentException.
        if (displayedValues != null) {
            picker.setDisplayedValues(displayedValues);
        }

        applyPickerStyle(picker, getTextColor(), getTypeface(), getButtonTextSize());
    }

    private void setupUnitsLabel(View layout) {
        if (unitsLabel instanceof CharSequence) {
            ((TextView) layout.findViewById(ViewIds.units)).setText((CharSequence) unitsLabel);
        }

        if (unitsLabel instanceof Integer) {
            ((TextView) layout.findViewById(ViewIds.units)).setText((Integer) unitsLabel);
        }
    }

    /**
     * Styles only the first EditText child for which the reflection succeeds, then returns. On
     * failure, the stack trace is printed and the next EditText child is tried.
     */
    private static void applyPickerStyle(NumberPicker picker, int textColor, Typeface typeface, int textSize) {

        final int count = picker.getChildCount();

        for (int i = 0; i < count; i++) {

            View child = picker.getChildAt(i);

            if (child instanceof EditText) {
                try {

                    // NumberPicker has no public API for the wheel's paint, so it is reached by reflection
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    Paint paint = ((Paint) selectorWheelPaintField.get(picker));

                    paint.setColor(textColor);
                    paint.setTypeface(typeface);

                    ((EditText) child).setTextColor(textColor);
                    ((EditText) child).setTypeface(typeface);

                    child.requestFocus();

                    picker.invalidate();
                    ((View)picker.getParent()).invalidate();

                    return;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the first EditText child, or null if the picker has none.
     */
    private static EditText findEditText(NumberPicker picker) {

        final int count = picker.getChildCount();

        for (int i = 0; i < count; i++) {

            View child = picker.getChildAt(i);

            if (child instanceof EditText) {
                return (EditText) child;
            }
        }

        return null;
    }


}

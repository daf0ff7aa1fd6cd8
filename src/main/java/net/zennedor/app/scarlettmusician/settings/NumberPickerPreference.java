/*
 * Stores an integer setting bounded by a minimum and a maximum and edits it in a number-picker
 * dialog. The bounds, suffix, editability and wrapping come from XML attributes read in the
 * constructors. Each incoming value, whether from storage, the XML default or the dialog, goes
 * through setValue, which clamps it to the bounds and persists it. The row is drawn faded while
 * disabled.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ui.dialog.NumberPickerBuilder;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class NumberPickerPreference extends DialogPreference {
    /**
     * Bounds used when the XML gives none; both ends are inclusive.
     */
    private int minValue = 0, maxValue = 100;
    private int value;
    private String suffix = "";
    private boolean editable;
    private boolean wrapFlag;
    /**
     * Row view kept from the last onCreateView so that setEnabled can change its opacity later;
     * null until a view has been created.
     */
    private View rootView;
    /**
     * Assigned before readAttributes runs, which needs it to resolve the styled attributes.
     */
    private Context context;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.NumberPickerPreference);
        // getIndex returns a position within R.styleable.NumberPickerPreference, so the
        // case labels must follow that array's order; only attributes present in XML are visited,
        // and the rest keep their field defaults.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.NumberPickerPreference_npp_toggle:
                    // npp_toggle sets the editable flag passed to the dialog builder; without
                    // these attributes editable and wrapping stay false.
                    setEditable(typedArray.getBoolean(attr, false));
                    break;
                case R.styleable.NumberPickerPreference_npp_max:
                    setMaxValue(typedArray.getInt(attr, maxValue));
                    break;
                case R.styleable.NumberPickerPreference_npp_min:
                    setMinValue(typedArray.getInt(attr, minValue));
                    break;
                case R.styleable.NumberPickerPreference_npp_wrap:
                    setWrapFlag(typedArray.getBoolean(attr, false));
                    break;
                case R.styleable.NumberPickerPreference_npp_suffix:
                    setSuffix(typedArray.getString(attr));
                    break;
            }
        }
        // Recycling returns the array for reuse, so it must not be read after this.
        typedArray.recycle();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isWrapFlag() {
        return wrapFlag;
    }

    public void setWrapFlag(boolean wrapFlag) {
        this.wrapFlag = wrapFlag;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
        // Clamps into [min, max]: with the default bounds 0 and 100, setValue(150) stores 100 and
        // setValue(-5) stores 0. If the minimum exceeds the maximum, the maximum wins. The clamped
        // value is then persisted.
        this.value = Math.max(getMinValue(), this.value);
        this.value = Math.min(getMaxValue(), this.value);
        persistInt(this.value);
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        // Fades the row to 20% opacity while disabled; the view is remembered for later enabled
        // changes.
        if (isEnabled())
            rootView.setAlpha(1f);
        else
            rootView.setAlpha(0.2f);
        return rootView;
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default is read as an integer and falls back to the minimum.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object
            defaultValue) {
        // Both the restored value and the default pass through setValue, so they are clamped to
        // the current bounds and written back to storage.
        setValue(restoreValue ? getPersistedInt(minValue)
                : (Integer) defaultValue);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before any view exists only the enabled flag changes; onCreateView applies the opacity
        // later.
        if (rootView == null)
            return;
        if (enabled)
            rootView.setAlpha(1f);
        else
            rootView.setAlpha(0.2f);
    }

    @Override
    protected void showDialog(Bundle b) {
        NumberPickerBuilder uberNumberPickerBuilder = new NumberPickerBuilder(getContext());
        uberNumberPickerBuilder.setEditable(isEditable());
        uberNumberPickerBuilder.setWrapSelectorWheel(isWrapFlag());
        uberNumberPickerBuilder.setMinValue(getMinValue());
        uberNumberPickerBuilder.setMaxValue(getMaxValue());
        // The dialog starts at the stored value and uses the preference title, with the suffix
        // shown as units.
        uberNumberPickerBuilder.setDefaultValue(getValue());
        uberNumberPickerBuilder.setTitle(getTitle());
        uberNumberPickerBuilder.setUnits(getSuffix());
        // The chosen number goes through setValue, so it is clamped and persisted like any other
        // value.
        uberNumberPickerBuilder.setSelectionListener(this::setValue);
        uberNumberPickerBuilder.setOkText(R.string.ok);
        uberNumberPickerBuilder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(uberNumberPickerBuilder, getContext());
        uberNumberPickerBuilder.show();
    }
}

/*
 * Turns a list preference into one that stores the chosen entry's position as an integer and picks
 * it on a non-editable, non-wrapping number wheel labelled with the entry texts. The dialog reads
 * the persisted position to preselect a label, and the selection is written back with persistInt.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ui.dialog.NumberPickerBuilder;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class ItemPickerPreference extends android.preference.ListPreference {
    /**
     * Title of the wheel dialog; it is the app name until setDialogTitle replaces it.
     */
    private int dialogTitleRes = R.string.app_name;
    private int defaultIndex = 0;

    public ItemPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void persistIndex(int value) {
        persistInt(value);
    }

    public void setIndex(int value) {
        persistInt(value);
    }

    @Override
    public CharSequence getEntry() {
        // The persisted index defaults to 0 and must lie within the entries array, or the lookup
        // throws.
        return getEntries()[getPersistedInt(0)];
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default given in XML is read as an integer index; without one it falls back to 0.
        return a.getInt(index, defaultIndex);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the stored index, or stores the XML default when nothing is restored.
        setIndex(restoreValue ? getPersistedInt(defaultIndex) : (Integer) defaultValue);
    }

    @Override
    public void setDialogTitle(int dialogTitleRes) {
        // Keeps the resource id for showDialog instead of passing it to the superclass.
        this.dialogTitleRes = dialogTitleRes;
    }

    @Override
    protected void showDialog(Bundle state) {
        String[] items = new String[getEntries().length];
        for (int i = 0; i < getEntries().length; i++) {
            items[i] = getEntries()[i].toString();
        }
        NumberPickerBuilder numberPickerBuilder = new NumberPickerBuilder(getContext());
        numberPickerBuilder.setEditable(false);
        numberPickerBuilder.setWrapSelectorWheel(false);
        numberPickerBuilder.setMinValue(0);
        // Wheel positions map one to one onto entries, so three entries give the range 0 to 2,
        // with each number shown as its entry text.
        numberPickerBuilder.setMaxValue(getEntries().length - 1);
        numberPickerBuilder.setDefaultValue(getPersistedInt(0));
        numberPickerBuilder.setDisplayedValues(items);
        numberPickerBuilder.setTitle(getContext().getResources().getString(dialogTitleRes));
        // Picking a label persists its position, not its entry value.
        numberPickerBuilder.setSelectionListener(this::persistIndex);
        numberPickerBuilder.setOkText(R.string.ok);
        numberPickerBuilder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(numberPickerBuilder, getContext());
        numberPickerBuilder.show();
    }
}

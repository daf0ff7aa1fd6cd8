/*
 * Replaces the standard list preference dialog with a themed radio-button picker over the same
 * entries, storing the choice through setValueIndex so that the usual entry value is persisted.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import app.ui.dialog.RadioPickerBuilder;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class ListPreference extends android.preference.ListPreference {
    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        // findIndexOfValue gives -1 when the current value matches no entry value, including when
        // none is set, so the first entry is then preselected.
        int selectedIndex = Math.max(0, findIndexOfValue(getValue()));
        RadioPickerBuilder radioButtonBuilder = new RadioPickerBuilder(getContext());
        radioButtonBuilder.setTitle(getTitle());
        // Entries are the shown labels; setValueIndex maps the chosen position onto entryValues.
        radioButtonBuilder.setItems(getEntries());
        // Radio buttons take the theme's accent colour.
        radioButtonBuilder.setTintColor(ThemeUtils.getThemeAttributeValue(R.attr.colourAccent, getContext()));
        radioButtonBuilder.setSelectedIndex(selectedIndex);
        radioButtonBuilder.setSelectionListener(this::setValueIndex);
        radioButtonBuilder.setOkText(R.string.ok);
        radioButtonBuilder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(radioButtonBuilder, getContext());
        radioButtonBuilder.show();
    }
}

/*
 * A list preference for choosing the app theme from a three-column grid of preview swatches. Each
 * time the dialog opens, every entry value is resolved as a style resource. Each cell tints two
 * stacked images with that style's preview foreground and background colours. A pick is stored
 * through setValueIndex, and then the optional ThemeSelectionListener receives the same index.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.gridlayout.widget.GridLayout;

import app.ui.dialog.GridPickerBuilder;

import java.util.Arrays;
import java.util.List;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class ThemePreference extends ListPreference {
    /**
     * Style ids in the same order as getEntryValues(). They are rebuilt each time the dialog
     * opens, so createEntryView depends on showDialog having run.
     */
    private int[] themeIds;
    /**
     * Optional; when it is null, picks are stored without any notification.
     */
    private ThemeSelectionListener listener;

    public interface ThemeSelectionListener {
        void onThemeSelected(int value);
    }

    public void setListener(ThemeSelectionListener listener){
        this.listener = listener;
    }

    public ThemePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes){
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public ThemePreference(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
    }

    public ThemePreference(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public ThemePreference(Context context){
        super(context);
    }

    /**
     * The value is stored before the listener runs, so the listener already sees the new
     * selection.
     */
    private void selectIndex(int value){
        setValueIndex(value);

        if(this.listener != null)
            this.listener.onThemeSelected(value);
    }

    @Override
    public void showDialog(Bundle state) {
        themeIds = new int[getEntryValues().length];

        for(int i = 0; i < getEntryValues().length; i++) {
            // Each entry value must name a style in the app package; an unknown name resolves to
            // 0.
            themeIds[i] = getContext().getResources().getIdentifier(getEntryValues()[i].toString(), "style", getContext().getPackageName());
        }

        GridPickerBuilder bld = new GridPickerBuilder(getContext());
        bld.setTitleResId(R.string.pref_look_theme);

        bld.setColumnCount(3);
        bld.setItems(getContext().getResources().getStringArray(R.array.theme_names));
        bld.setSelectedIndex(findIndexOfValue(getValue()));
        bld.setHighlightColour(ThemeUtils.getThemeAttributeValue(R.attr.colourText, getContext()));
        bld.setSelectionListener(this::selectIndex);
        bld.setItemViewFactory((String entry) -> createEntryView(entry));
        bld.setOkText(R.string.ok);
        bld.setCancelText(R.string.cancel);

        ThemeUtils.applyThemeStyle(bld, getContext());

        bld.show();
    }

    /**
     * Maps the label to its entry position to pick that theme's two preview colours; a duplicate
     * label always takes the first match.
     */
    private View createEntryView(String entry){
        List<CharSequence> entryValues = Arrays.asList(getEntries());

        int index = entryValues.indexOf(entry);

        return createEntryView(entry,
                ThemeUtils.getThemeColour(themeIds[index], R.attr.colourPreviewForeground, getContext()),
                ThemeUtils.getThemeColour(themeIds[index], R.attr.colourPreviewBackground, getContext()));
    }

    /**
     * Uses the same inflated item as the sound picker, but keeps both layers. The foreground image
     * is tinted with the preview foreground colour and the background image with the preview
     * background colour.
     */
    private View createEntryView(final String name, int foreground, int background) {

        View linearLayout = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_theme_list_item, null);

        //Set up the grid layout params on the inflated list entry
        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
        gridParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
        gridParams.setGravity(Gravity.FILL_VERTICAL);
        // Width 0 with a column weight of 1 splits each row equally among the three columns.
        gridParams.width = 0;

        linearLayout.setLayoutParams(gridParams);

        ImageView fg = linearLayout.findViewById(R.id.fg);
        ImageView bg = linearLayout.findViewById(R.id.bg);

        ImageViewCompat.setImageTintList(fg, ColorStateList.valueOf(foreground));
        ImageViewCompat.setImageTintList(bg, ColorStateList.valueOf(background));

        ((AppCompatTextView) linearLayout.findViewById(R.id.name)).setText(name);

        return linearLayout;
    }
}

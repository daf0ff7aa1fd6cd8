/*
 * Replaces the list preference dialog with a three-column grid picker in which each cell shows an
 * entry label over a drawable icon tinted with the theme's button colour. Icons are resolved by
 * name through setIconNames, which must be called before the dialog opens, with one name per entry
 * in entry order. The picker's selection callback stores the chosen index through setValueIndex.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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

import com.bumptech.glide.Glide;

import app.ui.dialog.GridPickerBuilder;

import java.util.Arrays;
import java.util.List;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class SoundPreference extends ListPreference {
    /**
     * Drawable ids in the same order as getEntries(); a name with no matching drawable resolves to
     * 0.
     */
    private int[] iconIds;

    /**
     * Resolves each name as a drawable in the app package, so names {"a", "b"} give two ids at
     * positions 0 and 1.
     */
    public void setIconNames(CharSequence[] iconNames){
        this.iconIds = new int[iconNames.length];

        for(int i = 0; i < iconNames.length; i++) {
            iconIds[i] = getContext().getResources().getIdentifier(iconNames[i].toString(), "drawable", getContext().getPackageName());
        }
    }

    public SoundPreference(Context context){
        super(context);
    }

    public SoundPreference(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public SoundPreference(Context context, AttributeSet attributeSet, int defStyleAttr){
        super (context, attributeSet, defStyleAttr);
    }

    public SoundPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes){
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * setValueIndex turns the grid position into the matching entry value and persists it.
     */
    private void selectIndex(int value){
        setValueIndex(value);
    }

    /**
     * The state bundle is not used. The picker takes this preference's title and entries and
     * highlights findIndexOfValue(getValue()), which is -1 when the current value matches no entry
     * value.
     */
    @Override
    protected void showDialog(Bundle state) {
        GridPickerBuilder bld = new GridPickerBuilder(getContext());
        bld.setTitle(getTitle());

        bld.setColumnCount(3);
        bld.setItems(getEntries());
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
     * Finds the label's position by searching the entries, so labels must be unique and present: a
     * duplicate label always gets the icon of its first occurrence.
     */
    private View createEntryView(String entry){
        List<CharSequence> entryValues = Arrays.asList(getEntries());

        int index = entryValues.indexOf(entry);

        return createEntryView(entry, iconIds[index]);
    }

    /**
     * Inflates the shared theme list item, hides its foreground layer, and shows the icon in the
     * background layer tinted with the button colour.
     */
    private View createEntryView(final String name, final int iconResId) {
        View linearLayout = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_theme_list_item, null);

        //Set up the grid layout params on the inflated list entry
        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
        gridParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
        gridParams.setGravity(Gravity.FILL_VERTICAL);
        // Width 0 with a column weight of 1 makes the three columns share the row width equally.
        gridParams.width = 0;

        linearLayout.setLayoutParams(gridParams);

        int accentColour = ThemeUtils.getThemeAttributeValue(R.attr.colourButton, getContext());

        // Padding is twice ui_margin; for example, a 6 px margin leaves 12 px on every side of the
        // icon.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin) * 2;

        linearLayout.findViewById(R.id.fg).setVisibility(View.GONE);

        ImageView bg = linearLayout.findViewById(R.id.bg);

        ImageViewCompat.setImageTintList(bg, ColorStateList.valueOf(accentColour));
        ImageViewCompat.setImageTintMode(bg, PorterDuff.Mode.SRC_IN);

        bg.setPadding(padding, padding, padding, padding);
        // Glide loads the drawable into the background image after the cell has been built and
        // returned.
        Glide.with(getContext())
                .load(iconResId)
                .into(bg);

        ((AppCompatTextView) linearLayout.findViewById(R.id.name)).setText(name);

        return linearLayout;
    }

}
